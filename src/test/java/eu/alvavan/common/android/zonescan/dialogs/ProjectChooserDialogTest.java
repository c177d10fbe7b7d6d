/*
 * Drives ProjectChooserDialog and the edit dialog it opens on a bare activity, against a fresh
 * selection model that already holds one project. AsyncTask work is made to run on the calling
 * thread, and every click is followed by running the main looper, so each repository change is
 * visible to the assertion right after it. It covers creating, editing with the per-project HiScan
 * flag, deleting after confirmation, selecting through OK, and the toasts for empty, non-Latin-1
 * and duplicate names.
 */
package eu.alvavan.common.android.zonescan.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import eu.alvavan.common.android.model.calc.AppSettings;
import eu.alvavan.common.android.model.selection.FreshSelectionModel;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.setup.DefaultProjectProvider;
import eu.alvavan.common.android.zonescan.ZonescanResources.IdRes;
import eu.alvavan.common.data.entity.OperatingType;
import eu.alvavan.common.project.Project2;

/** Projects: created, edited, deleted and selected through the chooser and its edit dialog. */
@RunWith(RobolectricTestRunner.class)
public class ProjectChooserDialogTest {

    private SelectionModel model;
    private Activity activity;
    /**
     * Filled by the chooser's listener when a project is confirmed; it stays null until then.
     */
    private Project2 selected;

    @Before
    public void setUp() throws Exception {
        model = FreshSelectionModel.start();
        // ensureProject leaves one project in the repository, which the list counts below include.
        model.ensureProject(new DefaultProjectProvider());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Runs every AsyncTask body at once on the thread that executes it, so saves and deletes
        // finish before the click helper returns. Without this the paused AsyncTask shadow would
        // leave them queued.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // MSApplication's crash handler would end the test JVM on a later test's background error.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Restores the default AsyncTask executor so later tests get the normal queued behaviour
        // again.
        ShadowPausedAsyncTask.reset();
        FreshSelectionModel.stop();
    }

    private ProjectChooserDialog openChooser() {
        ProjectChooserDialog chooser = new ProjectChooserDialog(activity).setListener(p -> selected = p);
        chooser.show();
        return chooser;
    }

    /**
     * Clicks, runs the posted main-looper work, and returns the newest dialog: after the new or
     * edit button that is the edit dialog, and after delete it is the confirmation.
     */
    private Dialog click(Dialog dialog, int buttonId) {
        dialog.findViewById(buttonId).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Fills the edit dialog's name, operating type spinner position and HiScan box, then confirms.
     * Refusals leave the repository unchanged and show a toast.
     */
    private void enterProject(Dialog edit, String name, int typePosition, boolean hiscan) {
        ((EditText) edit.findViewById(IdRes.nameText)).setText(name);
        ((Spinner) edit.findViewById(IdRes.operatingTypeSpinner)).setSelection(typePosition);
        ((CheckBox) edit.findViewById(IdRes.cbHiScan)).setChecked(hiscan);
        click(edit, IdRes.okBtn);
    }

    /**
     * Checks the first row whose item text equals the name and stops there; a missing name fails
     * the test instead of checking nothing.
     */
    private void checkRow(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(list.getItemAtPosition(i).toString())) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void projectIsCreatedEditedSelectedAndAnotherDeleted() {
        // "Old" exists before the chooser opens, so it is already in the list.
        model.getProjectRepository().create("Old", OperatingType.LIFT_AND_SHIFT);
        ProjectChooserDialog chooser = openChooser();
        ListView list = chooser.findViewById(IdRes.projectList);

        // New "North", drive-by (the MultiScan app offers lift-and-shift, drive-by).
        enterProject(click(chooser, IdRes.newProjectBtn), "North", 1, false);
        Project2 north = model.getProjectRepository().findByName("North");
        // Spinner position 1 maps to DRIVEBY, as the note on the call above says.
        assertEquals(OperatingType.DRIVEBY, north.getOperatingType());
        // HiScan is stored per project id, and the box was left unchecked.
        assertFalse(AppSettings.isProjectHiscan(north.getId()));

        // The new project is the checked row; editing it turns HiScan on for it, not for the
        // project that is selected in the app.
        enterProject(click(chooser, IdRes.editProjectBtn), "North", 1, true);
        assertTrue(AppSettings.isProjectHiscan(north.getId()));
        assertFalse(AppSettings.isProjectHiscan(model.getProjectId()));

        checkRow(list, "Old");
        AlertDialog confirm = (AlertDialog) click(chooser, IdRes.deleteProjectBtn);
        // Deletion happens only after the confirmation's positive button is pressed.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(model.getProjectRepository().findByName("Old"));
        // Two rows remain after the delete: "North" and the project made by ensureProject.
        assertEquals(2, list.getCount());

        checkRow(list, "North");
        // OK makes the checked project the model's current project, reports it to the listener and
        // closes the chooser.
        click(chooser, IdRes.okBtn);
        assertEquals("North", model.getProjectName());
        assertEquals(north.getId(), selected.getId());
        assertFalse(chooser.isShowing());
    }

    @Test
    public void emptyOrNonLatin1NamesAreRefused() {
        ProjectChooserDialog chooser = openChooser();

        // A name of only spaces is refused as empty, so it is trimmed before the check.
        enterProject(click(chooser, IdRes.newProjectBtn), "  ", 0, false);
        assertEquals("Project Name Empty", ShadowToast.getTextOfLatestToast());
        // Cyrillic letters lie outside Latin-1, so this name gets the invalid-name toast.
        enterProject(click(chooser, IdRes.newProjectBtn), "Север", 0, false);
        assertEquals("Invalid project name", ShadowToast.getTextOfLatestToast());

        // Both attempts were refused, so only the project from setUp is stored.
        assertEquals(1, model.getProjectRepository().getEntries().size());
    }

    @Test
    public void renamingAProjectToAnotherProjectsNameIsRefused() {
        model.getProjectRepository().create("Old", OperatingType.LIFT_AND_SHIFT);
        model.getProjectRepository().create("North", OperatingType.LIFT_AND_SHIFT);
        ProjectChooserDialog chooser = openChooser();

        checkRow(chooser.findViewById(IdRes.projectList), "North");
        // Renaming "North" to the existing name "Old" gives the same invalid-name toast as a bad
        // character, and both projects remain unchanged.
        enterProject(click(chooser, IdRes.editProjectBtn), "Old", 0, false);
        assertEquals("Invalid project name", ShadowToast.getTextOfLatestToast());
        assertNotNull(model.getProjectRepository().findByName("Old"));
        assertNotNull(model.getProjectRepository().findByName("North"));
    }
}
