/*
 * Drives the loggersets screen of the navigation activity through its real views under
 * Robolectric. setUp starts a fresh selection model and the application, registers a barcode
 * scanner for the SCAN intent, opens the navigation and selects the loggersets item. The helpers
 * click a view, run the main looper and return the latest dialog, so each step sees the result of
 * the previous one before asserting. Stored state is read back through the logger repository
 * rather than the views, and tearDown clears the crash handler and stops the selection model so
 * each test starts from its own store.
 */
package eu.alvavan.common.android.zonescan.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.ActionMode;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import eu.alvavan.common.android.model.selection.FreshSelectionModel;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.UiResources.UiIds;
import eu.alvavan.common.android.zonescan.R;
import eu.alvavan.common.android.zonescan.ZonescanResources.IdRes;
import eu.alvavan.common.android.zonescan.settings.PrefsHelper;
import eu.alvavan.common.data.repository.ConfigAccess;
import eu.alvavan.zonescan.multiscan.Launcher;
import eu.alvavan.zonescan.multiscan.MSNavigationActivity;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Drawer "loggersets" of the app: a set made, loggers added by range, number and scan, one removed, set renamed and deleted. */
@RunWith(RobolectricTestRunner.class)
public class LoggerSetFragmentTest {

    private SelectionModel model;
    /**
     * Logger repository of the selection model; the tests read set contents from it after each UI
     * step.
     */
    private ConfigAccess<Date, Date> sets;
    private MSNavigationActivity host;

    @Before
    public void setUp() throws Exception {
        // MSApplication starts on a database of its own, selecting its default project and area
        FreshSelectionModel.start();
        Application app = RuntimeEnvironment.getApplication();
        app.onCreate();
        model = SelectionModel.getInstance();
        sets = model.getLoggerRepository();
        // a barcode scanner app is installed
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        // Without this entry the package manager resolves no activity for the SCAN intent, and the
        // scan button would have nothing to start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
        host = Launcher.startSetUp().get();
        host.selectNavigationItem(IdRes.loggersets);
        // Runs the navigation change queued on the main looper, so the loggersets views exist
        // before any test looks them up.
        ShadowLooper.idleMainLooper();
    }

    /** The scanner started for a result returns that scan. */
    private void scanned(Intent scan) {
        // getNextStartedActivityForResult takes the recorded request off the list, so each press
        // of btScanLogger needs exactly one call here; with no press pending it yields null and
        // this line fails.
        Intent request = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", request.getAction());
        // The scan comes back as if the scanner finished with RESULT_OK, carrying SCAN_RESULT and,
        // when given, SCAN_RESULT_FORMAT.
        shadowOf(host).receiveResult(request, Activity.RESULT_OK, scan);
    }

    @After
    public void tearDown() {
        // MSApplication's crash handler would end the test JVM on a later test's background error.
        Thread.setDefaultUncaughtExceptionHandler(null);
        FreshSelectionModel.stop();
    }

    /**
     * Returns the newest dialog shown so far, which is an earlier one if the click opened none;
     * the tests rely on this to keep working with a dialog that stays open.
     */
    private Dialog click(int id) {
        host.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    private Dialog click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Fills the name field and confirms with okBtn; the dialog that is latest afterwards is
     * discarded here.
     */
    private void name(Dialog nameDialog, String name) {
        ((EditText) nameDialog.findViewById(IdRes.nameText)).setText(name);
        click(nameDialog, IdRes.okBtn);
    }

    /**
     * With until null the range checkbox is unchecked and setText(null) leaves the until field
     * empty, so a single number is added; otherwise the range from..until is requested.
     */
    private void addLoggers(String from, String until) {
        ((EditText) host.findViewById(IdRes.add_editText)).setText(from);
        ((CheckBox) host.findViewById(IdRes.add_untilLoggerNoCheckBox)).setChecked(until != null);
        ((EditText) host.findViewById(IdRes.add_untilLoggerNoEdit)).setText(until);
        click(IdRes.btAddLogger);
    }

    private List<Integer> serials(String set) {
        return PrefsHelper.toSerialList(sets.findLoggersForDeviceSet(set));
    }

    @Test
    public void loggerSetIsFilledTrimmedRenamedAndDeleted() {
        // A new set "Set A" through the edit dialog becomes the shown set.
        Dialog chooser = click(R.id.btEditLoggerSet);
        // The name dialog is opened from the chooser, which stays open, and the chooser's okBtn
        // then selects the new set.
        name(click(chooser, IdRes.btNewLoggerSet), "Set A");
        click(chooser, IdRes.okBtn);
        Spinner spinner = host.findViewById(R.id.spLoggerSet);
        // The count in parentheses is the number of loggers in the set; it reads (6) once six are
        // stored.
        assertEquals("Set A (0)", spinner.getSelectedItem().toString());

        click(R.id.btAddLoggers);
        // 1000001 to 1000005 gives five loggers, 2000001 a sixth and the scan a seventh, kept in
        // the order added.
        addLoggers("1000001", "1000005");
        addLoggers("2000001", null);
        click(IdRes.btScanLogger);
        scanned(new Intent().putExtra("SCAN_RESULT", "3000001").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        // A scan only fills the number field; the next step still has to press btAddLogger.
        assertEquals("3000001", ((EditText) host.findViewById(IdRes.add_editText)).getText().toString());
        click(IdRes.btAddLogger);
        assertEquals(Arrays.asList(1000001, 1000002, 1000003, 1000004, 1000005, 2000001, 3000001),
                serials("Set A"));

        // Back on the list: the second logger is checked and removed through the contextual menu.
        host.getSupportFragmentManager().popBackStackImmediate();
        ShadowLooper.idleMainLooper();
        ListView loggers = host.findViewById(R.id.lvLoggers);
        assertEquals(7, loggers.getCount());
        loggers.setItemChecked(1, true);
        // Checking position 1, the second logger 1000002, starts the list's contextual action
        // mode; AbsListView keeps it in this private field with no public getter, so reflection
        // reaches its menu.
        ActionMode mode = ReflectionHelpers.getField(loggers, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.menu_remove_logger, 0);
        ShadowLooper.idleMainLooper();
        // The removal asks for confirmation, and tour_btn_main in that dialog accepts it.
        click(ShadowDialog.getLatestDialog(), UiIds.tour_btn_main);
        assertEquals(Arrays.asList(1000001, 1000003, 1000004, 1000005, 2000001, 3000001), serials("Set A"));
        spinner = host.findViewById(R.id.spLoggerSet);
        assertEquals("Set A (6)", spinner.getSelectedItem().toString());

        chooser = click(R.id.btEditLoggerSet);
        // The rename dialog is prefilled with the current name, and renaming keeps all six loggers
        // under the new name.
        Dialog rename = click(chooser, IdRes.btEditLoggerSet);
        assertEquals("Set A", ((EditText) rename.findViewById(IdRes.nameText)).getText().toString());
        name(rename, "Set B");
        assertEquals(6, serials("Set B").size());
        AlertDialog confirm = (AlertDialog) click(chooser, IdRes.btDeleteLoggerSet);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // After the positive button the set is gone from the repository, and only the set that was
        // selected before Set A was made remains.
        assertNull(sets.findDeviceSet("Set B"));
        assertEquals(1, sets.getAllDeviceSets().size());
    }

    @Test
    public void numbersOutsideTheRulesAreRefused() {
        click(R.id.btAddLoggers);
        addLoggers("1001", null);
        assertEquals("Invalid Logger Nr", ShadowToast.getTextOfLatestToast());
        addLoggers("1000005", "1000001");
        assertEquals("Second Logger Number", ShadowToast.getTextOfLatestToast());
        // 1000001 to 1000202 is 202 loggers, more than the fragment accepts in one request.
        addLoggers("1000001", "1000202");
        assertEquals("Cannot Add More", ShadowToast.getTextOfLatestToast());
        addLoggers("1000001", null);
        // The second identical entry is refused as a duplicate.
        addLoggers("1000001", null);
        assertEquals("Logger 1000001 already added", ShadowToast.getTextOfLatestToast());
        click(IdRes.btScanLogger);
        // A scan whose text is not a plain number is refused too.
        scanned(new Intent().putExtra("SCAN_RESULT", "A-17"));
        assertEquals("Enter Logger Nr Prod", ShadowToast.getTextOfLatestToast());

        // Every refused entry only showed a toast: the set selected at start, LoggerSet1, holds
        // just the one valid number.
        assertEquals(Arrays.asList(1000001), serials("LoggerSet1"));
    }
}
