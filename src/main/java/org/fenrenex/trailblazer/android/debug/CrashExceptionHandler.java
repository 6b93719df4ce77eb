/*
 * Hooks into the process-wide uncaught-exception path. install wraps whatever default handler is
 * current. uninstall puts that wrapped handler back, but only when this handler is still the
 * default. For each crash the handler logs it and asks SubmitReportTask to queue a crash report,
 * then always forwards to the wrapped handler. Exceptions from threads named "AdWorker…" are
 * logged and swallowed instead.
 */
package org.fenrenex.trailblazer.android.debug;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;

public class CrashExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final G4ALogger LOG = G4ALogger.getLogger(CrashExceptionHandler.class, LogLevel.INFO);

    private static final String CRASH_FILE = "crash.data";

    private static final String REPORT_PREFIX = "report.data-";

    private static final int MAX_QUEUED_REPORTS = 5;

    private static final String AUTO_FILE = "auto.data";

    private static final long MAX_REPORT_RETENTION = 1000L * 60L * 60L * 24L * 3L;

    private String realm;

    private Context activity;

    private Thread.UncaughtExceptionHandler original;

    /**
     * The current default is captured before replacement so it can be chained to. Calling install
     * twice therefore nests two handlers, each wrapping the previous one.
     */
    public static void install(String realm, Context activity) {
        Thread.setDefaultUncaughtExceptionHandler(new CrashExceptionHandler(realm, activity, Thread.getDefaultUncaughtExceptionHandler()));
    }

    /**
     * This unwraps only one level. If a different handler has since been installed on top, the
     * default is left unchanged.
     */
    public static void uninstall(Activity activity) {
        Thread.UncaughtExceptionHandler eh = Thread.getDefaultUncaughtExceptionHandler();
        if (eh instanceof CrashExceptionHandler) {
            Thread.setDefaultUncaughtExceptionHandler(((CrashExceptionHandler)eh).original);
        }
    }

    private CrashExceptionHandler(String realm, Context activity, Thread.UncaughtExceptionHandler original) {
        super();
        this.realm = realm;
        this.activity = activity;
        this.original = original;
    }


    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // These exceptions are only logged and returned from, so the chained handler is never
        // invoked for them.
        if (t.getName().startsWith("AdWorker")) {
            Log.w("TRAIL", "AdWorker thread thrown an exception.", e);
            return;
        }

        System.err.println("uncaughtException: " + e.getMessage());
        LOG.warn("Uncaught exception in thread " + t.getName(), e);
        try {
            // If queuing the report throws, the catch below still reaches the chained handler,
            // with the crash attached as a suppressed exception.
            SubmitReportTask.queueCrashReport(realm, activity, t, e);
            original.uncaughtException(t, e);
        } catch (Exception nastyException) {
            // Attach the original exception to the nasty exception, which may have a cause already
            nastyException.addSuppressed(e);
            // Propagate the nasty exception
            original.uncaughtException(t,  nastyException);
        }
    }

}
