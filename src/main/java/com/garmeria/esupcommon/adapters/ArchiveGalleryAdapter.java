/*
 * Binds each image URL to a thumbnail row: Glide loads the URL into the row's image view, and a
 * tap on the row layout is reported to OnClickCallback as the row position. The URLs live in the
 * items list inherited from BaseRecyclerAdapter.
 */
package com.garmeria.esupcommon.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.garmeria.esupcommon.R;

public class ArchiveGalleryAdapter extends BaseRecyclerAdapter<String, ArchiveGalleryAdapter.ArchiveGalleryViewHolder> {


    /**
     * Must be set before any row is tapped, since the click handler calls it directly.
     */
    private OnClickCallback onClickCallback;

    public void setOnClickCallback(OnClickCallback onClickCallback) {
        this.onClickCallback = onClickCallback;
    }

    @Override
    public ArchiveGalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gellery_archive, parent, false);
        return new ArchiveGalleryViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ArchiveGalleryViewHolder holder, int position) {
        if (items != null && items.size() > 0) {
            String url = items.get(position);
            // The placeholder shows until the image arrives; DiskCacheStrategy.ALL keeps both the
            // fetched and the resized image on disk.
            Glide.with(holder.itemView.getContext())
                    .load(url)
                    .apply(new RequestOptions().placeholder(android.R.drawable.gallery_thumb).diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into(holder.imvThumbnail);
        }

        // The position is fixed when the row is bound and is reported as is on a tap.
        holder.linLayoutGalleryArchive.setOnClickListener(v -> onClickCallback.onClick(position));
    }


    class ArchiveGalleryViewHolder extends BaseRecyclerViewHolder {
        private ImageView imvThumbnail;
        private LinearLayout linLayoutGalleryArchive;

        public ArchiveGalleryViewHolder(View itemView) {
            super(itemView);
            imvThumbnail = itemView.findViewById(R.id.imv_thumbnail);
            linLayoutGalleryArchive = itemView.findViewById(R.id.linLayout_gallery_archive);
        }
    }

    public interface OnClickCallback {
        void onClick(int index);
    }
}
