package eu.alvavan.common.android.ui.download.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.alvavan.common.android.maps.MapItem;
import eu.alvavan.common.android.ui.UiResources;
import eu.alvavan.common.android.ui.setup.MapListView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements an {@link android.widget.ExpandableListAdapter} which is
 * used to display the user's map files.
 *
 */

public class DownloadFileListAdapter extends BaseExpandableListAdapter {
    /**
     * Backing list shared with the caller, not copied; each group position indexes straight into
     * it, so changes to it need notifyDataSetChanged before the next layout.
     */
    List<MapItem> items;
    protected Context context;
    ExpandableListView.OnChildClickListener childClickListener;

    public DownloadFileListAdapter(Context context, List<MapItem> items, ExpandableListView.OnChildClickListener childClickListener) {
        this.context = context;
        this.items = items;
        this.childClickListener = childClickListener;
    }

    @Override
    public int getGroupCount() {
        return items.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Only container items have children; every other item is a leaf row with nothing to
        // expand.
        MapItem item = items.get(groupPosition);
        if (item.isContainer())
            return item.getChildren().size();
        return 0; // everything else just displays the map list element
    }

    @Override
    public Object getGroup(int groupPosition) {
        return items.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns null for non-container groups, matching the zero child count reported for them.
        MapItem item = items.get(groupPosition);
        if (item.isContainer()) {
            return item.getChildren().get(childPosition);
        }
        return null;
    }

    @Override
    public long getGroupId(final int groupPosition) {
        // Ids are plain positions, so they shift when the list changes; hasStableIds returns false
        // to match.
        return groupPosition;
    }

    @Override
    public long getChildId(final int groupPosition, final int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Inflates a single row in the expandable list view with the data from
     * a MapItem.
     *
     * @param groupPosition groupPosition
     * @param isExpanded isExpanded
     * @param convertView convertView
     * @param parent parent
     * @return the new view
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return bindGroupView(groupPosition, isExpanded, convertView, parent, UiResources.LayoutIds.list_download_file_element_layout, false);
    }

    /**
     * Inflates a single row in the {@link ExpandableListView} either as group or child, depending on the group (map) item.
     *
     * @param groupPosition - the group position of the item (row) in the expandable list view
     * @param isExpanded    - if the expandable list view item is expanded
     * @param convertView   - the convert view of the expandable list view
     * @param parent        - the parent view
     * @param isChildView    - if the view should be inflates as child in the expandable list view
     * @return a single row in the expandable lits view
     */
    public View bindGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent, int group_layout, boolean isChildView) {
        // A recycled convertView is reused as is; only a null one triggers inflation of
        // group_layout.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;
        if (convertView == null) {
            view = inflater.inflate(group_layout, parent, false);
        } else
            view = convertView;

        TextView tvFileTitle = (TextView) view.findViewById(UiResources.UiIds.tvDownloadFileLabel);
        TextView tvServerInfo = (TextView) view.findViewById(UiResources.UiIds.tvDownloadFileServerInfo);
        TextView tvSavedInfo = (TextView) view.findViewById(UiResources.UiIds.tvDownloadFileInfo);
        TextView tvLocalInfo = (TextView) view.findViewById(UiResources.UiIds.tvDownloadFileSizeInfo);

        // The row is always filled from the top-level list, even when isChildView is true; callers
        // pass a groupPosition into this adapter's own items.
        MapItem mapFile = items.get(groupPosition);
        tvFileTitle.setText(mapFile.getName());

        ImageView imageView = (ImageView) view.findViewById(UiResources.UiIds.ivDownloadFileImage);

        // Only child rows get the indent; a recycled row keeps whatever margin it already had,
        // since the margin is never reset for top-level rows.
        if(isChildView){
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
            params.leftMargin = (int) context.getResources().getDimension(UiResources.DimenIds.map_list_child_margin);
            imageView.setLayoutParams(params);
        }

        // Folder rows clear the three info fields so recycled views from map rows do not show
        // stale dates or sizes.
        if (mapFile.isContainer()) {
            imageView.setBackgroundResource(isExpanded ? UiResources.DrawableIds.folder_open : UiResources.DrawableIds.folder_close);
            tvServerInfo.setText("");
            tvSavedInfo.setText("");
            tvLocalInfo.setText("");
        } else {
            tvServerInfo.setText(formatDate(mapFile, true));
            highlightIfExpired(mapFile, tvServerInfo);

            tvSavedInfo.setText(formatDate(mapFile, false));
            tvLocalInfo.setText(mapFile.getSizeLabel());
            imageView.setBackgroundResource(UiResources.DrawableIds.map);
        }
        return view;
    }

    /**
     * Highlights a text view's text if the map file is older than the server resource.
     * @param mapItem mapItem
     * @param tvServerInfo tvServerInfo
     */
    protected void highlightIfExpired(MapItem mapItem, TextView tvServerInfo) {
        // Expired only when both dates exist and the local copy's last-modified date is strictly
        // before the server date; equal dates do not count.
        boolean expired = mapItem.getDate() != null && mapItem.getLastModified() != null && mapItem.getLastModified().before(mapItem.getDate());
        if (expired) { // show date of newer file available on server in bold
            // The typeface is set in both cases, so a recycled TextView never keeps bold text
            // from an expired item.
            tvServerInfo.setTypeface(null, Typeface.BOLD);
        } else {
            tvServerInfo.setTypeface(null, Typeface.NORMAL);
        }
    }

    /**
     * Formats the date of the map file
     *
     * @param mapFile      - the map file to get the last modified date
     * @param usePublished - if should used the published date
     * @return a nicely formatted string of the date
     */
    public String formatDate(MapItem mapFile, boolean usePublished) {
        // Uses the device's short date pattern for the current locale.
        java.text.DateFormat shortDateFormat = android.text.format.DateFormat.getDateFormat(context);
        String date;
        // With usePublished, the server date wins when present; otherwise this falls back to the
        // local date with the "Downloaded" prefix, and to an empty string when neither date
        // exists.
        if (usePublished && mapFile.getDate() != null) {
            date = shortDateFormat.format(mapFile.getDate());
        } else if (mapFile.getLastModified() != null) {
            String downloadedString = context.getResources().getString(UiResources.StringIds.Downloaded);
            String dateString = shortDateFormat.format(mapFile.getLastModified());
            // For example, a last-modified date shown as 3/4/21 becomes the "Downloaded" text, a
            // space, then 3/4/21.
            date = downloadedString + " " + dateString;
        } else {
            date = "";
        }
        return date;
    }

    /**
     * Inflates a single row in the expandable list view as a LinearLayout
     * (list_download_file_element_layout).
     *
     * @param groupPosition  - the group (row) position of the item in the expandable list view
     * @param childPosition  - the child position of the item in the expandable list view
     * @param isLastChild    - identifies if it's the last child
     * @param convertView    - the convert view of the expandable list view
     * @param viewGroup      - the parent view
     * @return a single row in the expandable list view either a nested {@link MapListView} or a map row
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup viewGroup) {

        MapItem fileHeaderItem = items.get(groupPosition);


        if (fileHeaderItem.isContainer()) {
            // A nested folder is rendered as a whole nested expandable list inside this one child
            // row, built new on every call and never recycled.
            MapItem mapFile = fileHeaderItem.getChildren().get(childPosition);

            if (mapFile.isContainer()) { // nested folder - bind a new expandable list view

                MapListView adapterView = new MapListView(context, mapFile.getChildren());

                // The nested adapter gets a one-element list, so its single group is this folder
                // and its children are the folder's items.
                List<MapItem> parents = new ArrayList<>(1);
                parents.add(mapFile);

                adapterView.setAdapter(new NestedFileListAdapter(context, parents));
                adapterView.setGroupIndicator(null);
                // Clicks in the nested list go to the same listener that was passed to this
                // adapter.
                adapterView.setOnChildClickListener(childClickListener);
                return adapterView;
            } else {

                // The instanceof check rejects a recycled nested list view, which cannot be reused
                // as a plain map row.
                if (convertView == null || !(convertView instanceof LinearLayout)) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(UiResources.LayoutIds.list_download_file_element_layout, viewGroup, false);
                }

                ((TextView) convertView.findViewById(UiResources.UiIds.tvDownloadFileLabel)).setText(mapFile.getName());

                TextView tvServerInfo = (TextView) convertView.findViewById(UiResources.UiIds.tvDownloadFileServerInfo);
                TextView tvSavedInfo = (TextView) convertView.findViewById(UiResources.UiIds.tvDownloadFileInfo);
                TextView tvLocalInfo = (TextView) convertView.findViewById(UiResources.UiIds.tvDownloadFileSizeInfo);

                tvServerInfo.setText(formatDate(mapFile, true));
                highlightIfExpired(mapFile, tvServerInfo);

                tvSavedInfo.setText(formatDate(mapFile, false));
                tvLocalInfo.setText(mapFile.getSizeLabel());


                ImageView imageView = (ImageView) convertView.findViewById(UiResources.UiIds.ivDownloadFileImage);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                // Child map rows always take the child indent, so recycled rows never keep a wrong
                // margin.
                params.leftMargin = (int) context.getResources().getDimension(UiResources.DimenIds.map_list_child_margin);
                imageView.setLayoutParams(params);
                imageView.setBackgroundResource(UiResources.DrawableIds.map);
                return convertView;
            }
        }
        // Reached only when a non-container group is asked for a child, which the zero child count
        // rules out.
        return null;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }


}
