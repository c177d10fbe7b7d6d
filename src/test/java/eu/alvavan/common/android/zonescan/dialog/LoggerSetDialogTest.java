/*
 * Drives LoggerSetDialog on a bare activity against a fresh selection model that holds the default
 * logger set plus a set named "Set A", which is stored as the selected set. Every click goes
 * through a helper that runs the main looper and returns the newest dialog, so the rename dialog
 * opened from the chooser can be filled in and confirmed. It checks the refusal toasts, that the
 * delete button follows the checked row, and that confirming reports the chosen set to the
 * listener and to the project property.
 */
package eu.alvavan.common.android.zonescan.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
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
import eu.alvavan.common.android.ui.setup.DefaultProjectProvider;
import eu.alvavan.common.android.zonescan.ZonescanResources.IdRes;
import eu.alvavan.common.android.zonescan.loggerset.LoggerSets;

/** Logger set names: empty and taken names are refused, the default set stays. */
@RunWith(RobolectricTestRunner.class)
public class LoggerSetDialogTest {

    /**
     * Set by the dialog's listener on confirmation; it stays null until OK is pressed.
     */
    private Integer chosen;

    @Before
    public void setUp() throws Exception {
        SelectionModel model = FreshSelectionModel.start();
        // A project must exist before logger sets and project properties can be stored.
        model.ensureProject(new DefaultProjectProvider());
        // The default set is created explicitly so it is present as a list row alongside "Set A".
        model.getLoggerRepository().getOrCreateDeviceSetByName(LoggerSets.defaultName);
        model.setProjectProperty("project.selected.loggerset",
                model.getLoggerRepository().getOrCreateDeviceSetByName("Set A").getId());
    }

    @After
    public void tearDown() {
        // MSApplication's crash handler would end the test JVM on a later test's background error.
        Thread.setDefaultUncaughtExceptionHandler(null);
        FreshSelectionModel.stop();
    }

    /**
     * Clicks the view, runs the posted main-looper work, and returns the newest dialog. After a
     * button that opens another dialog, that is the new dialog rather than the one clicked.
     */
    private Dialog click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Renames the checked set: opens its edit dialog, types the name and confirms. Any refusal
     * shows only as a toast.
     */
    private void rename(Dialog chooser, String name) {
        Dialog rename = click(chooser, IdRes.btEditLoggerSet);
        ((EditText) rename.findViewById(IdRes.nameText)).setText(name);
        click(rename, IdRes.okBtn);
    }

    @Test
    public void emptyAndTakenNamesAreRefusedAndTheDefaultSetStays() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoggerSetDialog chooser = new LoggerSetDialog(activity, id -> chosen = id);
        chooser.show();

        rename(chooser, "");
        assertEquals("Logger setname empty", ShadowToast.getTextOfLatestToast());
        // "loggerset1" is refused because the repository already holds a set of that name.
        rename(chooser, "loggerset1");
        assertEquals("Logger setname exists", ShadowToast.getTextOfLatestToast());
        // With "Set A" still checked, and both renames refused, the delete button is enabled.
        assertTrue(chooser.findViewById(IdRes.btDeleteLoggerSet).isEnabled());

        ListView sets = chooser.findViewById(IdRes.lvLoggers);
        // Row 0 is the default set; checking it disables delete, so the default set cannot be
        // removed.
        sets.performItemClick(sets.getChildAt(0), 0, 0);
        assertFalse(chooser.findViewById(IdRes.btDeleteLoggerSet).isEnabled());
        click(chooser, IdRes.okBtn);
        // Confirming passes the checked set's id to the listener, and that id resolves to the
        // default set.
        assertEquals(LoggerSets.defaultName, SelectionModel.getInstance().getLoggerRepository().getDeviceSetById(chosen).getName());
        // The same id is written back as the selected logger set of the project.
        assertEquals(chosen, SelectionModel.getInstance().getProjectProperty("project.selected.loggerset"));
    }
}
