/*
 * Runs an embedded POP3 server on the loopback address with one user's mailbox, delivers test
 * mails carrying a single attachment into it, and builds the sample project export those mails
 * carry. Call exportSample before the constructor. It deletes the database and clears every
 * preference, so it would also wipe the host setting that the constructor writes. The constructor
 * starts the server, creates the user and writes that setting. deliver returns the mailbox, so
 * deliveries can be chained, and stop ends the server.
 */
package eu.alvavan.zonescan.multiscan;

import android.app.Application;
import android.preference.PreferenceManager;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.apache.commons.io.FileUtils;

import eu.alvavan.common.android.io.export.DataExporter;
import eu.alvavan.common.android.model.calc.AppSettings;
import eu.alvavan.common.android.model.db.Measurement;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.data.access.DataFactory;
import eu.alvavan.common.data.entity.OperatingType;
import eu.alvavan.common.data.repository.StreamAccess;
import eu.alvavan.common.datetime.DateUtils;
import eu.alvavan.common.geo.GeoCoord;
import eu.alvavan.common.project.Project2;
import eu.alvavan.common.sensor.logger.LoggerDeployment2;

import java.io.File;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * The sample mail server of the start command and the tests: GreenMail, an embedded POP3 server,
 * on this machine (port 110, as the app connects without security) with the mailbox that
 * MainActionHelper reads for "download_sample". The setting {@code sample.mail.host} points the
 * app at it. The sample is the project "Sampletown" as the app's own exporter writes it, made on
 * a database that is then thrown away, as on another device.
 */
public final class SampleMailbox {

    static final String SAMPLE_PROJECT = "Sampletown";
    static final int[] SERIALS = {1500201, 1500202};
    /**
     * Milliseconds in a day, used to place the measurement and the deployment dates relative to
     * today.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private final GreenMail server = new GreenMail(new ServerSetup(110, "127.0.0.1", ServerSetup.PROTOCOL_POP3));
    private final GreenMailUser user;

    /** Starts the server with the app's mailbox, empty, and points the app at it (after {@link #exportSample}). */
    public SampleMailbox(Application app) {
        server.start();
        // The login and the address are the same string, and deliver addresses every mail to this
        // user's email.
        user = server.setUser("demo@demo.example", "demo@demo.example", "<password>");
        // commit writes synchronously, so the setting is already stored when the app next reads
        // its preferences.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("sample.mail.host", "127.0.0.1").commit();
    }

    /** A mail of that subject from the sample provider, with the one attachment. */
    public SampleMailbox deliver(String subject, String fileName, File content) throws Exception {
        return deliver(subject, null, fileName, content);
    }

    /** A mail of that subject from the sample provider, with the body text (if any) before the one attachment. */
    public SampleMailbox deliver(String subject, String text, String fileName, File content) throws Exception {
        MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()));
        mail.setFrom("samples@demo.example");
        mail.setRecipients(Message.RecipientType.TO, user.getEmail());
        mail.setSubject(subject);
        MimeBodyPart attachment = new MimeBodyPart();
        // The whole file is read into memory, and its type is always the generic octet-stream,
        // whatever the file name says.
        attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(FileUtils.readFileToByteArray(content), "application/octet-stream")));
        attachment.setFileName(fileName);
        MimeMultipart parts = new MimeMultipart();
        // The optional text part is added first, so the attachment is always the last part. With
        // null text the multipart holds only the attachment.
        if (text != null) {
            MimeBodyPart body = new MimeBodyPart();
            body.setText(text);
            parts.addBodyPart(body);
        }
        parts.addBodyPart(attachment);
        mail.setContent(parts);
        // saveChanges fills in the derived headers before the message is handed to the mailbox.
        mail.saveChanges();
        user.deliver(mail);
        return this;
    }

    public void stop() {
        server.stop();
    }

    /**
     * Writes the sample project (area "Centre", two loggers with a measurement each) with the
     * app's exporter, then starts the app again on a new database and settings.
     *
     * @return the .zbz file, outside the cache that the import empties
     */
    public static File exportSample(Application app) throws Exception {
        // Midnight today minus three days plus 7,200,000 ms (two hours). For example, a run on the
        // 10th gives 02:00 on the 7th.
        Date measured = new Date(DateUtils.startOfDay(new Date()).getTime() - 3 * DAY + 7200000L);
        DataFactory<Date, Date, Date> data = SelectionModel.getInstance().getDataRepository();
        StreamAccess<Date, Date, Date> streams = data.getStreamAccess();
        Project2<Date> project = data.getRecordRepository().create(SAMPLE_PROJECT, OperatingType.LIFT_AND_SHIFT);
        int areaId = data.getRecordRepository().createEntry(project.getId(), "Centre").getId();
        // Each serial gets its logger record and a deployment in "Centre" two days before the
        // measurement. The latitude is 48.2 plus the last digit divided by 100, so 1500201 is at
        // 48.21 and 1500202 at 48.22.
        for (int serial : SERIALS) {
            int loggerId = data.getConfigAccess().getOrCreate(serial).getId();
            data.getLoggerAccess().createDeployment(loggerId, areaId,
                    new GeoCoord(48.2 + serial % 10 / 100.0, 16.37), new Date(measured.getTime() - 2 * DAY));
        }
        // The deployments are read back from the repository, so each one gets exactly one
        // measurement.
        for (LoggerDeployment2<Date, ?> deployment : data.getLoggerAccess().findDeploymentsForProject(project.getId())) {
            Measurement m = (Measurement) streams.createMeasurement(project);
            m.setDeployment(deployment);
            m.setMeasStartTime(measured);
            // Each measurement runs for one minute from its start.
            m.setMeasStopTime(new Date(measured.getTime() + 60000L));
            m.setReadTime(measured);
            m.setSamplingTime(1);
            // The leak value is the serial's last digit, so 1 for the first logger and 2 for the
            // second.
            m.setLeakValue(deployment.getDevice().getSerialNo() % 10);
            // The measurement is stored together with its six-byte payload.
            streams.saveMeasurement(m, new byte[]{10, 0, 40, 0, 20, 0});
        }
        // The export covers the project and area for the day of the measurement.
        File zbz = new DataExporter(app).setProjectId(project.getId()).setAreaId(areaId)
                .export(DateUtils.startOfDay(measured));
        // The export is copied into the files directory because, as the return note says, the
        // import empties the cache where the exporter writes.
        File sample = new File(app.getFilesDir(), zbz.getName());
        FileUtils.copyFile(zbz, sample);

        // The database is closed before its file is deleted. Preferences are then cleared and the
        // app restarted, so the sample arrives as if from another device.
        SelectionModel.getDatabaseManager().getDb().close();
        app.deleteDatabase(AppSettings.getDatabaseFileName(app));
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        MSApplicationTest.start(app);
        return sample;
    }
}
