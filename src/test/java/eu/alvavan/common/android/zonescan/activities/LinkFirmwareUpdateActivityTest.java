/*
 * Tests the firmware path from opening a .upc file to the Commlink installing it, with
 * ShadowCommlinkDevice as the device and a CommlinkStandIn that records the image it receives.
 * setUp pairs the link and registers a Messenger whose handler collects progress events on the
 * main looper. openAndConnect routes the file through ImportDataActivity into
 * LinkFirmwareUpdateActivity and connects, after which a test presses update. await then polls
 * while idling the main looper so posted messages and UI updates land. upc writes the HEX text the
 * screen reads back, including the checksum of the image.
 */
package eu.alvavan.common.android.zonescan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import eu.alvavan.common.android.io.export.LoggerUtils;
import eu.alvavan.common.android.model.selection.FreshSelectionModel;
import eu.alvavan.common.android.zonescan.ZonescanResources.IdRes;
import eu.alvavan.common.commlink.CommandType;
import eu.alvavan.common.commlink.PercentEvent;
import eu.alvavan.common.device.Checksum;
import eu.alvavan.stubs.commlink.CommlinkStandIn;
import eu.alvavan.stubs.commlink.ShadowCommlinkDevice;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A .upc file opened with the app updates the paired Commlink's firmware: ImportDataActivity hands
 * it to the update screen, which connects the link and transfers the image.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCommlinkDevice.class)
public class LinkFirmwareUpdateActivityTest {

    private Application app;
    private CommlinkStandIn commlink;
    /** The progress the service reports (what 8), as the screen receives it. */
    private final List<PercentEvent> progress = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        FreshSelectionModel.start();
        // onCreate is rerun after FreshSelectionModel starts, so the app begins on a fresh model.
        app.onCreate();
        // Saved before pairing; the paired name CL1234567 ends in the same digits.
        LoggerUtils.saveLinkPattern(app, "1234567");
        commlink = new CommlinkStandIn(236, 4.0);
        // The Messenger receives the device's messages on the main looper, so collecting them
        // needs a looper idle.
        ShadowCommlinkDevice.pair(app, commlink, "00:11:22:33:44:55", "CL1234567")
                .addMessenger(new Messenger(new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        // Other message kinds are ignored.
                        if (msg.what == 8) {
                            progress.add((PercentEvent) msg.obj);
                        }
                    }
                }));
    }

    @After
    public void tearDown() {
        FreshSelectionModel.stop();
        // the crash handler that MSApplication installs would end the test JVM on a later error
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void commlinkImageIsTransferredWhole() throws Exception {
        int[] image = image();
        LinkFirmwareUpdateActivity screen = openAndConnect(upc("commlink.upc", 'C', image));
        // The screen reports the link's firmware and the name of the file it was given.
        assertEquals("Current firmware: 2.36\nUpdate file: commlink.upc", text(screen, IdRes.link_info_text));

        screen.findViewById(IdRes.update_link_button).performClick();
        // Done only when the image is installed and the screen says so, waiting at most 60 s.
        await(() -> commlink.getInstalledImage() != null
                && "Programming complete".equals(text(screen, IdRes.connect_link_explanation_text)), 60);

        // Compared as strings, so a failure shows both images.
        assertEquals(Arrays.toString(image), Arrays.toString(commlink.getInstalledImage()));
        // At least one event reports 100% of the transfer to the Commlink.
        assertTrue(progress.stream().anyMatch(p -> p.getDevice().getUpdateProgress() == CommandType.TRANSFER_TO_COMMLINK
                && p.getPercent() == 100));
    }

    @Test
    public void loggerImageIsRefused() throws Exception {
        // Same image, but the header carries L instead of C.
        LinkFirmwareUpdateActivity screen = openAndConnect(upc("logger.upc", 'L', image()));

        screen.findViewById(IdRes.update_link_button).performClick();
        // A single idle with no wait: a refused image must start nothing.
        shadowOf(Looper.getMainLooper()).idle();

        // an accepted image starts its transfer at once, with the erase of the Commlink's cache
        assertEquals(0, progress.size());
        // The status keeps its initial text.
        assertEquals("Programming 0%", text(screen, IdRes.firmware_update_status_text));
        assertNull(commlink.getInstalledImage());
    }

    /** Opens the file with the app, as a file manager does, and connects the Commlink on the screen it leads to. */
    private LinkFirmwareUpdateActivity openAndConnect(File upc) throws Exception {
        ImportDataActivity importer = Robolectric.buildActivity(ImportDataActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(upc))).setup().get();
        // The importer finishes as soon as it hands the file on.
        assertTrue(importer.isFinishing());
        // The intent it started carries the file to the update screen.
        Intent next = shadowOf(importer).getNextStartedActivity();
        LinkFirmwareUpdateActivity screen = Robolectric.buildActivity(LinkFirmwareUpdateActivity.class, next)
                .setup().get();
        screen.findViewById(IdRes.connect_link_button).performClick();
        // Connecting is done once the update button shows, within 30 s.
        await(() -> screen.findViewById(IdRes.update_link_button).getVisibility() == View.VISIBLE, 30);
        return screen;
    }

    /** A 40 KB Commlink image from 0x6000: a little code at the start and the vectors at its end. */
    private static int[] image() {
        // 40 * 1024 = 40960 entries of one byte each, filled with 0xFF as erased flash.
        int[] image = new int[40 * 1024];
        Arrays.fill(image, 0xFF);
        for (int i = 0; i < 32; i++) {
            // The first 32 bytes are i * 37 kept to one byte, e.g. i = 7 gives 259 & 0xFF = 3.
            image[i] = (i * 37) & 0xFF;
        }
        // The last 32 bytes are sixteen pairs 0x00, 0x60.
        for (int i = image.length - 32; i < image.length; i += 2) {
            image[i] = 0x00;
            image[i + 1] = 0x60;
        }
        return image;
    }

    /**
     * The image as a HEX file: a header with the device letter at 6 and the image's CRC at 8, then
     * "@address" and rows of hex bytes for each part that is not erased, and "q".
     */
    private File upc(String name, char device, int[] image) throws Exception {
        // The checksum covers the whole array, erased bytes included.
        StringBuilder text = new StringBuilder(String.format("IMAGE %c %04X\n", device,
                Checksum.calculateChecksum(image, image.length)));
        // 40960 / 16 = 2560 rows; all but the first two and last two are all 0xFF and skipped, so
        // four address records are written.
        for (int n = 0; n < image.length; n += 16) {
            int[] row = Arrays.copyOfRange(image, n, n + 16);
            if (Arrays.stream(row).allMatch(b -> b == 0xFF)) {
                continue;
            }
            // Every written row gets its own address line, even when it follows the previous one.
            text.append(String.format("@%04X\n", CommlinkStandIn.FLASH_START + n));
            for (int b : row) {
                text.append(String.format("%02X ", b));
            }
            text.append('\n');
        }
        text.append("q\n");
        File file = new File(app.getFilesDir(), name);
        FileUtils.writeStringToFile(file, text.toString(), "US-ASCII");
        return file;
    }

    private static String text(LinkFirmwareUpdateActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        // The condition is tested before the deadline, so a condition already true passes even
        // when the time is up.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            // Idling between polls lets main-thread messages and UI updates run while the test
            // thread waits.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
