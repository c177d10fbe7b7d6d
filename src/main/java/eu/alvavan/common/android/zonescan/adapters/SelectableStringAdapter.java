/*
 * Shows text values in a list and paints the rows whose positions are in the selection with the
 * accent colour. getSelectedValues maps those positions back to their texts and parses them as
 * integers, in the order the selection was given.
 */
package eu.alvavan.common.android.zonescan.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import eu.alvavan.common.android.ui.UiResources;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists numbers as text and marks the rows at the selected positions; the selected rows are read
 * back as numbers.
 */
public class SelectableStringAdapter extends ArrayAdapter<String> {

    /**
     * Holds positions, not values. The setter copies the list, so later changes to the caller's
     * list do not affect the highlight.
     */
    private List<Integer> selectedPositions = new ArrayList<>();

    public SelectableStringAdapter(Context context, int resource, String[] values) {
        super(context, resource, values);
    }

    public void setSelectedPositions(List<Integer> positions) {
        selectedPositions = new ArrayList<>(positions);
        // Redraws the list so that the new highlight appears right away.
        notifyDataSetChanged();
    }

    /**
     * The values of the selected rows, parsed as integers.
     */
    public List<Integer> getSelectedValues() {
        List<Integer> values = new ArrayList<>();
        for (Integer position : selectedPositions) {
            // A position outside the values, or a value that is not an integer, makes this throw.
            // For example, a selection of [2, 0] over {"5", "8", "13"} gives [13, 5].
            values.add(Integer.valueOf(getItem(position)));
        }
        return values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        view.setBackgroundColor(selectedPositions.contains(position)
                ? getContext().getResources().getColor(UiResources.ColorIds.colorAccent) : Color.TRANSPARENT);
        return view;
    }
}
