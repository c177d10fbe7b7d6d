package eu.alvavan.common.android.io.commlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.function.BooleanSupplier;

import eu.alvavan.common.android.io.export.LoggerUtils;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.R;
import eu.alvavan.common.android.ui.fragments.ContactDeviceFragment;
import eu.alvavan.common.android.ui.setup.DefaultProjectProvider;
import eu.alvavan.common.project.deployment.DeviceType;
import eu.alvavan.stubs.commlink.CommlinkStandIn;
import eu.alvavan.stubs.commlink.ShadowCommlinkDevice;

/** The two Commlink jobs through their screens, with the Commlink stand-in paired over Bluetooth. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowCommlinkDevice.class)
public class CommlinkJobsTest {

    private Application app;
    private CommlinkStandIn commlink;

    /** Hosts the contact screen the way the drawer's activity does: it shows the status line. */
    public static class ContactHost extends AppCompatActivity implements ContactDeviceFragment.ContactStatusListener {
        String status;

        @Override
        public void showStatusText(String text) {
            status = text;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // one selection model a process; each test has its own database
        ReflectionHelpers.setStaticField(SelectionModel.class, "instance", null);
        SelectionModel.initialize(app);
        SelectionModel.getInstance().ensureProject(new DefaultProjectProvider());
        // the Commlink's serial, stored as the setup screens store it
        LoggerUtils.saveLinkPattern(app, "1234567");

        commlink = new CommlinkStandIn(236, 4.0);
        commlink.addLogger(1001, 2.8, 11.0, 5, 3, 1);
        commlink.addLogger(1002, 2.9, 12.5, 5, 3, 2);
        ShadowCommlinkDevice.pair(app, commlink, "00:11:22:33:44:55", "CL1234567");
    }

    private static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String row(ListView table, int index) {
        @SuppressWarnings("unchecked")
        Map<String, String> row = (Map<String, String>) table.getAdapter().getItem(index);
        return row.get("data");
    }

    @Test
    public void contactLoggerShowsItsValuesOrNotFound() throws Exception {
        ContactHost host = Robolectric.buildActivity(ContactHost.class).setup().get();
        ContactDeviceFragment fragment = new ContactDeviceFragment().setDeviceType(DeviceType.LOGGER);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        EditText number = fragment.getView().findViewById(R.id.etContactDevice);
        ListView table = fragment.getView().findViewById(R.id.lvContactDevice);

        number.setText("1002");
        fragment.getView().findViewById(R.id.bContactDevice).performClick();
        await(() -> row(table, 0).equals("2.9 V"), 30);
        assertEquals("5.3.2", row(table, 1));
        assertEquals("12.5 °C", row(table, 2));

        number.setText("4711");
        fragment.getView().findViewById(R.id.bContactDevice).performClick();
        String notFound = app.getString(R.string.not_found) + " - " + app.getString(R.string.outside_radio_window);
        await(() -> notFound.equals(host.status), 60);
        assertEquals("-", row(table, 0));
    }
}
