/*
 * Holds one report as a table row and as a binary stream, and builds, decodes and serializes it.
 * createReport fills every field except id and attempts, turning the info Properties into stored
 * text that getInfoProperties parses back. write and read move the same fields in the same order:
 * VERSION first, then five strings as modified UTF-8, then five byte arrays each prefixed by its
 * length. Any field added to one of them must therefore be added to the other at the same spot.
 * The @G4AUpdate command adds the attempts column for schema version 2, and attempts is the last
 * value in the stream.
 */
package org.fenrenex.trailblazer.debug;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import org.fenrenex.clock.GlobalClock;
import org.fenrenex.database.Column;
import org.fenrenex.database.G4AUpdate;
import org.fenrenex.database.Table;
import org.fenrenex.io.IOUtil;
import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;

/**
 * The table version and the stream version share VERSION, so raising it for a schema change also
 * makes read reject every stream written under the old number.
 */
@Table(version = Report.VERSION)
@G4AUpdate(version=2, commands = "ALTER TABLE `Report` ADD `attempts` INTEGER NOT NULL", type="sql")
public class Report {

    private static final G4ALogger LOG = G4ALogger.getLogger(Report.class, LogLevel.INFO);

    public static final int VERSION = 2;

    /**
     * Values for type; createReport stores whatever type it is given without checking it against
     * these.
     */
    public static final int TYPE_CRASH = 1;

    public static final int TYPE_USER = 2;

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes; readBlob turns any longer stored blob into an empty
     * array, while writeBlob writes blobs of any length.
     */
    private static final int MAX_BLOB_SIZE = 5 * 1024 * 1024;

    /**
     * Keys expected in the info Properties; createReport stores every key the given Properties
     * holds, whether it is listed here or not.
     */
    public static final String INFO_PACKAGE = "package";

    public static final String INFO_VERSION_NAME = "versionName";

    public static final String INFO_VERSION_CODE = "versionCode";

    public static final String INFO_DEVICE_MANUFACTURER = "deviceManufacturer";

    public static final String INFO_DEVICE_MODEL = "deviceModel";

    public static final String INFO_ANDROID_RELEASE = "androidRelease";

    public static final String INFO_ANDROID_SDK_VERSION = "androidSdkVersion";

    public static final String INFO_BUILD_TYPE = "buildType";

    public static final String INFO_BUILD_FLAVOR = "buildFlavor";

    public static final String INFO_DEBUG_MODE = "debug";

    public static final String INFO_PREF_UNIT_SYSTEM = "unitSystem";

    public static final String INFO_PREF_TRACKING_SPEED = "trackingSpeed";

    public static final String INFO_PREF_START_TRACKING_ON_APP_LAUNCH = "startTrackingOnAppLaunch";

    public static final String INFO_PREF_SHOW_LOCATION_QUALITY = "showLocationQuality";

    public static final String INFO_PREF_MIN_GPS_ACCURACY = "minGpsAccuracy";

    public static final String INFO_PREF_SCREEN_ON = "screenOn";

    public static final String INFO_PREF_POI_SOUND_ENABLED = "poiSoundEnabled";

    public static final String INFO_PREF_POI_VIBRO_ENABLED = "poiVibroEnabled";

    public static final String INFO_PREF_AUTO_BACKUP_ENABLED = "autoBackupEnabled";

    public static final String INFO_PREF_SHOW_GRID = "showGrid";

    public static final String INFO_PREF_SHOW_MEDALS = "showMedals";

    /**
     * Stays null when createReport builds a report; write encodes null as -1, and read leaves the
     * field unchanged when it reads -1.
     */
    private Integer id;

    private long createdAt;

    /**
     * Starts equal to createdAt in createReport; setReceivedAt can change it afterwards.
     */
    private long receivedAt;

    private int type;

    private String submitter;

    private String email;

    private String summary;

    @Column(longtext = true)
    private String details;

    /**
     * Text written by Properties.store, a date comment line followed by one key=value line per
     * entry, and parsed back by getInfoProperties.
     */
    @Column(longtext = true)
    private String info;

    private byte[] state;

    /**
     * Not set by createReport, so a new report starts at 0; it is the last int in the stream form.
     */
    private int attempts;

    private byte[] appLog;

    private byte[] serviceLog;

    private byte[] gpsTrace;

    private byte[] screenshot;

    /**
     * Stores the arrays by reference. info must not be null, and write later needs every string
     * and byte array given here to be non-null.
     */
    public static Report createReport(int type, String submitter, String email, String summary, String details,
                                      Properties info, byte[] state, byte[] appLog, byte[] serviceLog, byte[] gpsTrace, byte[] imageBlob) {
        Report report = new Report();
        // Both timestamps take the same clock reading, so a new report has createdAt equal to
        // receivedAt.
        report.createdAt = report.receivedAt = GlobalClock.getNow();
        report.type = type;
        report.submitter = submitter;
        report.email = email;
        report.summary = summary;
        report.details = details;
        StringWriter writer = new StringWriter();
        try {
            // store declares IOException even for a StringWriter target; it is rethrown unchecked
            // so callers of createReport need no handler.
            info.store(writer, null);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        writer.flush();
        report.info = writer.toString();
        report.state = state;
        report.appLog = appLog;
        report.serviceLog = serviceLog;
        report.gpsTrace = gpsTrace;
        report.screenshot = imageBlob;
        return report;
    }

    public Report() {
    }

    public Integer getId() {
        return id;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getReceivedAt() {
        return receivedAt;
    }

    public void setReceivedAt(long receivedAt) {
        this.receivedAt = receivedAt;
    }

    public int getType() {
        return type;
    }

    public String getSubmitter() {
        return submitter;
    }

    public String getEmail() {
        return email;
    }

    public String getSummary() {
        return summary;
    }

    public String getDetails() {
        return details;
    }

    public String getInfo() {
        return info;
    }

    /**
     * Parses info into a new Properties on every call, so changes to the result never reach the
     * report. load skips the comment line that store wrote, and a null info ends in a
     * NullPointerException from StringReader.
     */
    public Properties getInfoProperties() {
        try {
            Properties result = new Properties();
            result.load(new StringReader(info));
            return result;
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public byte[] getState() {
        return state;
    }

    public byte[] getAppLog() {
        return appLog;
    }

    public byte[] getServiceLog() {
        return serviceLog;
    }

    /**
     * Expects gzip-compressed bytes, decompresses them and reads the whole text through IOUtil;
     * input that is not gzip data makes GZIPInputStream throw an IOException, which surfaces as a
     * RuntimeException.
     */
    public static String getLogText(byte[] log) {
        try {
            InputStream input = new GZIPInputStream(new ByteArrayInputStream(log));
            String result = IOUtil.readFullyToString(input);
            input.close();
            return result;
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public byte[] getGpsTrace() {
        return gpsTrace;
    }

    public byte[] getScreenshot() {
        return screenshot;
    }

    public void verify() {
    }

    /**
     * writeUTF throws UTFDataFormatException for a string whose encoded form exceeds 65535 bytes,
     * and that limit applies to the longtext fields details and info as well. A null string or
     * blob throws NullPointerException.
     */
    public void write(DataOutputStream output) throws IOException {
        output.writeInt(VERSION);
        output.writeInt(id == null ? -1 : id);
        output.writeLong(createdAt);
        output.writeLong(receivedAt);
        output.writeInt(type);
        output.writeUTF(submitter);
        output.writeUTF(email);
        output.writeUTF(summary);
        output.writeUTF(details);
        output.writeUTF(info);
        writeBlob(output, state);
        writeBlob(output, appLog);
        writeBlob(output, serviceLog);
        writeBlob(output, gpsTrace);
        writeBlob(output, screenshot);

        output.writeInt(attempts);
    }

    public void read(DataInputStream input) throws IOException {
        int version = input.readInt();
        // Only the current VERSION is accepted, so a version 1 stream, which has no trailing
        // attempts value, fails here instead of being misread.
        if (version != VERSION) throw new IOException("version mismatch: expected " + VERSION + ", but found " + version);
        int storedId = input.readInt();
        if (storedId != -1) id = storedId;
        createdAt = input.readLong();
        receivedAt = input.readLong();
        type = input.readInt();
        submitter = input.readUTF();
        email = input.readUTF();
        summary = input.readUTF();
        details = input.readUTF();
        info = input.readUTF();
        state = readBlob(input);
        appLog = readBlob(input);
        serviceLog = readBlob(input);
        gpsTrace = readBlob(input);
        screenshot = readBlob(input);
        attempts = input.readInt();
    }

    /**
     * Writes a four-byte big-endian length and then the bytes, so a 3-byte array becomes 00 00 00
     * 03 followed by its 3 bytes. A 6 MiB blob is written in full, but readBlob returns it as an
     * empty array.
     */
    private void writeBlob(DataOutputStream output, byte[] blob) throws IOException {
        output.writeInt(blob.length);
        output.write(blob);
    }

    private byte[] readBlob(DataInputStream input) throws IOException {
        int length = input.readInt();
        // A negative length or one above MAX_BLOB_SIZE yields an empty array instead of an
        // allocation; an oversized blob is skipped, so the fields after it read right.
        if (length < 0 || length > MAX_BLOB_SIZE) {
            // Only a positive length has bytes to skip; a negative length skips nothing.
            if (length > 0) {
                input.skipBytes(length);
            }
            return new byte[0];
        }
        byte[] result = new byte[length];
        // readFully throws EOFException if the stream ends before length bytes arrive.
        input.readFully(result);
        return result;
    }

    public int getAttempts() {
        return attempts;
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    /**
     * Shows each byte array as its length, or - when null, never its contents.
     */
    @Override
    public String toString() {
        return "Report[" +
                "id=" + id +
                ", createdAt=" + createdAt +
                ", receivedAt=" + receivedAt +
                ", type=" + type +
                ", submitter='" + submitter + '\'' +
                ", email='" + email + '\'' +
                ", summary='" + summary + '\'' +
                ", details='" + details + '\'' +
                ", info='" + info + '\'' +
                ", state=" + (state == null ? "-" : state.length) +
                ", appLog=" + (appLog == null ? "-" : appLog.length) +
                ", serviceLog=" + (serviceLog == null ? "-" : serviceLog.length) +
                ", gpsTrace=" + (gpsTrace == null ? "-" : gpsTrace.length) +
                ", screenshot=" + (screenshot == null ? "-" : screenshot.length) +
                ", attempts=" + attempts +
                ']';
    }
}
