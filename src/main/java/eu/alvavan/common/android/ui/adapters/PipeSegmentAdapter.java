package eu.alvavan.common.android.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import eu.alvavan.common.android.model.db.PipeSegment;
import eu.alvavan.common.android.ui.R;
import eu.alvavan.common.pipenetwork.Pipe;
import eu.alvavan.common.pipenetwork.PipeDiameter;
import eu.alvavan.common.units.UnitFormatter;
import eu.alvavan.common.units.UnitSystem;

import java.util.LinkedList;
import java.util.List;

/**
 * This adapter shows the pipe details of pipe segments e.g. pipe length, diameter.
 */
public class PipeSegmentAdapter extends BaseAdapter {
    /**
     * getSegments returns this list itself; callers fill or change it and must call
     * notifyDataSetChanged for the list to refresh.
     */
    private List<PipeSegment> segments = new LinkedList<PipeSegment>();
    private LayoutInflater inflater = null;

    public PipeSegmentAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public List<PipeSegment> getSegments() {
        return segments;
    }

    @Override
    public int getCount() {
        return segments.size();
    }

    @Override
    public Object getItem(int position) {
        return segments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when segments are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder;
        // PipeSegment items are read through the Pipe interface so only pipe fields are shown.
        Pipe pipeSegment = (Pipe) getItem(position);

        // A recycled row keeps its ViewHolder in the tag, which avoids repeated findViewById calls
        // while scrolling.
        if (rowView == null) {
            holder = new ViewHolder();
            rowView = inflater.inflate(R.layout.pipe_details_row, parent, false);
            holder.lengthView = (TextView) rowView.findViewById(R.id.tvPipeLength);
            holder.materialView = (TextView) rowView.findViewById(R.id.tvPipeMaterial);
            holder.diameterView = (TextView) rowView.findViewById(R.id.tvPipeDiameter);
            holder.velocityView = (TextView) rowView.findViewById(R.id.tvPipeVelocity);

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        // A null segment leaves the recycled row showing the texts of whatever segment it last
        // displayed.
        if (pipeSegment != null) {
            holder.lengthView.setText(UnitFormatter.getInstance()
                    .formatDistance(pipeSegment.getPipeLength()));
            // The material enum name is shown as it is, without translation.
            holder.materialView.setText(pipeSegment.getMaterial().name());
            // Printed with String.valueOf, so the diameter has no unit and no rounding, for
            // example 3.937007874015748.
            holder.diameterView.setText(String.valueOf(getDisplayDiameter(UnitFormatter
                    .getInstance().getUnitSystem(), pipeSegment)));
            holder.velocityView.setText(UnitFormatter.getInstance().formatSpeed(
                pipeSegment.getSoundVelocity()));
        }

        return rowView;
    }

    /**
     * Method that returns the proper diameter, also in case of custom diameters. The
     * diameter is returned in mm for the metric unit system, otherwise in inch.
     *
     * @param unitSystem
     *            {@link UnitSystem} that is currently used
     * @param pipeSegment
     *            {@link Pipe} for which the pipe diameter is returned
     * @return diameter of the pipe segment.
     */
    private double getDisplayDiameter(UnitSystem unitSystem, Pipe pipeSegment) {
        PipeDiameter diameter = pipeSegment.getDiameter();
        // Custom diameters keep only a millimetre value, so inches have to be computed here;
        // standard diameters carry both units.
        if (diameter == PipeDiameter.DIAM_CUSTOM) {
            if (unitSystem == UnitSystem.METRIC) {
                return pipeSegment.getDiameterMm();
            } else {
                // Factor is 1/25.4, millimetres to inches; 100 mm gives about 3.937 in.
                return pipeSegment.getDiameterMm() * 0.03937007874015748d;
            }
        } else {
            if (unitSystem == UnitSystem.METRIC) {
                return diameter.getDiameterMm();
            } else {
                return diameter.getDiameterInch();
            }
        }
    }

    /**
     * This class holds all views used for one row in this adapters list view.
     */
    public static class ViewHolder {
        TextView lengthView;
        TextView materialView;
        TextView diameterView;
        TextView velocityView;
    }
}
