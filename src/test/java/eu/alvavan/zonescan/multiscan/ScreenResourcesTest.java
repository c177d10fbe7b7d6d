/*
 * Loads the app's screen resources inside a Robolectric activity to show that Android accepts
 * them. Both drawer menu files are inflated into one menu, and the option menu files into another,
 * and every item id the activities handle must be found. Every layout file in the source tree is
 * inflated, and the vector map render theme asset is parsed.
 */
package eu.alvavan.zonescan.multiscan;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.rendertheme.rule.RenderTheme;
import org.mapsforge.map.rendertheme.rule.RenderThemeHandler;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import eu.alvavan.common.android.zonescan.ZonescanResources;

import java.io.File;

/** The layouts, menus and render theme that the screens load exist in a form Android accepts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScreenResourcesTest {

    /**
     * JUnit creates a new instance for each test, so every test gets its own created, started and
     * resumed activity.
     */
    private final AppCompatActivity activity =
            Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    @Test
    public void drawerAndOptionsMenusHoldEveryItemTheActivitiesHandle() {
        MenuInflater inflater = activity.getMenuInflater();
        // The PopupMenu serves only as a source of an empty Menu. Inflating both drawer files into
        // it lets an item come from either file.
        Menu drawer = new PopupMenu(activity, new FrameLayout(activity)).getMenu();
        inflater.inflate(R.menu.nav_drawer_menu, drawer);
        inflater.inflate(R.menu.zs_nav_drawer_menu, drawer);
        for (int id : new int[] {R.id.map, R.id.measurements, R.id.read_measurements, R.id.correlate,
                R.id.logger_sleep_mode, R.id.projects, R.id.areas, R.id.loggersets,
                R.id.contactlogger, R.id.settings, R.id.help}) {
            // The failure message is the id's entry name, so a failed assertion names the missing
            // item.
            assertNotNull(activity.getResources().getResourceEntryName(id), drawer.findItem(id));
        }

        Menu options = new PopupMenu(activity, new FrameLayout(activity)).getMenu();
        inflater.inflate(ZonescanResources.MenuRes.map_menu, options);
        inflater.inflate(ZonescanResources.MenuRes.recalculate_menu, options);
        inflater.inflate(ZonescanResources.MenuRes.upload_menu, options);
        inflater.inflate(ZonescanResources.MenuRes.im_export_menu, options);
        for (int id : new int[] {R.id.map_menu, R.id.recalculate_menu, R.id.upload_menu,
                R.id.im_export, R.id.recalculate_measurements, R.id.recalculate_meas_periods,
                R.id.emailScreenshot, R.id.download_sample, R.id.download_map, R.id.map_selection,
                R.id.emailDeployments, R.id.share_measurements, R.id.share_devicesets,
                R.id.emailMeasurementsCSV, R.id.show_device_numbers_map}) {
            assertNotNull(activity.getResources().getResourceEntryName(id), options.findItem(id));
        }
    }

    @Test
    public void everyLayoutInflates() {
        // The path is relative to the working directory, so the test must run from the module
        // directory. The non-empty check makes a wrong directory fail instead of passing with
        // nothing tested.
        String[] names = new File("src/main/res/layout").list();
        assertTrue(names != null && names.length > 0);
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (String name : names) {
            // The file name without ".xml" is the resource name. An unknown name yields id 0, and
            // inflating 0 throws.
            int id = activity.getResources().getIdentifier(
                    name.replace(".xml", ""), "layout", activity.getPackageName());
            // Passing the parent without attaching resolves the root's layout parameters without
            // adding the view to anything.
            assertNotNull(name, inflater.inflate(id, new FrameLayout(activity), false));
        }
    }

    @Test
    public void renderThemeOfTheVectorMapsParses() throws Exception {
        // The theme handler reads AndroidGraphicFactory.INSTANCE, so the factory must exist first.
        AndroidGraphicFactory.createInstance(activity.getApplication());
        RenderTheme theme = RenderThemeHandler.getRenderTheme(AndroidGraphicFactory.INSTANCE,
                new DisplayModel(),
                new AssetsRenderTheme(activity, "", "renderthemes/rendertheme-v4-new.xml"));
        // At least one level means the theme's rules were actually read.
        assertTrue(theme.getLevels() > 0);
    }
}
