/*
 * Shows named items, each with a checkbox, and filters them by a case-insensitive substring of the
 * name. The caller's list is kept as items, and visibleItems holds the rows now shown. Both lists
 * refer to the same SelectableItem objects, so a check made while filtered stays on the item after
 * the filter is cleared. Each checkbox carries its item as its tag, and the click handler writes
 * the box state back to that item. getCheckedItemNames reads the full list, not just the visible
 * rows.
 */
package eu.alvavan.common.android.ui.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import eu.alvavan.common.android.ui.UiResources;

import java.util.ArrayList;
import java.util.List;

public class CheckableListAdapter extends BaseAdapter implements Filterable{

    /**
     * Rows currently shown. It starts as every item and is replaced by NameFilter.publishResults.
     */
    private List<SelectableItem> visibleItems = new ArrayList<SelectableItem>();
    private LayoutInflater inflater;
    /**
     * The caller's list is referenced, not copied, and the filter always searches this list.
     */
    private List<SelectableItem> items;
    private Filter filter;

    public CheckableListAdapter(Context context, List<SelectableItem> items) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.visibleItems.addAll(items);
        filter = new NameFilter(CheckableListAdapter.this);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup listViewId){
        View view;
        ViewHolder viewHolder;
        SelectableItem selectableItem = visibleItems.get(position);

        // A new row gets a holder and a click listener once; a recycled row reuses both, and only
        // the bound item changes below.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            view = inflater.inflate(UiResources.LayoutIds.listview_with_checkbox, listViewId, false);
            viewHolder.nameView = (TextView) view.findViewById(UiResources.UiIds.tvSelectItem);
            viewHolder.checkBox = (CheckBox) view.findViewById(UiResources.UiIds.cbSelectItem);
            viewHolder.checkBox.setChecked(false);

            view.setTag(viewHolder);
            viewHolder.checkBox
                    .setOnClickListener(v -> onItemCheckChanged(v));

        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }

        // The tag is set again on every call because a recycled checkbox would otherwise write to
        // the item it showed before.
        if(selectableItem != null) {
            viewHolder.checkBox
                    .setTag(selectableItem);
            viewHolder.checkBox
                    .setChecked(selectableItem.isChecked());
            viewHolder.nameView
                    .setText(selectableItem.getName());
        }

        return view;
    }

    /**
     * Handle item check
     *
     * @param view the view
     */
    private static void onItemCheckChanged(View view) {
        // The tag set in getView finds the row's current item; isChecked already holds the state
        // after the click toggled the box.
        SelectableItem element = (SelectableItem) ((CheckBox) view).getTag();
        element.setChecked(((CheckBox) view).isChecked());
    }

    public List<String> getCheckedItemNames() {
        List<String> items = new ArrayList<>();
        // The loop runs over the full list, so checked items hidden by the filter are still
        // counted.
        for (SelectableItem list : this.items) {
            if (list.isChecked()) {
                items.add(list.getName());
            }
        }
        return items;
    }

    @Override
    public int getCount() {
        return visibleItems.size();
    }

    @Override
    public Object getItem(int position) {
        return visibleItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position in the visible list, so it changes whenever the filter result
        // changes.
        return position;
    }

    public static class ViewHolder {
        public TextView nameView;
        public CheckBox checkBox;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    private class NameFilter extends Filter{

        private CheckableListAdapter adapter;

        private NameFilter(CheckableListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Builds a new list on the filter's worker thread; the visible list is replaced on the
            // UI thread in publishResults.
            List<SelectableItem> filtered = new ArrayList<SelectableItem>();

            FilterResults results = new FilterResults();

            // An empty constraint shows every item again.
            if(constraint.length() == 0) {
                filtered.addAll(adapter.items);
            }else{
                // Both sides are lowercased and the query is trimmed, so " Pump" matches "water
                // pump"; an item with a null name never matches a non-empty query.
                String filterString = constraint.toString().toLowerCase().trim();
                for(SelectableItem item: adapter.items){
                    if(item.getName() != null && item.getName().toLowerCase().contains(filterString)){
                        filtered.add(item);
                    }
                }
            }

            results.values = filtered;
            results.count = filtered.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The new list is swapped in on the UI thread, and the next getCount and getView calls
            // read it.
            visibleItems = (List<SelectableItem>) results.values;
            adapter.notifyDataSetChanged();
        }
    }
}
