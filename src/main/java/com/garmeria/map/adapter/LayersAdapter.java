/*
 * Builds each row of a map-layer list in code rather than from a layout. The first line holds the
 * title, a colour swatch, a legend icon, a selection checkbox and an options icon. Selected nodes
 * also get a second line with clear-cache, an alpha slider and edit. Changes are written to the
 * MapLayerNode itself, reported through MapLayersListener, and followed by notifyDataSetChanged so
 * the second line appears or goes; legend bitmaps load on the pool executor and are cached by URL
 * in legends.
 */
package com.garmeria.map.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garmeria.common.Logger;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.Utils;
import com.garmeria.map.R;
import com.garmeria.map.contract.MapLayerNode;
import com.garmeria.task.BitmapLoaderTask;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LayersAdapter extends ArrayAdapter<MapLayerNode> {
    /**
     * Receives every node action; each callback is skipped while this is null.
     */
    private MapLayersListener mapLayersListener;
    /**
     * Legend bitmaps keyed by their final URL, added only after a successful load and never
     * cleared here, so later rows with the same URL reuse the bitmap without a new load.
     */
    private HashMap<String, Bitmap> legends = new HashMap<>();
    /**
     * New threads past the 20 core threads start only once the 1000-slot queue is full. With 200
     * threads and a full queue, execute throws, and that is caught and logged in
     * addImageViewLegend. Idle threads, core ones too, end after 5 seconds.
     */
    private Executor executor = new ThreadPoolExecutor(20, 200, 5, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1000));

    /**
     * Pixels in one dp, computed once in the constructor; every size and margin is a multiple of
     * it, so if dip2pix returns 3, a 16 dp icon is 48 pixels.
     */
    private int dp1;

    public LayersAdapter(Context context, int resource, List<MapLayerNode> objects) {
        super(context, resource, objects);
        dp1 = Utils.dip2pix(getContext(), 1);
        ((ThreadPoolExecutor) executor).allowCoreThreadTimeOut(true);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A returned row may still carry the legend task started for it; that load is cancelled
        // and the tag dropped, since the old view is not reused.
        if (convertView != null && convertView.getTag() != null) {
            ((BitmapLoaderTask) convertView.getTag()).cancel(true);
            convertView.setTag(null);
        }

        // Every call builds a fresh row and convertView is never returned, so recycling serves
        // only to cancel its pending task.
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundResource(R.drawable.bg_round);

        MapLayerNode item = getItem(position);
        // A null item gets only the empty rounded container.
        if (item == null) {
            return layout;
        }

        LinearLayout line1 = new LinearLayout(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        line1.setLayoutParams(lp);
        line1.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(line1);
        addTextViewName(line1, item);
        addImageViewColor(line1, item);
        addImageViewLegend(line1, item, layout);
        addCheckboxSelection(line1, item);
        addImageViewOptions(line1, item);

        // Only selected nodes get the second line, which is why a selection change needs the
        // rebuild that setChecked asks for.
        if (item.getSelected()) {
            LinearLayout line2 = new LinearLayout(getContext());
            line2.setGravity(Gravity.CENTER_VERTICAL);
            line2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            layout.addView(line2);
            addImageViewClearCache(line2, item);
            addSeekBarAlpha(line2, item);
            addImageViewEdit(line2, item);
        }

        return layout;
    }

    /**
     * Replaces the whole contents; null leaves the list empty.
     */
    public void setItems(List<MapLayerNode> objects) {
        clear();
        if (objects != null) {
            addAll(objects);
        }
        notifyDataSetChanged();
    }

    public void setMapLayersListener(MapLayersListener mapLayersListener) {
        this.mapLayersListener = mapLayersListener;
    }

    private void addTextViewName(ViewGroup parent, MapLayerNode mapLayerNode) {
        TextView textView = new TextView(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.weight = 1;
        textView.setLayoutParams(lp);
        textView.setPadding(6 * dp1, 6 * dp1, 6 * dp1, 6 * dp1);
        textView.setMaxLines(1);
        textView.setText(mapLayerNode.getTitle());
        textView.setGravity(Gravity.RIGHT);

        // Only Group and Layer nodes get a click on the title; other types show plain text.
        if (mapLayerNode.getType() == MapLayerNode.Type.Group) {
            textView.setOnClickListener(view -> {
                if (mapLayersListener != null) {
                    mapLayersListener.onNodeLoadChildren(mapLayerNode);
                }
            });
        }

        if (mapLayerNode.getType() == MapLayerNode.Type.Layer) {
            textView.setOnClickListener(view -> setChecked(mapLayerNode, !mapLayerNode.getSelected()));
        }

        parent.addView(textView);
    }

    /**
     * Stores the state on the node first, then rebuilds the rows so the second line matches, then
     * tells the listener.
     */
    private void setChecked(MapLayerNode mapLayerNode, boolean state) {
        mapLayerNode.setSelected(state);
        notifyDataSetChanged();
        if (mapLayersListener != null) {
            mapLayersListener.onNodeUpdated(mapLayerNode);
        }
    }

    private void addCheckboxSelection(ViewGroup parent, MapLayerNode mapLayerNode) {
        if (mapLayerNode.getType() != MapLayerNode.Type.Layer) {
            return;
        }
        CheckBox checkBox = new CheckBox(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(4 * dp1, 4 * dp1, 4 * dp1, 4 * dp1);
        checkBox.setLayoutParams(lp);
        // The state is set before the listener is attached, so binding a row does not call
        // setChecked and trigger another rebuild.
        checkBox.setChecked(mapLayerNode.getSelected());
        checkBox.setOnCheckedChangeListener((compoundButton, state) -> setChecked(mapLayerNode, state));
        parent.addView(checkBox);
    }

    private void addImageViewColor(ViewGroup parent, MapLayerNode mapLayerNode) {
        if (mapLayerNode.getType() != MapLayerNode.Type.Layer || mapLayerNode.isBaseMap()) {
            return;
        }
        ImageView imageView = new ImageView(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(16 * dp1, 16 * dp1);
        lp.setMargins(2 * dp1, 2 * dp1, 2 * dp1, 2 * dp1);
        imageView.setLayoutParams(lp);
        // Zero stays when a colour is empty or fails to parse, and Color treats zero as fully
        // transparent. Each colour is parsed on its own, so one bad value does not lose the other.
        int color = 0;
        int borderColor = 0;
        try {
            if (!TextUtils.isEmpty(mapLayerNode.getLayer().getColor())) {
                color = Color.parseColor(mapLayerNode.getLayer().getColor());
            }
        } catch (Exception e) {
            Logger.trace(e.getMessage());
        }
        try {
            if (!TextUtils.isEmpty(mapLayerNode.getLayer().getLineColor())) {
                borderColor = Color.parseColor(mapLayerNode.getLayer().getLineColor());
            }
        } catch (Exception e) {
            Logger.trace(e.getMessage());
        }
        Utils.setRoundBackground(imageView, 2, color, borderColor, 0);
        parent.addView(imageView);
    }

    private void addImageViewLegend(ViewGroup parent, MapLayerNode mapLayerNode, ViewGroup layout) {
        if (mapLayerNode.getType() != MapLayerNode.Type.Layer || mapLayerNode.isBaseMap()) {
            return;
        }
        ImageView imageView = new ImageView(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(16 * dp1, 16 * dp1);
        lp.setMargins(2 * dp1, 2 * dp1, 2 * dp1, 2 * dp1);
        imageView.setLayoutParams(lp);

        if (!TextUtils.isEmpty(mapLayerNode.getLayer().getImageUrl())) {
            try {
                // load icon
                String imageUrl = mapLayerNode.getLayer().getImageUrl().toLowerCase(Locale.US).replace(" ", "%20");
                // A relative path loses its leading slashes and is appended to the configured
                // legend root, so "//icons/a.png" becomes the root followed by "icons/a.png".
                if (!imageUrl.startsWith("http")) {
                    while (imageUrl.startsWith("/")) {
                        imageUrl = imageUrl.substring(1);
                    }
                    imageUrl = EsupFactory.getConfigString("setting.root.map.layer.legend") + imageUrl;
                } else if (!imageUrl.startsWith("http://")) {
                    imageUrl = imageUrl.replace("http:/", "http://");
                }

                String iconUrl = imageUrl;
                // A cached bitmap is shown at once and starts no task, so no tag is set on this
                // row.
                if (legends.containsKey(iconUrl)) {
                    imageView.setImageBitmap(legends.get(iconUrl));
                } else {
                    BitmapLoaderTask task = new BitmapLoaderTask(iconUrl, bitmap -> {
                        // Failed loads are not cached, so the next bind of this row tries again.
                        if (bitmap != null) {
                            legends.put(iconUrl, bitmap);
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                    // The task is stored on the row container so getView can cancel it when this
                    // view comes back as convertView.
                    layout.setTag(task);
                    task.executeOnExecutor(executor);
                }
            } catch (Exception e) {
                Logger.log(e);
            }
        }

        // The legend view is added even without a URL or after a failure, so every layer row keeps
        // the same layout.
        parent.addView(imageView);
    }

    private void addImageViewOptions(ViewGroup parent, MapLayerNode mapLayerNode) {
        if (mapLayerNode.getType() != MapLayerNode.Type.Layer || mapLayerNode.isBaseMap()) {
            return;
        }
        ImageView imageView = new ImageView(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(24 * dp1, 24 * dp1);
        lp.setMargins(2 * dp1, 2 * dp1, 2 * dp1, 2 * dp1);
        imageView.setLayoutParams(lp);
        imageView.setImageResource(R.drawable.more);
        imageView.setOnClickListener(view -> {
            if (mapLayersListener != null) {
                mapLayersListener.onNodeLoadOptions(mapLayerNode);
            }
        });

        // INVISIBLE keeps the icon's space, so rows for layers without search still line up with
        // the others.
        if (!mapLayerNode.getLayer().isAllowSearch()) {
            imageView.setVisibility(View.INVISIBLE);
        }

        parent.addView(imageView);
    }

    /**
     * There is no type check here, so every selected node, base maps included, gets this icon.
     */
    private void addImageViewClearCache(ViewGroup parent, MapLayerNode mapLayerNode) {
        ImageView imageView = new ImageView(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(24 * dp1, 24 * dp1);
        lp.setMargins(2 * dp1, 2 * dp1, 2 * dp1, 2 * dp1);
        imageView.setLayoutParams(lp);
        imageView.setImageResource(android.R.drawable.ic_menu_delete);
        imageView.setOnClickListener(view -> {
            if (mapLayersListener != null) {
                mapLayersListener.onNodeClearCache(mapLayerNode);
            }
        });

        parent.addView(imageView);
    }

    private void addImageViewEdit(ViewGroup parent, MapLayerNode mapLayerNode) {
        // Base maps still get clear-cache and the alpha slider, but no edit icon.
        if (mapLayerNode.isBaseMap()) {
            return;
        }
        ImageView imageView = new ImageView(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(24 * dp1, 24 * dp1);
        lp.setMargins(2 * dp1, 2 * dp1, 2 * dp1, 2 * dp1);
        imageView.setLayoutParams(lp);
        imageView.setImageResource(android.R.drawable.ic_menu_edit);
        imageView.setOnClickListener(view -> {
            if (mapLayersListener != null) {
                mapLayersListener.onNodeEdit(mapLayerNode);
            }
        });

        parent.addView(imageView);
    }

    private void addSeekBarAlpha(ViewGroup parent, MapLayerNode mapLayerNode) {
        SeekBar seekBar = new SeekBar(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.weight = 1;
        seekBar.setLayoutParams(lp);
        // Progress runs from 0 to 255 and is written to the node's alpha unchanged.
        seekBar.setMax(255);
        // This is set before the listener is attached, so the starting value sends no update.
        seekBar.setProgress(mapLayerNode.getAlpha());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each step of a drag updates the node and tells the listener, but does not
                // rebuild the rows.
                mapLayerNode.setAlpha(progress);
                if (mapLayersListener != null) {
                    mapLayersListener.onNodeUpdated(mapLayerNode);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            /**
             * Rows are rebuilt only when the drag ends, so the slider being dragged stays.
             */
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                notifyDataSetChanged();
            }
        });

        parent.addView(seekBar);
    }

    public interface MapLayersListener {
        void onNodeLoadChildren(MapLayerNode mapLayerNode);

        void onNodeLoadOptions(MapLayerNode mapLayerNode);

        void onNodeEdit(MapLayerNode mapLayerNode);

        void onNodeClearCache(MapLayerNode mapLayerNode);

        void onNodeUpdated(MapLayerNode mapLayerNode);
    }
}
