/*
 * Sends a report in its Report.write binary form as an HTTPS POST and returns the integer id that
 * the server puts on the first line of its response body. A non-200 status or an IOException
 * yields -1, with the reason kept for getError.
 */
package org.fenrenex.trailblazer.debug;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;

public class ReportSubmitter {

    private static final G4ALogger LOG = G4ALogger.getLogger(ReportSubmitter.class, LogLevel.INFO);

    /**
     * Built once when the class loads from the trailblazer.reports system property, or the default
     * base, with /report appended. It must be an https URL, since submitReport casts the
     * connection to HttpsURLConnection.
     */
    private static final String REPORT_URL = System.getProperty("trailblazer.reports", "https://reports.example") + "/report";

    private static final String USER_AGENT = "Mozilla/5.0 - Trailblazer";

    private static final String CONTENT_TYPE = "application/octet-stream";

    /**
     * Last failure reason; a later success does not clear it.
     */
    private String error;

    public int submitReport(Report report) {
        try {
            URL obj = new URL(REPORT_URL);
            HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();

            con.setRequestMethod("POST");

            // add request headers
            con.setRequestProperty("User-Agent", USER_AGENT);
            con.setRequestProperty("Content-Type", CONTENT_TYPE);
            con.setDoOutput(true);

            DataOutputStream output = new DataOutputStream(con.getOutputStream());
            report.write(output);
            output.flush();
            output.close();

            int responseCode = con.getResponseCode();
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String text = in.readLine();
                // A trimmed first line that is not an integer throws NumberFormatException out of
                // this method instead of returning -1.
                int result = Integer.parseInt(text.trim());
                LOG.info("report submitted successfully, report id = %d", result);
                return result;
            } else {
                error = con.getResponseMessage();
                LOG.warn("request failed: code=%d, message=%s", responseCode, con.getResponseMessage());
            }
        } catch (IOException ex) {
            error = ex.getMessage();
        }
        return -1;
    }

    public String getError() {
        return error;
    }
}
