/*
 * Adapter for the second level of the map folder list: DownloadFileListAdapter.getChildView
 * creates one for each folder found inside a top-level folder, with that folder as its only group.
 * The group row reuses the parent's bindGroupView with the child indent, and child rows use the
 * deeper grand-child indent, so map rows sit one level further in. Child clicks are handled by the
 * MapListView this adapter is attached to, not by the adapter.
 */
package eu.alvavan.common.android.ui.download.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.alvavan.common.android.maps.MapItem;
import eu.alvavan.common.android.ui.UiResources;

import java.util.List;

public class NestedFileListAdapter extends DownloadFileListAdapter {

    /**
     * Passes null as the child click listener; the outer adapter sets its own listener directly on
     * the MapListView that holds this adapter.
     */
    public NestedFileListAdapter(Context context, List<MapItem> items) {
        super(context, items, null);
    }
    /**
     * Only container groups report children, because getChildrenCount returns 0 otherwise, so
     * under normal counts the final return is not reached.
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View convertView, final ViewGroup viewGroup) {
        MapItem fileHeader = items.get(groupPosition);
        if (fileHeader.isContainer()) {
            MapItem mapFile = fileHeader.getChildren().get(childPosition);

            // Nesting stops at this depth: a folder inside a nested folder yields an empty view
            // instead of another list.
            if (mapFile.isContainer()) { // a further nested folder is not displayed
                return new View(context);
            } else {

                // Only a LinearLayout is reused; any other recycled view, such as the empty View
                // from the folder branch, is replaced by a freshly inflated row.
                if (convertView == null || !(convertView instanceof LinearLayout)) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(UiResources.LayoutIds.list_download_file_element_layout, viewGroup, false);
                }

                ((TextView) convertView.findViewById(UiResources.UiIds.tvDownloadFileLabel)).setText(mapFile.getName());

                TextView tvServerInfo = (TextView) convertView.findViewById(UiResources.UiIds.tvDownloadFileServerInfo);
                TextView tvSavedInfo = (TextView) convertView.findViewById(UiResources.UiIds.tvDownloadFileInfo);
                TextView tvLocalInfo = (TextView) convertView.findViewById(UiResources.UiIds.tvDownloadFileSizeInfo);

                // Shows the published date if there is one; otherwise the downloaded label plus
                // the last-modified date. If both dates are null, the text is an empty string.
                tvServerInfo.setText(formatDate(mapFile, true));
                tvSavedInfo.setText(formatDate(mapFile, false));
                tvLocalInfo.setText(mapFile.getSizeLabel());

                ImageView imageView = (ImageView) convertView.findViewById(UiResources.UiIds.ivDownloadFileImage);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                // Uses the grand-child margin, while the parent adapter uses the child margin for
                // its map rows, which gives the deeper indent.
                params.leftMargin = (int) context.getResources().getDimension(UiResources.DimenIds.map_list_grand_child_margin);
                imageView.setLayoutParams(params);
                imageView.setBackgroundResource(UiResources.DrawableIds.map);
                return convertView;
            }
        }
        return null;
    }

    /**
     * isChildView is true, so the single folder row gets the child margin and appears indented
     * under its top-level folder.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return bindGroupView(groupPosition, isExpanded, convertView, parent, UiResources.LayoutIds.list_download_file_element_layout, true);
    }
}
