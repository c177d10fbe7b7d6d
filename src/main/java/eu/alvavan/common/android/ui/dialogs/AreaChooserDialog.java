/*
 * Shows the current project's areas as a single-choice list sorted by name, and lets the user
 * pick, create, rename or delete one. The id of the chosen area is seeded from the SelectionModel
 * singleton in onCreate and changed by list clicks, creation, renaming and deletion.
 * refreshAreaList rebuilds the adapter and re-checks the row whose id matches. updateButtons reads
 * the checked row, so it is only meaningful after the list has been refreshed. OK writes the
 * checked row back to SelectionModel, notifies the listener if one is set, and dismisses the
 * dialog even when the listener throws.
 */
package eu.alvavan.common.android.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.UiResources;
import eu.alvavan.common.android.ui.util.PreferenceHelper;
import eu.alvavan.common.project.Area2;

/**
 * A Dialog that allows the user to create, choose, edit or delete an Area.
 *
 */
public class AreaChooserDialog extends Dialog
{

    private final Logger logger = LoggerFactory.getLogger(AreaChooserDialog.class);
    /**
     * Id of the area whose row should be checked, or null for none; refreshAreaList and
     * findNextArea match it against Area2.getId() with equals.
     */
    private Integer selectedAreaId;
    private ListView areaList;
    private ArrayAdapter<Area2> areaAdapter;
    private Button deleteButton;
    private Button editButton;
    private OnAreaSelectedListener listener;
    /**
     * Area picked by findNextArea when delete is pressed; if the user confirms, it becomes the new
     * selection, and it stays null when nothing was selected or the selected id was not in the
     * project list.
     */
    private Area2 selectedArea;

    public AreaChooserDialog(Context context)
    {
        super(context);
    }

    /**
     * Sets a listener that is called when the user finishes the dialog
     * @param listener the listener (may be null)
     * @return the calling AreaChooserDialog instance
     */
    public AreaChooserDialog setListener(OnAreaSelectedListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Callback for OnAreaSelectedListener.onAreaSelected
     */
    public interface OnAreaSelectedListener {
        void onAreaSelected(Area2 area);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Read before refreshAreaList so the globally selected area's row is checked on first
        // display.
        selectedAreaId = SelectionModel.getInstance().getAreaId();
        // no title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(UiResources.LayoutIds.area_chooser_layout);
        areaList = (ListView) findViewById(UiResources.UiIds.areaList);
        areaList.setOnItemClickListener((parent, view, position, id) -> onAreaItemClicked(parent, view, position, id));
        // Runs before updateButtons further down, which depends on the checked position that this
        // call sets.
        refreshAreaList();

        Button newAreaBtn = (Button) findViewById(UiResources.UiIds.newAreaBtn);
        newAreaBtn.setOnClickListener(v -> onNewAreaClicked(v));

        Button okBtn = (Button) findViewById(UiResources.UiIds.okBtn);
        okBtn.setOnClickListener(v -> onOkClicked(v));

        //edit button and dialog
        editButton = findViewById(UiResources.UiIds.editAreaBtn);
        editButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Does nothing when no area is selected; otherwise the area is fetched fresh from
                // the repository by project id and area id, not taken from the adapter.
                if (AreaChooserDialog.this.selectedAreaId != null) {
                    Area2 area = SelectionModel.getInstance().getProjectRepository().find(SelectionModel.getInstance().getProjectId(), selectedAreaId);
                    showEditDialog(area);
                }
            }

            private void showEditDialog(final Area2 area) {
                AlertDialog.Builder alert = new AlertDialog.Builder(AreaChooserDialog.this.getContext());
                LayoutInflater inflater = (LayoutInflater) AreaChooserDialog.this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(UiResources.LayoutIds.edit_dialog, null);
                alert.setView(view);

                final EditText nameEdit = (EditText) view.findViewById(UiResources.UiIds.editAreaName);
                nameEdit.setText(area.getName());

                alert.setTitle(UiResources.StringIds.Edit_Area);

                alert.setPositiveButton(UiResources.StringIds.OK, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimming first means a whitespace-only entry such as "   " becomes empty
                        // and gets the empty-name toast.
                        String name = nameEdit.getText().toString().trim();
                        if (isValidAreaName(name)){
                            area.setName(name);
                            // The edited object is passed back to insert; the list is then rebuilt
                            // so the new name shows and the name order is applied again.
                            SelectionModel.getInstance().getProjectRepository().insert(area);
                            refreshAreaList();
                        }
                    }
                }).setNegativeButton(UiResources.StringIds.Cancel, null);
                alert.create().show();
            }
        });

        // Looked up after editButton; updateButtons does nothing until both fields are set.
        deleteButton = (Button) findViewById(UiResources.UiIds.deleteAreaBtn);
        updateButtons();
        deleteButton.setOnClickListener((v) -> onDeleteClicked(v));
    }

    private void onAreaItemClicked(AdapterView parent, View view, int position, long id){
        // Storing the id rather than the position lets refreshAreaList find the same area again
        // after re-sorting.
        selectedAreaId = areaAdapter.getItem(position).getId();
        updateButtons();
    }

    private void onNewAreaClicked(View view) {
        new NewAreaDialog(this.getContext(), (name) -> createArea(name)).show();
    }

    /**
     * The name is not trimmed here. selectAreaByName reuses an existing area of the same name
     * instead of creating a second one, so entering a duplicate just selects it.
     */
    private void createArea(String name){
        if (isValidAreaName(name))
        {
            selectAreaByName(name);
            refreshAreaList();
            updateButtons();
        }
    }

    private void onOkClicked(View view) {
        try
        {
            // Besides returning the area, this writes the choice into SelectionModel, clearing it
            // when no row is checked.
            Area2 selectedArea = getSelectedArea();
            if(this.listener != null){
				listener.onAreaSelected(selectedArea);
			}
        }
        finally
        {
            this.dismiss();
        }
    }

    private void onDeleteClicked(View view) {
        // updateButtons only enables delete while a row is checked, so the position is expected to
        // point at a real item.
        int position = areaList.getCheckedItemPosition();
        final Area2 areaToDelete = areaAdapter.getItem(position);
        // before deleting we need to find a new area that is selected after
        // the active one is deleted
        selectedArea = findNextArea();
        confirmDelete(areaToDelete);
    }

    /**
     * Validates the given area name and shows a toast if it is invalid.
     *
     * @param areaName the name to check
     * @return true if the name is valid
     */
    private boolean isValidAreaName(String areaName)
    {
        // Empty is checked first, so an empty name never reaches the Latin-1 check and gets only
        // its own toast.
        if(areaName.isEmpty())
        {
            Toast.makeText(this.getContext(), UiResources.StringIds.Area_Name_Empty, Toast.LENGTH_LONG).show();
            return false;
        }
        else if(!PreferenceHelper.canEncodeLatin1(areaName))
        {
            Toast.makeText(this.getContext(), UiResources.StringIds.Invalid_area_name, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Sets the current application active area according to the selected
     * list position and returns it.
     */
    private Area2 getSelectedArea()
    {
        // -1 means no row is checked; the String cast picks the name-based selectArea overload and
        // clears the global selection.
        int position = areaList.getCheckedItemPosition();
        Area2 area = null;
        if(position == -1)
        {
            SelectionModel.getInstance().selectArea((String) null);
        }
        else
        {
            area = areaAdapter.getItem(position);
            if(area != null)
            {
                // The global selection is stored by name, not by id.
                SelectionModel.getInstance().selectArea(area.getName());
            }
        }
        return area;
    }

    /**
     * Enables and disables the delete and edit button depending on areas availability
     * and selection state.
     */
    private void updateButtons()
    {
        // Both buttons start enabled and are disabled together when the project has no areas or no
        // row is checked.
        if(this.deleteButton != null && this.editButton != null)
        {
            this.deleteButton.setEnabled(true);
            this.editButton.setEnabled(true);
            int position = areaList.getCheckedItemPosition();
            // The list is read again from the repository; only whether it is empty is used.
            List<Area2> layers = new ArrayList<>(SelectionModel.getInstance().getProjectRepository().listEntries(SelectionModel.getInstance().getProjectId()));
            if(layers.isEmpty() || position == -1)
            {
                this.deleteButton.setEnabled(false);
                this.editButton.setEnabled(false);
            }
        }
    }

    /**
     * Sorts the areas by name and tries to find the area that was
     * previously selected so we can re-select it after we deleted the active
     * one.
     *
     * @return Area after the currently active one.
     */
    private Area2 findNextArea()
    {
        // Uses the same name order as the list and wraps around: with areas A, B, C, a selected B
        // returns C and a selected C returns A. A single area returns itself. Returns null if no
        // id is selected or the id is not found.
        List<Area2> areas = new ArrayList<>(SelectionModel.getInstance().getProjectRepository().listEntries(SelectionModel.getInstance().getProjectId()));
        Collections.sort(areas, (o1, o2) -> compareByName(o1, o2));
        if(selectedAreaId != null)
        {
            for(int i = 0; i < areas.size(); i++)
            {
                final Area2 area = areas.get(i);
                if(selectedAreaId.equals(area.getId()))
                {
                    if(i == areas.size() - 1)
                    {
                        return areas.get(0);
                    }
                    else
                    {
                        return areas.get(i + 1);
                    }
                }
            }
        }
        return null;
    }

    /**
     * String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
     */
    private static int compareByName(Area2 lhs, Area2 rhs)
    {
        return lhs.getName().compareTo(rhs.getName());
    }

    private void refreshAreaList()
    {
        // load
        List<Area2> areas = new ArrayList<>(SelectionModel.getInstance().getProjectRepository().listEntries(SelectionModel.getInstance().getProjectId()));
        // sort
        Collections.sort(areas, (o1, o2) -> compareByNameAscending(o1, o2));
        // update list
        areaAdapter = new ArrayAdapter<Area2>(getContext(), android.R.layout.simple_list_item_single_choice, areas);
        areaList.setAdapter(areaAdapter);
        // clearChoices before setItemChecked leaves exactly one row checked; if no row matches,
        // nothing is checked here.
        if(selectedAreaId != null)
        {
            for(int i = 0; i < areaAdapter.getCount(); i++)
            {
                final Area2 layer = areaAdapter.getItem(i);
                if(layer != null)
                {
                    if(selectedAreaId.equals(layer.getId()))
                    {
                        areaList.clearChoices();
                        areaList.setItemChecked(i, true);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Gives the same order as compareByName, which keeps findNextArea's neighbour equal to the row
     * shown below the selection.
     */
    private static int compareByNameAscending(Area2 lhs, Area2 rhs)
    {
        return lhs.getName().compareTo(rhs.getName());
    }

    /**
     * Ignores null or empty names; otherwise it selects the existing entry with that name, or
     * creates one in the current project and selects its new id.
     */
    private void selectAreaByName(String name)
    {
        if (name != null && !name.isEmpty())
        {
            Area2 layer = SelectionModel.getInstance().getProjectRepository().findEntry(SelectionModel.getInstance().getProjectId(), name);
            if(layer == null)
            {
                selectedAreaId = SelectionModel.getInstance().getProjectRepository().createEntry(SelectionModel.getInstance().getProjectId(), name).getId();
            }
            else
            {
                selectedAreaId = layer.getId();
            }
        }
    }

    private String getResourceString(int ressourceId)
    {
        return getContext().getResources().getString(ressourceId);
    }

    /**
     * Shows a dialog to delete an area.
     *
     * @param area the area to delete
     */
    private void confirmDelete(final Area2 area)
    {
        new AlertDialog.Builder(this.getContext())
                .setTitle(UiResources.StringIds.Delete_Area)
                .setMessage(String.format(getResourceString(UiResources.StringIds.Delete_area_measurements), "'" + area.getName() + "'"))
                .setPositiveButton(UiResources.StringIds.OK, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // delete the area
                        logger.info("deleting area " + area.getName());
                        // The delete happens at once on OK. When findNextArea returned null, the
                        // selection and the list are left as they are.
                        SelectionModel.getInstance().getProjectRepository().deleteArea(area.getId());
                        // set new currently active area
                        if(selectedArea != null)
                        {
                            AreaChooserDialog.this.selectedAreaId = selectedArea.getId();
                            updateButtons();
                            refreshAreaList();
                            // Called for its side effect of writing the newly checked area into
                            // SelectionModel; the returned area is discarded.
                            getSelectedArea();
                        }
                    }
                }).setNegativeButton(UiResources.StringIds.Cancel, null).create().show();
    }
}
