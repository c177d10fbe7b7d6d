/*
 * Feeds an expandable list of measurement periods grouped by area, where each inner list of groups
 * is one group. A group holding one period is shown as a plain row with no children. A group with
 * several periods is shown as a folder row that sums up its overall time span, and its periods
 * become child rows. Both kinds of row are filled by bindPeriodViews, and each one refreshes its
 * period's area from the database before reading the area's name.
 */
package eu.alvavan.common.android.ui.navigation.measurement;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.alvavan.common.android.format.TimeFormat;
import eu.alvavan.common.android.model.db.Area;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.UiResources;
import eu.alvavan.common.units.UnitFormatter;
import eu.alvavan.common.sensor.logger.signal.MeasurementPeriod2;
import eu.alvavan.common.sensor.logger.signal.SoundSignal2;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class MeasurementPeriodAdapter extends BaseExpandableListAdapter {

    /**
     * Each inner list must hold at least one period, because group rows read its first element;
     * the list is kept by reference, not copied.
     */
    private List<List<? extends MeasurementPeriod2>> groups;
    protected Context context;

    MeasurementPeriodAdapter(Context ctx, List<List<? extends MeasurementPeriod2>> data) {
        this.context = ctx;
        this.groups = data;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Groups of one period report zero children, so their only period is shown on the group
        // row itself; for example, groups of sizes 1 and 3 give 0 and 3 children.
        List<? extends MeasurementPeriod2> group = groups.get(groupPosition);
        if (group.size() > 1) {
            return group.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions and hasStableIds returns false, so an id does not follow its
        // item if the data changes order.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return buildGroupView(groupPosition, isExpanded, convertView, parent, UiResources.LayoutIds.list_measurementperiod, false);
    }

    private View buildGroupView(int groupPosition,
                                boolean isExpanded,
                                View convertView,
                                ViewGroup parent,
                                int resource,
                                boolean hideDesc) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled convertView is reused as it is; only a null one causes the given layout to be
        // inflated.
        View v = convertView;
        if (v == null) {
            v = inflater.inflate(resource, parent, false);
        }

        List<? extends MeasurementPeriod2> m = groups.get(groupPosition);
        MeasurementPeriod2 first = m.get(0);
        // The cast to the database Area type lets its DAO refresh it, so fields such as the name
        // are reloaded before they are shown.
        Area area = (Area) first.getArea();
        // force loading from the DB
        SelectionModel.getDatabaseManager().getDb().getAreaDao().refresh(area);

        if (m.size() == 1) {
            // Single entry, set content
            bindPeriodViews(v,
                    area.getName(),
                    first.getComment(),
                    first.getStartDate(),
                    first.getEndDate(),
                    UiResources.DrawableIds.measurement_period
            );

        } else {
            // Parent-entry, set content

            Date start = new Date();
            // Starting from now and from the epoch lets the loop narrow these to the earliest
            // start and the latest end; for periods of 1–3 March and 5–6 March the folder shows 1
            // March to 6 March.
            Date end = new Date(0);

            for (MeasurementPeriod2 p : m) {
                if (start.after(p.getStartDate())) {
                    start = p.getStartDate();
                }
                if (end.before(p.getEndDate())) {
                    end = p.getEndDate();
                }
            }

            // The description is the period count followed by its label, and the folder icon
            // follows the group's expansion state.
            bindPeriodViews(v,
                    area.getName(),
                    m.size() + " "
                            + (m.size() > 1
                            ? context.getString(UiResources.StringIds.measurement_periods)
                            : context.getString(UiResources.StringIds.measurement_period)),
                    start,
                    end,
                    isExpanded
                            ? UiResources.DrawableIds.folder_open
                            : UiResources.DrawableIds.folder_close);
        }

        return v;
    }

    /**
     * Fills the four text fields and tints the icon: the top right shows the end date, and the
     * bottom right shows either the end time or the start date.
     */
    @SuppressLint("SetTextI18n")
    private void bindPeriodViews(View v, String topLeft, String bottomLeft,
                                 Date startDate, Date endDate, int drawableResId) {
        ((TextView) v.findViewById(UiResources.UiIds.tvMeasPeriodTopLeft))
                .setText(topLeft);

        ((TextView) v.findViewById(UiResources.UiIds.tvMeasPeriodBottomLeft))
                .setText(bottomLeft);

        DateFormat dateFormat = UnitFormatter.getInstance().getDateFormat(DateFormat.SHORT);

        ((TextView) v.findViewById(UiResources.UiIds.tvMeasPeriodTopRight))
                .setText(dateFormat.format(endDate));

        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        // Comparing yyyyMMdd strings tells whether start and end fall on the same calendar day in
        // the default time zone; 5 March 08:00 to 5 March 17:00 shows the end time below, while 5
        // March to 7 March shows the start date.
        boolean holeDay = df.format(startDate).equals(df.format(endDate));
        TextView tvBR = (TextView) v.findViewById(UiResources.UiIds.tvMeasPeriodBottomRight);

        if (holeDay) {
            tvBR.setText(TimeFormat.format(endDate));
        } else {
            tvBR.setText(dateFormat.format(startDate));
        }

        // The cast requires measPeriodImage to be an AppCompatImageView, which provides the
        // support tint call.
        AppCompatImageView imageView =
                (AppCompatImageView) v.findViewById(UiResources.UiIds.measPeriodImage);

        imageView.setBackgroundResource(drawableResId);
        imageView.setSupportBackgroundTintList(
                ColorStateList.valueOf(context.getResources()
                        .getColor(UiResources.ColorIds.colorPrimary)));
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        MeasurementPeriod2 p = groups.get(groupPosition).get(childPosition);

        View v = convertView;
        // A recycled view is reused only if it is a LinearLayout; anything else is replaced by a
        // freshly inflated period row.
        if (v == null || !(v instanceof LinearLayout)) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            v = inflater.inflate(UiResources.LayoutIds.list_measurementperiod, parent, false);
        }

        Area area = (Area) p.getArea();
        // Load fresh data from the DB
        SelectionModel.getDatabaseManager().getDb().getAreaDao().refresh(area);

        String desc = p.getComment();
        // With no comment, the text counts distinct logger deployments instead. It collects this
        // area's measurements in the slot from the start to the end plus one millisecond, and
        // their deployment ids go into a set, so five measurements from deployments 3, 3, 7, 7 and
        // 9 give 3 logger positions.
        if (desc == null || desc.length() == 0) {
            // Comment is empty, we report how many different logger positions are connected to this measurement period
            List<? extends SoundSignal2> measurements = SelectionModel.getInstance()
                    .getMeasurementSeriesRepository()
                    .findMeasurementsInTimeSlot(area.getId().intValue(), p.getStartDate(), new Date(p.getEndDate().getTime() + 1));

            Set<Integer> moves = new HashSet<>();

            for (SoundSignal2 m : measurements) {
                moves.add(m.getDeploymentId());
            }

            desc = moves.size() + " " + context.getString(UiResources.StringIds.logger_positions);
        }


        bindPeriodViews(v,
                area.getName(),
                desc,
                p.getStartDate(),
                p.getEndDate(),
                UiResources.DrawableIds.measurement_period);

        // Align the period-item to the left with a little margin
        ImageView imageView = (ImageView) v.findViewById(UiResources.UiIds.measPeriodImage);
        // The cast assumes the image's parent is a LinearLayout; the margin taken from resources
        // indents the child rows.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
        params.leftMargin = (int) context.getResources().getDimension(UiResources.DimenIds.map_list_child_margin);
        imageView.setLayoutParams(params);

        return v;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets clicks on child rows reach the fragment's OnChildClickListener.
        return true;
    }
}
