/*
 * Shows a table whose header row and data rows scroll sideways together: a vertical LinearLayout
 * inside this HorizontalScrollView holds a header strip built from the adapter's columns and a
 * RecyclerView below it. setAdapter installs the adapter on the RecyclerView, rebuilds the header
 * cells in column order and rearms a one-shot jump to the right edge that the next onLayout
 * performs. A scroll listener on the RecyclerView reports reaching the last row through
 * DataGridViewListener, so a caller can load more rows at that point.
 */
package com.garmeria.esupcommon.views;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeria.esupcommon.R;
import com.garmeria.esupcommon.Utils;

public class DataGridView extends HorizontalScrollView {
    public static final String COLUMN_INDEX = "index";

    protected LinearLayout root;
    protected LinearLayout header;
    protected RecyclerView recyclerView;

    /**
     * setAdapter resets this to false; onLayout then scrolls to the right edge once and sets it
     * back to true, so later layouts keep the user's horizontal position.
     */
    protected boolean scrolledToRight = false;

    protected DataGridViewListener listener;
    public interface DataGridViewListener {
        void onEndOfList();
    }

    public DataGridView(Context context) {
        this(context, null);
    }

    public DataGridView(final Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public DataGridView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.END;
        root.setLayoutParams(lp);
        addView(root);

        header = new LinearLayout(context);

        header.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        header.setBackgroundColor(ContextCompat.getColor(context, R.color.md_indigo_400));
        root.addView(header);

        recyclerView = new RecyclerView(context);
        // Height 0 with weight 1 gives the list whatever height is left under the header, so rows
        // scroll vertically while the header stays in place.
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 0);
        rlp.weight = 1;
        recyclerView.setLayoutParams(rlp);
        LinearLayoutManager llm = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(llm);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), llm.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rc, int dx, int dy) {
                // RecyclerView also reports a scroll of 0 after layout, so this check runs when
                // rows first appear; upward scrolls are ignored.
                if (dy >= 0) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) rc.getLayoutManager();
                    if (layoutManager != null) {
                        int visibleItemCount = layoutManager.getChildCount();
                        int totalItemCount = layoutManager.getItemCount();
                        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                        // Fires when the last row is on screen. For example, with 20 rows, first
                        // visible row 12 and 8 children, 8 + 12 >= 20. It fires again on each
                        // further downward scroll event at the end, and at once if all rows fit,
                        // so the listener must tolerate repeated calls.
                        if (visibleItemCount + firstVisibleItem >= totalItemCount && listener != null)
                            listener.onEndOfList();
                    }
                }
            }
        });
        root.addView(recyclerView);
    }

    public void setDataGridViewListener(DataGridViewListener listener) {
        this.listener = listener;
    }

    public void setAdapter(DataGridAdapter adapter) {
        recyclerView.setAdapter(adapter);
        setHeader(adapter);
        // Rearms the jump to the right edge for the new data; requestLayout makes onLayout run
        // again.
        scrolledToRight = false;
        requestLayout();
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!scrolledToRight) {
            // Smooth scrolling is switched off so fullScroll jumps instead of animating, then
            // restored for the user's own scrolling.
            setSmoothScrollingEnabled(false);
            fullScroll(FOCUS_RIGHT);
            setSmoothScrollingEnabled(true);
            scrolledToRight = true;
        }
    }

    protected void setHeader(DataGridAdapter adapter) {
        header.removeAllViews();
        // A null adapter or a null column list leaves the header empty, because the old cells were
        // already removed.
        if (adapter == null || adapter.getColumns() == null) return;
        // Each column must be a DataGridColumn, or the cast throws.
        for (Object c : adapter.getColumns())
            header.addView(createHeaderCell((DataGridColumn) c));
    }

    protected LinearLayout createHeaderCell(DataGridColumn col) {
        TextView tv = new TextView(getContext());
        tv.setText(col.getHeader());
        tv.setMaxLines(1);
        tv.setTextColor(Color.WHITE);
        // The value from dip2pix is applied as raw pixels, hence COMPLEX_UNIT_PX.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.dip2pix(getContext(), 12));

        LinearLayout ll = new LinearLayout(getContext());
        // A width of 0 or more is used as given, and -1 or less falls back to CELL_DEFAULT_WIDTH.
        // For example, width 80 gives dip2pix(80), while width -1 gives
        // dip2pix(CELL_DEFAULT_WIDTH).
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                Utils.dip2pix(getContext(), col.getWidth() > -1 ? col.getWidth() : DataGridAdapter.CELL_DEFAULT_WIDTH),
                LayoutParams.WRAP_CONTENT);
        ll.setPadding(
                Utils.dip2pix(getContext(), 4),
                Utils.dip2pix(getContext(), 4),
                Utils.dip2pix(getContext(), 4),
                Utils.dip2pix(getContext(), 4));
        ll.setLayoutParams(lp);
        ll.setGravity(Gravity.CENTER);
        ll.addView(tv);
        return ll;
    }
}
