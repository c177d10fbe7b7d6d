/*
 * Drives the app from its launcher under Robolectric to check the offline maps. Each test resets
 * the selection model and the application, serves three maps from a local MapServerStandIn, and
 * writes its index URL into the default preferences before starting MSNavigationActivity.
 * Downloads are finished by completeDownload, which does the system download manager's job and
 * broadcasts the end. Choosing, deleting and downloading are checked through the project property
 * under mapSelectionKey and through the restart the activity requests. What is drawn is read from
 * the layers of the MapView that mapView finds, and work that is posted or runs on other threads
 * is waited for by idling the main looper or polling with await.
 */
package eu.alvavan.common.android.maps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.core.model.Tile;
import org.mapsforge.map.layer.download.tilesource.TileSource;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.reader.MapFile;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import eu.alvavan.common.android.map.util.MapElement;
import eu.alvavan.common.android.map.util.MapStorage;
import eu.alvavan.common.android.mapoverlay.TextLayer;
import eu.alvavan.common.android.model.selection.FreshSelectionModel;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.settings.MapPreferenceKeys;
import eu.alvavan.common.android.ui.R;
import eu.alvavan.common.android.ui.dialogs.MapChooserDialog;
import eu.alvavan.common.android.ui.gps.MapFragment;
import eu.alvavan.common.android.zonescan.ZonescanResources;
import eu.alvavan.common.data.access.DataFactory;
import eu.alvavan.common.geo.GeoCoord;
import eu.alvavan.stubs.mapserver.MapServerStandIn;
import eu.alvavan.zonescan.multiscan.Launcher;
import eu.alvavan.zonescan.multiscan.MSNavigationActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Offline maps of the app (launcher activity, its start prompt and options menu): download from
 * the map server stand-in, choose, delete; logger numbers on the map.
 */
@RunWith(RobolectricTestRunner.class)
public class MapsTest {

    /**
     * Created anew in setUp and stopped in tearDown, so every test reads the same three maps and
     * index from a fresh server.
     */
    private MapServerStandIn server;
    /**
     * Fetched only after the application's onCreate, so it is the instance the app set up; the
     * tests read the selected map from its project property.
     */
    private SelectionModel model;

    @Before
    public void setUp() throws Exception {
        // MSApplication starts on a database of its own, selecting its default project and area
        FreshSelectionModel.start();
        // This has to follow FreshSelectionModel.start, so that the application's start-up selects
        // its default project and area in the fresh model.
        RuntimeEnvironment.getApplication().onCreate();
        model = SelectionModel.getInstance();
        // The first coordinate of each map becomes its bounding box's minimum latitude, which is
        // how chosenMapIsShownAfterTheRestart recognises Harbour by 53.53. The trailing strings
        // are folder paths: Testtown sits in Europe, then Germany; Harbour sits directly in
        // Europe; Island has no folder.
        server = new MapServerStandIn()
                .addMap("Testtown", 52.50, 13.37, 52.53, 13.42, "Europe", "Germany")
                .addMap("Harbour", 53.53, 9.96, 53.55, 9.99, "Europe")
                .addMap("Island", 54.40, 7.87, 54.41, 7.90);
        // the index and the online map's tiles from this machine
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("map.index.url", server.getIndexUrl())
                .putString("online.map.tile.host", "localhost").commit();
    }

    @After
    public void tearDown() {
        // Stops the server before the model is reset, in the reverse order of setUp.
        server.stop();
        FreshSelectionModel.stop();
        // the crash handler that MSApplication installs would end the test JVM on a later error
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void indexShowsMapsInTheirFoldersAndTheChosenMapIsDownloadedAndSelected() throws Exception {
        // No map file has been stored yet, so the app's start offers the download instead of a
        // map.
        MSNavigationActivity host = start();
        // no map is stored: the start offers the download
        View offer = ShadowDialog.getLatestDialog().findViewById(R.id.tour_btn_main);
        assertEquals("Download maps", ((TextView) offer).getText().toString());
        // Clicking only posts the work, so the main looper is idled before the list is looked up.
        offer.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView list = host.findViewById(R.id.lvExpandableMapfiles);
        // The adapter appears only once the index has been fetched, so the test polls for it
        // instead of reading it at once.
        await(() -> list.getExpandableListAdapter() != null);

        ExpandableListAdapter top = list.getExpandableListAdapter();
        // At the top level the Europe folder comes first, then Island, which has no folder and so
        // gets a row of its own.
        assertEquals(List.of("Europe", "Island"), List.of(label(top.getGroupView(0, false, null, list)),
                label(top.getGroupView(1, false, null, list))));
        // The first child of the Europe group is itself an ExpandableListView holding the Germany
        // subfolder, and the second child is the Harbour map row.
        ExpandableListView germany = (ExpandableListView) top.getChildView(0, 0, false, null, list);
        assertEquals("Harbour", label(top.getChildView(0, 1, true, null, list)));
        assertEquals("Germany", label(germany.getExpandableListAdapter().getGroupView(0, true, null, germany)));
        assertEquals("Testtown", label(germany.getExpandableListAdapter().getChildView(0, 0, true, null, germany)));

        // Once the group is expanded, flat position 0 is the Germany header and position 1 is its
        // first child, Testtown.
        germany.expandGroup(0);
        germany.performItemClick(null, 1, 0);
        View confirm = ShadowDialog.getLatestDialog().findViewById(R.id.tour_btn_secondary);
        assertEquals("Download", ((TextView) confirm).getText().toString());
        confirm.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // This is the first request of the test, so its download id is 0.
        completeDownload(host, 0, DownloadManager.STATUS_SUCCESSFUL);
        File map = new File(MapStorage.getVectorMapDirectory(), "Testtown.map");
        assertTrue(map.exists());
        // The file size written in the map file's header matches the file's length, which shows
        // the whole file was copied.
        assertEquals(map.length(), new MapFile(map).getMapFileInfo().fileSize);
        // A finished download also makes the new map the selected one.
        assertEquals("Testtown.map", model.getProjectProperty(MapPreferenceKeys.mapSelectionKey));
        assertEquals("Download Finished",
                ((TextView) host.findViewById(R.id.tvDownloadingMapHeadline)).getText().toString());
        host.findViewById(R.id.bDownloadFinished).performClick();
        assertRestarted(host);
    }

    @Test
    public void unreachableIndexShowsDownloadFailed() throws Exception {
        // Points the index at port 1 on the loopback address, which the fetch cannot reach.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("map.index.url", "http://127.0.0.1:1/mapsFrgVectMaps/mapfile.xml").commit();
        MSNavigationActivity host = start();
        shadowOf(host).clickMenuItem(ZonescanResources.IdRes.download_map);
        // The index is fetched away from the test thread, so the failure toast is awaited.
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Download Failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chosenMapIsShownAfterTheRestart() throws Exception {
        // Maps are written straight into the map directory here, without any download.
        store("Testtown");
        store("Harbour");
        MSNavigationActivity host = start();
        MapChooserDialog chooser = chooser(host);
        ListView maps = chooser.findViewById(R.id.mapList);
        // Online always heads the list. Harbour comes before Testtown even though Testtown was
        // stored first.
        assertEquals(List.of("Online", "Harbour", "Testtown"), names(maps));

        // Position 1 is Harbour, the first stored map after Online.
        maps.performItemClick(null, 1, 1);
        chooser.findViewById(R.id.btMapSelect).performClick();
        assertRestarted(host);
        assertEquals("Harbour.map", model.getProjectProperty(MapPreferenceKeys.mapSelectionKey));
        // After the restart a new activity is started; its first layer renders the chosen map, and
        // Harbour is recognised by the minimum latitude given in setUp.
        host = start();
        Layer tiles = mapView(host).getLayerManager().getLayers().get(0);
        assertEquals(53.53, ((MapFile) ((TileRendererLayer) tiles).getMapDataStore()).boundingBox().minLatitude, 1e-6);

        // the online map, once chosen after its warning, stays at the next start
        chooser = chooser(host);
        ((ListView) chooser.findViewById(R.id.mapList)).performItemClick(null, 0, 0);
        // Selecting the online map first shows a warning dialog, and the map is used only after
        // its confirmation.
        chooser.findViewById(R.id.btMapSelect).performClick();
        View useOnline = ShadowDialog.getLatestDialog().findViewById(R.id.tour_btn_main);
        assertEquals("Use online map", ((TextView) useOnline).getText().toString());
        useOnline.performClick();
        assertRestarted(host);
        host = start();
        // After the restart the first layer is the online tile layer; its tileSource field is
        // private, so it is read through reflection.
        Layer online = mapView(host).getLayerManager().getLayers().get(0);
        // its tiles come from the host of the setting
        URL tile = ((TileSource) ReflectionHelpers.getField(online, "tileSource")).getTileUrl(new Tile(1, 2, (byte) 3, 256));
        // A tile at x 1, y 2, zoom 3 gives the path tiles/3/1/2: zoom first, then x, then y, on
        // the host set in setUp.
        assertTrue(tile.toString(), tile.toString().startsWith("https://localhost/styles/v1/mapbox/streets-v11/tiles/3/1/2@2x"));
    }

    @Test
    public void deletingRemovesTheMapFileButNotTheOnlineMap() throws Exception {
        // Island is the only stored map, so it appears at position 1, just after Online.
        File map = store("Island");
        MSNavigationActivity host = start();
        MapChooserDialog chooser = chooser(host);
        ListView maps = chooser.findViewById(R.id.mapList);

        maps.performItemClick(null, 1, 1);
        chooser.findViewById(R.id.btMapDelete).performClick();
        // Deleting removes the file itself, takes the map out of the list and moves the selection
        // back to Online.
        assertFalse(map.exists());
        assertEquals(List.of("Online"), names(maps));
        assertEquals("Online", model.getProjectProperty(MapPreferenceKeys.mapSelectionKey));

        // With only Online left, a second delete targets the online map, which is refused with a
        // toast.
        chooser.findViewById(R.id.btMapDelete).performClick();
        assertEquals("Cannot Delete Online Map", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loggerNumbersAreShownAndHiddenOnTheMap() throws Exception {
        DataFactory<Date, Date, Date> data = model.getDataRepository();
        Date deployed = new Date(1600000000000L);
        // serialNo % 2 / 1000.0 uses integer modulo first, so 31001 is placed at latitude 52.511
        // and 31002 at 52.51.
        for (int serialNo : new int[] {31001, 31002}) {
            int loggerId = data.getConfigAccess().getOrCreate(serialNo).getId();
            data.getLoggerAccess().createDeployment(loggerId, model.getAreaId(),
                    new GeoCoord(52.51 + serialNo % 2 / 1000.0, 13.39), deployed);
        }
        // Sets the model's date to the deployment date the loggers were just given.
        model.setDate(deployed);
        MSNavigationActivity host = start();

        // the app shows each number once from its start (mapsforge zooms to fit on a thread of its
        // own): the option hides them, then shows them again
        await(() -> !mapView(host).getModel().mapViewPosition.animationInProgress());
        // The numbers come back sorted by texts, so the order in which the layers were drawn does
        // not matter.
        assertEquals(List.of("31001", "31002"), texts(host));
        shadowOf(host).clickMenuItem(ZonescanResources.IdRes.show_device_numbers_map);
        assertEquals(List.of(), texts(host));
        // The option stores its state under showLoggerNumbers, and after hiding the numbers that
        // setting is false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(host).getBoolean("showLoggerNumbers", true));
        shadowOf(host).clickMenuItem(ZonescanResources.IdRes.show_device_numbers_map);
        assertEquals(List.of("31001", "31002"), texts(host));
    }

    @Test
    public void failedDownloadIsRepeatedAndReplacesTheStoredMap() throws Exception {
        File map = store("Testtown");
        // Overwrites the stored file with three bytes, so a later match with the server's bytes
        // can come only from a new download.
        Files.write(map.toPath(), new byte[] {1, 2, 3});
        MSNavigationActivity host = start();
        shadowOf(host).clickMenuItem(ZonescanResources.IdRes.download_map);
        shadowOf(Looper.getMainLooper()).idle();
        // Requests Testtown directly on the activity, instead of through the list the menu opened.
        host.onDownloadRequested(new MapItem("Testtown", ".map", server.getMapUrl("Testtown"), false, 0, null));
        shadowOf(Looper.getMainLooper()).idle();

        // A failed status copies nothing; only the status and the broadcast are delivered.
        completeDownload(host, 0, DownloadManager.STATUS_FAILED);
        assertEquals("Download Failed",
                ((TextView) host.findViewById(R.id.tvDownloadingMapHeadline)).getText().toString());
        host.findViewById(R.id.bRepeatDownload).performClick();
        // Repeating the download queues a second request with id 1. Its target already exists, so
        // completeDownload writes Testtown-1.map, and the app is expected to end with a single
        // Testtown.map holding the server's bytes.
        completeDownload(host, 1, DownloadManager.STATUS_SUCCESSFUL);
        assertArrayEquals(server.getMap("Testtown"), Files.readAllBytes(map.toPath()));
        assertEquals(List.of("Testtown.map"), List.of(map.getParentFile().list()));
        assertEquals("Testtown.map", model.getProjectProperty(MapPreferenceKeys.mapSelectionKey));
    }

    /**
     * Plays the system's download manager, which Robolectric's shadow does not run: the queued
     * request is fetched from its URL into its destination (under a numbered name when that file
     * exists, as the download manager never overwrites), given the status, and its end broadcast.
     */
    private static void completeDownload(Context context, long id, int status) throws Exception {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        // Request ids count from 0, so the request being finished must be the latest one queued.
        assertEquals(id + 1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(id);
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            File target = new File(shadowOf(request).getDestination().getPath());
            if (target.exists()) {
                // Testtown.map becomes Testtown-1.map in the same directory, and the request is
                // updated so it records where the file was actually written.
                target = new File(target.getParent(), target.getName().replace(".map", "-1.map"));
                request.setDestinationUri(Uri.fromFile(target));
            }
            // Fetches the file from the request's URL, which is the local server.
            try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
                Files.copy(in, target.toPath());
            }
        }
        shadowOf(request).setStatus(status);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Idling the main looper delivers the broadcast to the app's receiver before the caller
        // checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app from its launcher. */
    private static MSNavigationActivity start() throws Exception {
        // Waits for the launcher's start-up to produce the activity.
        return Launcher.startSetUp().get();
    }

    /** Options "map_selection": the map chooser. */
    private static MapChooserDialog chooser(MSNavigationActivity host) {
        shadowOf(host).clickMenuItem(ZonescanResources.IdRes.map_selection);
        // The chooser is the dialog the menu item has just shown.
        return (MapChooserDialog) ShadowDialog.getLatestDialog();
    }

    private File store(String name) throws Exception {
        File map = new File(MapStorage.getVectorMapDirectory(), name + ".map");
        // Writes the server's bytes for the map, as a finished download would.
        Files.write(map.toPath(), server.getMap(name));
        return map;
    }

    private static void assertRestarted(MSNavigationActivity host) {
        Intent restart = shadowOf(host).getNextStartedActivity();
        // A restart means a new start of MSNavigationActivity while the current instance is
        // finishing.
        assertEquals("eu.alvavan.zonescan.multiscan.MSNavigationActivity", restart.getComponent().getClassName());
        assertTrue(host.isFinishing());
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times, 20 ms apart, which is about ten seconds, idling the main looper
        // each round so posted results are handled. The final assert fails the test if the
        // condition never became true.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String label(View row) {
        return ((TextView) row.findViewById(R.id.tvDownloadFileLabel)).getText().toString();
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each entry's toString is the name shown in the list.
            names.add(list.getAdapter().getItem(i).toString());
        }
        return names;
    }

    private static List<String> texts(MSNavigationActivity host) {
        List<String> texts = new ArrayList<>();
        for (Layer layer : mapView(host).getLayerManager().getLayers()) {
            // Only TextLayers of type TEXT count as logger numbers; the sort makes the result
            // independent of layer order.
            if (layer instanceof TextLayer && ((TextLayer) layer).getType() == MapElement.TEXT) {
                texts.add(((TextLayer) layer).getText());
            }
        }
        texts.sort(null);
        return texts;
    }

    /** The map view of the map fragment shown. */
    private static MapView mapView(MSNavigationActivity host) {
        // Returns null when no MapFragment is among the activity's fragments.
        for (Fragment fragment : host.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MapFragment) {
                return (MapView) ((ViewGroup) fragment.getView().findViewById(R.id.mapview_container)).getChildAt(0);
            }
        }
        return null;
    }
}
