package eu.alvavan.common.android.ui.pipe;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import eu.alvavan.common.android.ui.UiResources;

/**
 * A adapter for diameter items to fill a spinner dropdown menu.
 */
public class DiameterSpinnerAdapter extends ArrayAdapter<DiameterModel.DiameterItem> {

    /**
     * Instantiates a new diameter spinner adapter.
     * @param context Context of the activity.
     * @param textViewResourceId ID of planned TextView element.
     * @param item An array of items.
     */
    public DiameterSpinnerAdapter(Context context, int textViewResourceId, DiameterModel.DiameterItem[] item) {
        super(context, textViewResourceId, item);
    }

    /**
     * The dropdown list and the closed spinner share one layout, so both show the same label for a
     * position.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return inflateItemView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return inflateItemView(position, convertView, parent);
    }

    private View inflateItemView(int position, View convertView, ViewGroup parent) {
        // Inflate spinner item for widget, if not reusing
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled row is reused as is; only its text is replaced below, so the layout must
        // always contain tvSpinner.
        View customView = convertView;
        if (customView == null) {
            customView = inflater
                    .inflate(UiResources.LayoutIds.spinner_dropdown_item, parent, false);
        }

        // Get the data item
        DiameterModel.DiameterItem item = getItem(position);

        // Lookup view for data population
        TextView spinner = (TextView) customView.findViewById(UiResources.UiIds.tvSpinner);
        // A null item leaves whatever text the recycled view held before.
        if (item != null) {
            spinner.setText(item.getLabel());
        }
        return customView;
    }

}
