/*
 * Lists archive groups as rows, each showing a folder icon and its title with an image count. The
 * row titled "همه اسناد" shows the size of the whole image list. Every other row counts the images
 * whose title equals that row's title, rescanning the list each time the row is drawn.
 */
package com.garmeria.archive;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ArchiveGroupAdapter extends ArrayAdapter<String> {

    private List<String> titles;
    private List<ImageDetails> pics;

    /**
     * The same titles list backs the adapter and is indexed in getView, so row positions and
     * titles stay aligned.
     */
    ArchiveGroupAdapter(Context context, List<String> titles, List<ImageDetails> pics) {
        super(context, R.layout.view_chooser_list_item, titles);

        this.titles = titles;
        this.pics = pics;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Recycled rows are reused, and only new rows are inflated.
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_chooser_list_item, parent, false);
        }

        String title = titles.get(position);
        ImageView iconView = view.findViewById(R.id.icon);
        TextView labelView = view.findViewById(R.id.label);
        iconView.setBackgroundResource(R.drawable.folder);

        // For example, images titled A, A and B show "A (2)" on the A row, and 3 on the special
        // row.
        if (title.equals("همه اسناد")) {
            labelView.setText(title + " (" + pics.size() + ")");
        } else {
            int num = 0;
            for (int i = 0; i < pics.size(); i++) {

                if (pics.get(i).getTitle().equals(title)) {
                    num++;
                }
            }
            labelView.setText(title + " (" + num + ")");
        }

        return view;
    }
}
