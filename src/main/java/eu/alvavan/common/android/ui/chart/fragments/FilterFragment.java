/*
 * Shows the filter mode as a radio group and the selected band's range as text, and turns each
 * mode selection into a CorrelationMode sent to the host. The starting mode comes from setFilter.
 * That value is read only when the view is built, so it must be set before onCreateView.
 */
package eu.alvavan.common.android.ui.chart.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import eu.alvavan.common.android.ui.R;
import eu.alvavan.common.android.ui.filter.FilterListener;
import eu.alvavan.common.android.ui.fragments.BaseFragment;
import eu.alvavan.common.correlation.CorrelationMode;
import eu.alvavan.common.spectrum.Range;

/**
 * Filter data: the filter mode (none, automatic bands, one manual band) and the range of the
 * selected band; a mode change is reported to the host's {@link FilterListener}.
 */
public class FilterFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener {

    private boolean filter;
    private RadioGroup modeGroup;
    private TextView rangeText;

    /**
     * @param filter true to start with the manual band, false to start unfiltered
     */
    public void setFilter(boolean filter) {
        this.filter = filter;
    }

    public void setRange(Range range) {
        // Before the view exists the range is dropped, not kept for later.
        if (rangeText != null) {
            rangeText.setText(getString(R.string.Filter_Range, range.getStart(), range.getEnd()));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_filter_data, container, false);
        modeGroup = root.findViewById(R.id.rgFilterMode);
        rangeText = root.findViewById(R.id.tvFilterRange);
        // The listener is attached before the initial check so that, when the check changes the
        // selection, the host is told the starting mode as well.
        modeGroup.setOnCheckedChangeListener(this);
        modeGroup.check(filter ? R.id.rbFilterManual : R.id.rbFilterNone);
        return root;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any id other than the auto or manual button, including -1 for a cleared group, maps to
        // NONE.
        CorrelationMode mode = CorrelationMode.NONE;
        if (checkedId == R.id.rbFilterAuto) {
            mode = CorrelationMode.AUTO;
        } else if (checkedId == R.id.rbFilterManual) {
            mode = CorrelationMode.MANUAL;
        }
        // If the host is not a FilterListener, the change is ignored.
        if (getActivity() instanceof FilterListener) {
            ((FilterListener) getActivity()).onBandChanged(mode);
        }
    }
}
