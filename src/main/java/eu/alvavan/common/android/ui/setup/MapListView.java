/*
 * An expandable list that measures to the full height of its rows instead of scrolling. It also
 * carries a list of map items, supplied by its creator, which can be read back through the getter.
 */
package eu.alvavan.common.android.ui.setup;

import android.content.Context;
import android.widget.ExpandableListView;

import eu.alvavan.common.android.maps.MapItem;

import java.util.List;

public class MapListView extends ExpandableListView {
    
    List<MapItem> grandChildMaps;

    public MapListView(Context context, List<MapItem> grandChildMaps) {
        super(context);
        this.grandChildMaps = grandChildMaps;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {        
        // let the list take the full height of all its rows
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(999999, MeasureSpec.AT_MOST));
    }

    public List<MapItem> getGrandChildMaps() {
        return grandChildMaps;
    }
}
