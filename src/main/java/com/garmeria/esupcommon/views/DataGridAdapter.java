/*
 * Renders a list in a RecyclerView as a grid of fixed-size cells, with one horizontal row per item
 * and one cell per column. Items are either objects of itemClass, read through reflective getters
 * named after its setters, or JSONObjects from a JSONArray, read by key; a null itemClass selects
 * the JSON mode. onCreateViewHolder builds cells whose kind depends on the column name's prefix
 * and tags each with that name, DataGridViewHolder finds them by tag, and onBindViewHolder fills
 * them through fillField. lastClickPosition is shared by the click handlers, the row highlight in
 * binding, and updateItem and removeItem, which act on the last clicked row.
 */
package com.garmeria.esupcommon.views;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garmeria.common.Logger;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.R;
import com.garmeria.esupcommon.Utils;
import com.garmeria.esupcommon.adapters.CISpinnerAdapter;
import com.garmeria.esupcommon.adapters.EnumSpinnerAdapter;
import com.garmeria.esupcommon.contracts.CI;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONObject;

public class DataGridAdapter<ItemType> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Default cell width and height in dip, used when a column width is -1, plus the cell text
     * size in dip.
     */
    protected static final int CELL_DEFAULT_WIDTH = 100;
    protected static final int CELL_DEFAULT_HEIGHT = 35;
    protected static final int CELL_DEFAULT_TEXT_SIZE = 12;
    protected Context context;
    protected Cookie cookie;
    protected String ciDomain;
    protected boolean wrapCellContents = false;

    protected DataGridListener<ItemType> listener;
    protected List<ItemType> items;
    /**
     * Separate buffer filled by getNewItems. It is not counted by getItemCount or bound, and
     * adding to it sends no notification.
     */
    protected List<ItemType> newItems;
    protected Class<ItemType> itemClass;
    protected List<DataGridColumn> columns;
    protected View.OnCreateContextMenuListener contextMenuListener;
    /**
     * Adapter position of the last clicked or long-clicked row; -1 means none, so no row is
     * highlighted.
     */
    protected int lastClickPosition = -1;

    public DataGridAdapter(final Context context, final Cookie cookie, final Class<ItemType> itemClass, final List<DataGridColumn> columns) {
        this.context = context;
        this.cookie = cookie;
        this.itemClass = itemClass;
        this.items = new ArrayList<>();
        this.newItems = new ArrayList<>();
        this.columns = columns;

        // With no columns given, one column is built per setter of itemClass, so a class with
        // setName yields a Name column.
        if (this.columns == null && itemClass != null)
            setColumns(itemClass);
    }

    public DataGridAdapter(final Context context, final Cookie cookie, final JSONArray json) {
        this.context = context;
        this.cookie = cookie;
        // A null itemClass switches both binding and view-holder setup to lookup by JSON key.
        this.itemClass = null;
        this.newItems = new ArrayList<>();
        // This call also creates the items list, which this constructor does not otherwise set.
        this.setColumnsAndItems(json);
    }


    public DataGridAdapter(final Context context, final Cookie cookie, final Class<ItemType> itemClass, final List<DataGridColumn> columns, final String ciDomain) {
        this(context, cookie, itemClass, columns);
        this.ciDomain = ciDomain;
    }

    //region RecyclerView Adapter methods
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Every row gets the same layout built from the columns, so viewType is not used.
        LinearLayout view = new LinearLayout(this.context);
        view.setGravity(Gravity.CENTER);

        for (DataGridColumn column : this.columns) {
            addField(view, column.getName(), column.getWidth());
        }

        return new DataGridViewHolder<>(view, itemClass, this.columns);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder vh, int position) {
        final DataGridViewHolder<ItemType> holder = (DataGridViewHolder<ItemType>) vh;

        // The background is reset first because holders are recycled and may still carry the
        // highlight of another row.
        holder.rowContainer.setBackgroundColor(Color.TRANSPARENT);
        if (position == this.lastClickPosition)
            holder.rowContainer.setBackgroundColor(ContextCompat.getColor(this.context, R.color.md_indigo_a200));

        // Listeners are set on each bind so they capture this holder; the handlers read its
        // current adapter position.
        holder.rowContainer.setOnClickListener(view -> onRowClick(holder));
        holder.rowContainer.setOnLongClickListener(view -> onRowLongClick(holder));

        for (DataGridColumn column : this.columns) {
            try {
                String name = column.getName();

                // A column named index shows the 1-based row number, so position 0 shows 1.
                if (name.equals("index")) {
                    fillField(holder, position, name, String.valueOf(position + 1));
                } else {
                    Object value;
                    if (itemClass != null) {
                        // The getter name is "get" plus the column name, so column Name calls
                        // getName(). A missing getter throws, is logged and leaves only that cell
                        // unfilled, while the other columns still bind.
                        Method getMethod = this.itemClass.getMethod("get" + name);
                        value = getMethod.invoke(items.get(position));
                    } else {
                        // In JSON mode a missing key throws JSONException, which is handled the
                        // same way.
                        value = ((JSONObject) this.items.get(position)).get(name);
                    }
                    fillField(holder, position, name, value == null ? "" : value.toString());
                }
            } catch (Exception ex) {
                Logger.log(ex);
            }
        }

        if (this.contextMenuListener != null) {
            // The item is stored as the row's tag so the context menu listener can tell which item
            // was pressed.
            holder.rowContainer.setTag(getItemAt(position));
            holder.rowContainer.setOnCreateContextMenuListener(this.contextMenuListener);
        }
    }

    /**
     * Replaces the item at the last clicked row, so a row must have been clicked first; a null
     * item is ignored.
     */
    public void updateItem(final ItemType item) {
        if (item == null)
            return;
        this.items.set(this.lastClickPosition, item);
        notifyItemChanged(this.lastClickPosition);
    }

    public void removeItem() {
        this.items.remove(this.lastClickPosition);
        notifyItemRemoved(this.lastClickPosition);
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    //endregion
    public int getNewItemsCount() {
        return this.newItems.size();
    }

    public ItemType getItemAt(int index) {
        if (this.items != null)
            return this.items.get(index);
        return null;
    }

    public ItemType getNewItemsAt(int index) {
        if (this.newItems != null)
            return this.newItems.get(index);
        return null;
    }

    /**
     * The inserted range starts at the old size: 10 items plus 5 new notifies 5 insertions from
     * position 10.
     */
    public void addItems(final List<ItemType> items) {
        this.items.addAll(items);
        notifyItemRangeInserted(this.items.size() - items.size(), items.size());
    }

    /**
     * Appends to newItems only, without notifying the RecyclerView.
     */
    public void getNewItems(final List<ItemType> items) {
        this.newItems.addAll(items);
    }

    /**
     * notifyDataSetChanged is used because every row disappears at once.
     */
    public void clearItems() {
        this.items.clear();
        notifyDataSetChanged();
    }

    public List<DataGridColumn> getColumns() {
        return this.columns;
    }

    public void setColumns(final List<DataGridColumn> columns) {
        //TODO: Implement
    }

    public void setWrapCellContents(boolean wrap) {
        this.wrapCellContents = wrap;
    }

    public void setDataGridListener(final DataGridListener<ItemType> listener) {
        this.listener = listener;
    }

    public void setContextMenuListener(final View.OnCreateContextMenuListener listener) {
        this.contextMenuListener = listener;
    }

    public static class DataGridViewHolder<ItemType> extends RecyclerView.ViewHolder {
        HashMap<String, View> cells;
        LinearLayout rowContainer;

        /**
         * Maps each cell name to its view by tag. In typed mode the keys are setter names plus
         * index, matching the columns that setColumns builds; in JSON mode they are the column
         * names. A key with no tagged view maps to null, which fillField checks for before using
         * the view.
         */
        DataGridViewHolder(final View view, final Class<ItemType> itemClass, final List<DataGridColumn> columns) {
            super(view);
            this.cells = new HashMap<>();
            this.rowContainer = (LinearLayout) view;
            this.cells.put("index", view.findViewWithTag("index"));
            if (itemClass != null) {
                for (Method method : itemClass.getDeclaredMethods()) {
                    if (method.getName().startsWith("set"))
                        this.cells.put(method.getName().substring(3), view.findViewWithTag(method.getName().substring(3)));
                }
            } else {
                for (DataGridColumn column : columns) {
                    this.cells.put(column.getName(), view.findViewWithTag(column.getName()));
                }
            }
        }
    }

    //region Protected Methods
    protected void setColumns(Class<ItemType> itemClass) {
        // Columns follow the order of getDeclaredMethods, which reflection leaves unspecified, and
        // use -1 for the default width.
        this.columns = new ArrayList<>();

        List<String> fields = getFields(itemClass);
        for (String field : fields) {
            this.columns.add(new DataGridColumn(field, field, -1));
        }
    }

    protected void setColumnsAndItems(final JSONArray items) {
        this.columns = new ArrayList<>();
        this.items = new ArrayList<>();

        if (items != null) {
            try {
                // Column names come only from the first element's keys, so keys that appear only
                // in later objects get no column.
                if (items.length() > 0 && items.get(0) instanceof JSONObject) {
                    JSONObject header = items.getJSONObject(0);
                    Iterator<String> keys = header.keys();
                    while (keys.hasNext()) {
                        String column = keys.next();
                        this.columns.add(new DataGridColumn(column, column, -1));
                    }
                    Collections.reverse(this.columns);
                }
                // Each element is cast to ItemType, which in this mode is meant to be JSONObject.
                // A non-object element throws, is logged and stops loading, keeping the items read
                // before it.
                for (int i = 0; i < items.length(); i++) {
                    this.items.add((ItemType) items.getJSONObject(i));
                }
            } catch (Exception ex) {
                Logger.log(ex);
            }
        }
    }

    /**
     * Collects the part after "set" of every setter name longer than three letters, so setIsActive
     * gives IsActive.
     */
    protected List<String> getFields(final Class c) {
        List<String> lst = new ArrayList<>();
        for (Method method : c.getDeclaredMethods()) {
            if (method.getName().startsWith("set") && method.getName().length() > 3)
                lst.add(method.getName().substring(3));
        }
        return lst;
    }

    protected void addField(final LinearLayout rowLayout, final String name, int width) {
        LinearLayout layout = new LinearLayout(this.context);
        // A width of -1 means the default 100 dip; the height is 35 dip in every case, and both
        // are converted to pixels.
        layout.setLayoutParams(new LinearLayout.LayoutParams(Utils.dip2pix(this.context, width > -1 ? width : CELL_DEFAULT_WIDTH), Utils.dip2pix(this.context, CELL_DEFAULT_HEIGHT)));
        layout.setGravity(Gravity.CENTER);
        int padding = Utils.dip2pix(this.context, 2);
        layout.setPadding(padding, 0, padding, 0);

        View view;
        // The prefix chooses the cell kind: Eum and CI_ get a disabled spinner, Is gets a disabled
        // checkbox, and any other name gets a text view. fillField branches on the same prefixes,
        // so the two must stay in step.
        if (name.startsWith("Eum") || name.startsWith("CI_")) {
            view = createSpinnerField();
            layout.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        } else if (name.startsWith("Is")) {
            view = createCheckBoxField();
            layout.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        } else {
            view = createTextField();
        }
        // The tag is how DataGridViewHolder finds this view again.
        view.setTag(name);
        layout.addView(view);
        rowLayout.addView(layout);
    }

    protected Spinner createSpinnerField() {
        Spinner spinner = new Spinner(this.context);
        spinner.setGravity(Gravity.TOP | Gravity.END);
        spinner.setEnabled(false);
        return spinner;
    }

    private View createCheckBoxField() {
        CheckBox checkBox = new CheckBox(this.context);
        checkBox.setGravity(Gravity.TOP | Gravity.END);
        checkBox.setEnabled(false);
        return checkBox;
    }

    protected TextView createTextField() {
        TextView view = new TextView(this.context);
        view.setGravity(Gravity.CENTER);
        // Without wrapping, each cell shows a single line of text.
        if (!this.wrapCellContents) {
            view.setSingleLine();
            view.setMaxLines(1);
        }
        return view;
    }

    /**
     * Spinner cells load their options asynchronously through EsupFactory with the adapter's
     * ciDomain and fill the holder's spinner when the callback arrives. An empty value leaves the
     * spinner untouched.
     */
    protected void fillField(final DataGridViewHolder<ItemType> holder, final int rowIndex, final String name, final String value) {
        if (name.startsWith("Eum")) {
            EsupFactory.getEnum(this.context, this.cookie, name, this.ciDomain, new EsupFactory.GetEnumCallback() {
                @Override
                public void onResult(com.garmeria.esupcommon.contracts.Enum[] enums) {
                    final Spinner spinner = (Spinner) holder.cells.get(name);
                    if (spinner != null && enums != null && !TextUtils.isEmpty(value)) {
                        spinner.setAdapter(new EnumSpinnerAdapter(DataGridAdapter.this.context, enums) {
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                View view = super.getView(position, convertView, parent);
                                DataGridAdapter.this.setTextSize((TextView) view);
                                return view;
                            }
                        });
                        for (int i = 0; i < enums.length; i++) {
                            // Selects the option whose id equals the value parsed as a byte, so
                            // "3" selects the enum with id 3. A non-numeric value or one outside
                            // byte range throws NumberFormatException.
                            if (Byte.parseByte(value) == ((com.garmeria.esupcommon.contracts.Enum) spinner.getItemAtPosition(i)).getId())
                                spinner.setSelection(i);
                        }
                    }
                }
            });
        } else if (name.startsWith("CI_")) {
            EsupFactory.getCI(this.context, this.cookie, name, this.ciDomain, new EsupFactory.GetCICallback() {
                @Override
                public void onResult(CI[] cis) {
                    final Spinner spinner = (Spinner) holder.cells.get(name);
                    if (spinner != null && cis != null && !TextUtils.isEmpty(value)) {
                        spinner.setAdapter(new CISpinnerAdapter(DataGridAdapter.this.context, cis) {
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                View view = super.getView(position, convertView, parent);
                                DataGridAdapter.this.setTextSize((TextView) view);
                                return view;
                            }
                        });
                        for (int i = 0; i < cis.length; i++) {
                            // CI ids are compared as ints rather than bytes.
                            if (!TextUtils.isEmpty(value) && Integer.parseInt(value) == ((CI) spinner.getItemAtPosition(i)).getId())
                                spinner.setSelection(i);
                        }
                    }
                }
            });
        } else if (name.startsWith("Is")) {
            CheckBox checkBox = (CheckBox) holder.cells.get(name);
            if (checkBox != null && !TextUtils.isEmpty(value)) {
                // Only the exact text "true" checks the box; any other non-empty value unchecks
                // it.
                if (value.equals("true"))
                    checkBox.setChecked(true);
                else
                    checkBox.setChecked(false);
            }
        } else {
            final TextView textView = (TextView) holder.cells.get(name);
            if (textView != null) {
                textView.setText(value);
                setTextSize(textView);
            } else {
                Logger.warning("Bad Field : " + name);
            }
        }
    }

    protected void onRowClick(final DataGridViewHolder<ItemType> holder) {
        // Refreshing the previous row first clears its highlight, then refreshing the new row
        // draws it.
        notifyItemChanged(this.lastClickPosition);
        this.lastClickPosition = holder.getAdapterPosition();
        notifyItemChanged(this.lastClickPosition);
        // getAdapterPosition can be -1 for a holder that is not laid out, so the bounds check
        // keeps the listener from receiving a bad index.
        if (this.listener != null && this.lastClickPosition >= 0 && this.items.size() > this.lastClickPosition)
            this.listener.onItemClick(this.items.get(lastClickPosition));
    }

    protected boolean onRowLongClick(final DataGridViewHolder<ItemType> holder) {
        notifyItemChanged(this.lastClickPosition);
        this.lastClickPosition = holder.getAdapterPosition();
        notifyItemChanged(this.lastClickPosition);
        if (this.listener != null && this.lastClickPosition >= 0 && this.items.size() > this.lastClickPosition)
            this.listener.onItemLongClick(this.items.get(this.lastClickPosition));
        // Returning false leaves the long click unconsumed, so the row's context menu can still
        // open.
        return false;
    }

    protected void setTextSize(TextView textView) {
        // The 12 dip size is converted to pixels and set in pixel units, so it follows screen
        // density but not the user's font scale.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.dip2pix(textView.getContext(), CELL_DEFAULT_TEXT_SIZE));
    }
    //endregion

    public interface DataGridListener<ItemType> {
        /**
         * Receives the item under a click or long click, and is called only for a position inside
         * the list.
         */
        void onItemClick(final ItemType item);

        void onItemLongClick(final ItemType item);
    }
}
