package eu.alvavan.common.android.ui.navigation.list;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ListView;

import eu.alvavan.common.android.ui.UiResources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class that shows a list of checkable items that die a certain action
 * on the selected items, if a user long-clicks an item.
 */
public class MultiChoiceHelper implements AbsListView.MultiChoiceModeListener {
    private SelectionListener listener;
    private HashMap<Integer, Boolean> checkedItems = new HashMap<>();
    private ActionMode actionMode;
    private Activity activity;
    private Integer menuResId;
    private int statusBarColor;

    /**
     * Initialize a new list helper supporting multiple selections
     *
     * @param ctx               Activity context
     * @param listView          ListView to be prepared for multi item selection
     * @param contextualMenuRes Menu items (actions) to be used,
     *                          if actionbar for the selected items is shown
     */
    public MultiChoiceHelper(Context ctx, ListView listView, Integer contextualMenuRes) {
        // The context must be an Activity; any other context fails this cast when the helper is
        // built.
        this.activity = (Activity) ctx;
        this.menuResId = contextualMenuRes;
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(this);
    }

    /**
     * Register a listener to get notified, when the selection changed and if a menu item was selected
     */
    public void
    setListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Callback for list item checked/unchecked state
     */
    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position,
                                          long id, boolean isSelected) {
        // Unchecked positions stay in the map with false, so the selection is read by filtering
        // values rather than taking the key set.
        checkedItems.put(position, isSelected);
        List<Integer> sel = getCheckedItems();
        mode.setTitle(sel.size() + " " + activity.getString(UiResources.StringIds.selected));
        // A listener must be set before the first selection change, because it is called here
        // without a null check.
        listener.onSelectionChanged(sel);
    }

    /**
     * Get a list of selected items
     *
     * @return positions of all selected list items
     */
    private List<Integer> getCheckedItems() {
        List<Integer> result = new ArrayList<>();

        for (Map.Entry<Integer, Boolean> entry : checkedItems.entrySet()) {
            if (entry.getValue()) {
                result.add(entry.getKey());
            }
        }

        return result;
    }

    /**
     * Callback called when the action mode is created
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        activity.getMenuInflater().inflate(menuResId, menu);
        actionMode = mode;

        // Set status bar color during selection
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The current status bar color is saved so onDestroyActionMode can restore it; both
            // steps run only on Lollipop and later.
            statusBarColor = activity.getWindow().getStatusBarColor();
            activity.getWindow().setStatusBarColor(activity.getResources().getColor(UiResources.ColorIds.gray_dark));
        }
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False tells the framework the menu was left unchanged.
        return false;
    }

    /**
     * Called when an option (menu item) is selected
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Notify the listener
        listener.onItemAction(getCheckedItems(), item.getItemId());
        return true;
    }

    /**
     * Finish the action mode manually (programmatically)
     */
    public void finishActionMode() {
        // Valid only after the action mode has been created; before that actionMode is null.
        actionMode.finish();
    }

    /**
     * Callback for destroying the action mode
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Listeners get an empty selection once the mode ends, whatever was checked before.
        checkedItems.clear();
        listener.onSelectionChanged(getCheckedItems());

        // Set status bar color before selection
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            activity.getWindow().setStatusBarColor(statusBarColor);
    }

    /**
     * Interface implemented by activities or fragments to be notified
     * about changes in item selection or when a menu action is selected
     */
    public interface SelectionListener {
        /**
         * Called, when the user changes the list-item selection
         *
         * @param checkedItems Positions of the items currently selected
         */
        void onSelectionChanged(List<Integer> checkedItems);

        /**
         * Called, when the user selects an action menu item
         *
         * @param checkedItems Positions of the items currently selected
         * @param action       ID of the selected menu action
         */
        void onItemAction(List<Integer> checkedItems, Integer action);
    }
}
