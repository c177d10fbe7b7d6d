/*
 * Binds each row map of a logger list to a table row view, either recycled or newly inflated, and
 * fills in the marker image, logger number, score and time cells. The hide flags and the selected
 * position are plain fields that getView reads each time it runs. Their setters do not call
 * notifyDataSetChanged, so a change shows only when the list next rebinds its rows.
 */
package eu.alvavan.common.android.zonescan.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import eu.alvavan.common.android.zonescan.R;

import java.util.HashMap;
import java.util.List;

/**
 * Rows of the logger table of a sync run, bound from the row maps of AbstractLoggerListFragment:
 * marker ("loggerImage", a drawable id as text), "loggerNumber", "leakScore" (score or status
 * text) and "Time". The row at the selected position is highlighted when highlighting is on.
 */
public class LoggerTableAdapter extends BaseAdapter {

    private final Context context;
    private final List<HashMap<String, String>> rows;
    private final boolean highlightSelected;
    private boolean hideTime;
    private boolean hideScore;
    /**
     * A value of -1 means no row is selected, because no position matches it and so no row is
     * highlighted until setSelectedPosition is called.
     */
    private int selectedPosition = -1;

    public LoggerTableAdapter(Context context, List<HashMap<String, String>> rows, boolean highlightSelected) {
        this.context = context;
        this.rows = rows;
        this.highlightSelected = highlightSelected;
    }

    public void setHideTime(boolean hideTime) {
        this.hideTime = hideTime;
    }

    public void setHideScore(boolean hideScore) {
        this.hideScore = hideScore;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public HashMap<String, String> getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so an id names a different row once rows are inserted
        // into or removed from the backing list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view still carries the previous row's state, which is why every cell, its
        // visibility and the background are set on every call.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.logger_table_row, parent, false);
        HashMap<String, String> row = rows.get(position);

        String image = row.get("loggerImage");
        ImageView marker = view.findViewById(R.id.ivLoggerMarker);
        // The drawable id arrives as decimal text, and a missing or empty value falls back to
        // resource id 0; any other text that is not a number makes Integer.parseInt throw
        // NumberFormatException.
        marker.setImageResource(image != null && !image.isEmpty() ? Integer.parseInt(image) : 0);
        ((TextView) view.findViewById(R.id.tvLoggerNumber)).setText(row.get("loggerNumber"));

        TextView score = view.findViewById(R.id.tvLoggerScore);
        score.setText(row.get("leakScore"));
        score.setVisibility(hideScore ? View.GONE : View.VISIBLE);
        TextView time = view.findViewById(R.id.tvLoggerTime);
        time.setText(row.get("Time"));
        time.setVisibility(hideTime ? View.GONE : View.VISIBLE);

        // Rows that are not selected are reset to transparent, so a recycled view never keeps the
        // highlight of the row it showed before.
        view.setBackgroundColor(highlightSelected && position == selectedPosition
                ? context.getResources().getColor(R.color.logger_row_selected) : Color.TRANSPARENT);
        return view;
    }
}
