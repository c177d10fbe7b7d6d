/*
 * Writes records with the chunk writer into a byte array and reads them back through ChunkLoader,
 * checking which listener callbacks fire, in what order and with which arguments. The listener is
 * a dynamic proxy that records every call's name and arguments in two parallel lists, so
 * arguments.get(i) belongs to calls.get(i). The first test shows how the loader folds several
 * records into one callback; the second shows that a record out of order stops loading with an
 * exception after the earlier callbacks have run.
 */
package eu.alvavan.common.chunkloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import eu.alvavan.common.chunk.Chunk;
import eu.alvavan.common.chunk.ChunkRegistry;
import eu.alvavan.common.chunk.exception.UnexpectedChunkException;
import eu.alvavan.common.chunk.io.ChunkWriter;
import eu.alvavan.common.data.chunk.records.BinaryRecord;
import eu.alvavan.common.data.chunk.records.LoggerDataRecord;
import eu.alvavan.common.data.chunk.records.LoggerInfoRecord;
import eu.alvavan.common.data.chunk.records.OperatorRecord;
import eu.alvavan.common.data.chunk.records.PeriodRecord;
import eu.alvavan.common.data.chunk.records.ProjectRecord;
import eu.alvavan.common.data.chunk.records.ServiceAreaRecord;
import eu.alvavan.common.data.chunk.records.SoundRecord;
import eu.alvavan.common.datetime.JavaDateType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// Robolectric: the app's slf4j binding, logback-android, reads the Android environment
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChunkLoaderTest {

    /**
     * One date type serves writer, loader and the test's own values, so all of them convert dates
     * the same way.
     */
    private final JavaDateType dates = new JavaDateType();
    private final List<String> calls = new ArrayList<>();
    private final List<Object[]> arguments = new ArrayList<>();

    /**
     * Every listener method except getStats is recorded and returns null; getStats returns a fresh
     * ImportStatistics on each call and is kept out of calls.
     */
    @SuppressWarnings("unchecked")
    private final ChunkListener<Date, Date> listener = (ChunkListener<Date, Date>) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] { ChunkListener.class }, (proxy, method, args) -> {
                if (method.getName().equals("getStats")) {
                    return new ImportStatistics();
                }
                calls.add(method.getName());
                arguments.add(args);
                return null;
            });

    /**
     * All chunks go through one writer into one buffer, so the stream holds them back to back in
     * the order given.
     */
    private byte[] write(Chunk<Date, Date>... chunks) throws IOException {
        ChunkWriter<Date, Date> writer = ChunkRegistry.newWriter(dates);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Chunk<Date, Date> chunk : chunks) {
            writer.write(out, chunk);
        }
        return out.toByteArray();
    }

    @Test
    public void loadsWrittenStreamIntoListenerCalls() throws Exception {
        Date start = dates.ofDateTime(2024, 5, 2, 3, 0, 0);
        OperatorRecord<Date, Date> header = new OperatorRecord<>();
        header.operatorReference = dates.ofDateTime(2024, 5, 3, 9, 15, 0);
        header.operatorName = "tester";
        ProjectRecord<Date, Date> project = new ProjectRecord<>();
        project.projectId = 1;
        project.projectName = "Harbour";
        ServiceAreaRecord<Date, Date> area = new ServiceAreaRecord<>();
        area.area = "North";
        LoggerInfoRecord<Date, Date> logger = new LoggerInfoRecord<>();
        logger.loggerNo = 1234567;
        logger.deviceTime = start;
        // These are minute offsets; the stop time of 300 minutes is checked again after the round
        // trip through toMinutes.
        logger.operateStartTime = dates.ofMinutes(120);
        logger.operateStopTime = dates.ofMinutes(300);
        logger.comment = "valve";
        PeriodRecord<Date, Date> period = new PeriodRecord<>();
        period.startTime = start;
        period.endTime = dates.ofDateTime(2024, 5, 3, 3, 0, 0);
        LoggerDataRecord<Date, Date> data = new LoggerDataRecord<>();
        data.timestamp = start;
        data.sampleCount = 60;
        SoundRecord<Date, Date> sound = new SoundRecord<>();
        sound.prepareClockSyncTime = start;
        sound.samplingRate = 0.5;
        BinaryRecord<Date, Date> block1 = new BinaryRecord<>();
        block1.measStartTime = start;
        block1.payload = new byte[] { 1, 2, 3 };
        BinaryRecord<Date, Date> block2 = new BinaryRecord<>();
        // The second block has a measurement delay but no start time, and is still read as its own
        // entry of the series.
        block2.measDelay = 1;
        block2.payload = new byte[] { 4 };

        new ChunkLoader<>(listener).load(new ByteArrayInputStream(
                write(header, project, area, logger, period, data, sound, block1, block2)), dates);

        // Nine records give six callbacks: the project goes to handleFileHeader, logger info and
        // period arrive together in handleLoggerInfo, and the sound record comes with both binary
        // blocks in handleSeries.
        assertEquals(Arrays.asList("handleStart", "handleFileHeader", "handleServiceArea", "handleLoggerInfo",
                "handleLoggerData", "handleSeries"), calls);
        assertEquals(header.operatorReference, ((OperatorRecord<?, ?>) arguments.get(0)[0]).operatorReference);
        assertEquals("Harbour", ((ProjectRecord<?, ?>) arguments.get(1)[0]).projectName);
        assertEquals("North", ((ServiceAreaRecord<?, ?>) arguments.get(2)[0]).area);
        LoggerInfoRecord<Date, Date> readLogger = (LoggerInfoRecord<Date, Date>) arguments.get(3)[0];
        assertEquals(1234567, readLogger.loggerNo);
        assertEquals(300, dates.toMinutes(readLogger.operateStopTime));
        assertEquals(period.endTime, ((PeriodRecord<?, ?>) arguments.get(3)[1]).endTime);
        // The third argument of handleLoggerInfo stays null for this stream.
        assertNull(arguments.get(3)[2]);
        assertEquals(60, ((LoggerDataRecord<?, ?>) arguments.get(4)[0]).sampleCount);
        assertEquals(0.5, ((SoundRecord<?, ?>) arguments.get(5)[0]).samplingRate, 1e-9);
        // The blocks arrive as a list in written order: the first keeps its start time, the second
        // its one-byte payload.
        List<BinaryRecord<?, ?>> blocks = (List<BinaryRecord<?, ?>>) arguments.get(5)[1];
        assertEquals(2, blocks.size());
        assertEquals(start, blocks.get(0).measStartTime);
        assertEquals(Arrays.toString(new byte[] { 4 }), Arrays.toString(blocks.get(1).payload));
    }

    @Test
    public void refusesChunkOutOfOrder() throws Exception {
        OperatorRecord<Date, Date> header = new OperatorRecord<>();
        SoundRecord<Date, Date> sound = new SoundRecord<>();
        try {
            // Both records are default-constructed; only their kinds and order matter here.
            new ChunkLoader<>(listener).load(new ByteArrayInputStream(write(header, sound)), dates);
            fail("a sound record cannot follow the header");
        } catch (UnexpectedChunkException expected) {
            // handleStart has already run for the header when the sound record is refused, so
            // callbacks fire while reading rather than after the whole stream is checked.
            assertEquals(Arrays.asList("handleStart"), calls);
        }
    }
}
