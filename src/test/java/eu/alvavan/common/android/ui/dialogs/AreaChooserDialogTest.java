/*
 * Drives AreaChooserDialog and the name dialogs it opens, on a new SelectionModel whose default
 * project and Default area are selected in setUp. The helpers click a button by id, idle the main
 * looper and return the latest dialog. The create, rename, select and delete results are checked
 * in the repository and the model. Empty and non-Latin-1 names must be refused with a toast,
 * leaving the areas unchanged.
 */
package eu.alvavan.common.android.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import eu.alvavan.common.android.model.selection.FreshSelectionModel;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.UiResources.UiIds;
import eu.alvavan.common.android.ui.setup.DefaultProjectProvider;
import eu.alvavan.common.project.Area2;

/** Areas: created, renamed, selected and deleted through the chooser and its name dialogs. */
@RunWith(RobolectricTestRunner.class)
public class AreaChooserDialogTest {

    private SelectionModel model;
    private Activity activity;
    /**
     * Set by the chooser's listener when an area is taken with OK.
     */
    private Area2 selected;

    @Before
    public void setUp() throws Exception {
        model = FreshSelectionModel.start();
        model.ensureProject(new DefaultProjectProvider());
        // The Default area is selected, so the chooser starts with a checked row.
        model.selectArea("Default");
        // A plain Activity is enough to host the dialogs.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // MSApplication's crash handler would end the test JVM on a later test's background error.
        Thread.setDefaultUncaughtExceptionHandler(null);
        FreshSelectionModel.stop();
    }

    private AreaChooserDialog openChooser() {
        AreaChooserDialog chooser = new AreaChooserDialog(activity).setListener(a -> selected = a);
        chooser.show();
        return chooser;
    }

    /**
     * Returns the latest dialog after the click. This is the new dialog when the click opened one;
     * otherwise it is whichever dialog was shown last.
     */
    private Dialog click(Dialog dialog, int buttonId) {
        dialog.findViewById(buttonId).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    private void confirm(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private Area2 area(String name) {
        // Looks the area up by name in the selected project; the result is null when no area has
        // that name.
        return model.getProjectRepository().findEntry(model.getProjectId(), name);
    }

    @Test
    public void areaIsCreatedRenamedSelectedAndDeleted() {
        AreaChooserDialog chooser = openChooser();
        Dialog newArea = click(chooser, UiIds.newAreaBtn);
        ((EditText) newArea.findViewById(UiIds.nameText)).setText("Zone 2");
        click(newArea, UiIds.okBtn);
        // Kept to check that renaming keeps the same row.
        int zoneId = area("Zone 2").getId();

        // The new area is the checked row: rename it, then take it.
        Dialog rename = click(chooser, UiIds.editAreaBtn);
        ((EditText) rename.findViewById(UiIds.editAreaName)).setText("Zone 2 North");
        confirm(rename);
        // OK on the chooser takes the checked row and passes it to the listener.
        click(chooser, UiIds.okBtn);
        assertEquals("Zone 2 North", selected.getName());
        // Renaming kept the id, and the renamed area is now the selected area.
        assertEquals(Integer.valueOf(zoneId), model.getAreaId());
        assertNull(area("Zone 2"));

        // Deleting it selects the next area in name order.
        chooser = openChooser();
        // Delete opens a confirmation dialog, which is confirmed here.
        confirm(click(chooser, UiIds.deleteAreaBtn));
        assertNull(area("Zone 2 North"));
        assertEquals(area("Default").getId(), model.getAreaId());
        // The chooser's list has been refreshed to the one area left.
        assertEquals(1, ((ListView) chooser.findViewById(UiIds.areaList)).getCount());
    }

    @Test
    public void emptyOrNonLatin1NamesAreRefused() {
        AreaChooserDialog chooser = openChooser();
        Dialog newArea = click(chooser, UiIds.newAreaBtn);
        // OK is pressed with the name field left empty.
        click(newArea, UiIds.okBtn);
        assertEquals("Area Name Empty", ShadowToast.getTextOfLatestToast());

        Dialog rename = click(chooser, UiIds.editAreaBtn);
        ((EditText) rename.findViewById(UiIds.editAreaName)).setText("Зона");
        confirm(rename);
        assertEquals("Invalid area name", ShadowToast.getTextOfLatestToast());
        assertNotNull(area("Default"));
        // Neither refused action changed the areas: Default is still the only one.
        assertEquals(1, model.getProjectRepository().listEntries(model.getProjectId()).size());
    }
}
