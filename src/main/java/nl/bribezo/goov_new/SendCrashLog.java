/*
 * Reports an uncaught exception once per instance. writeBody formats the stack trace, the thread
 * name and the device build fields, and a helper thread uploads that text with the app version
 * while this thread waits up to eight seconds. If formatting throws an IOException, the report
 * goes to a GoOV_crashlog*.txt file instead, which StartActivity later uploads and deletes. If
 * that also fails, the report is printed to standard error. Afterwards the previously installed
 * handler, when present, gets the same thread and throwable.
 */
package nl.bribezo.goov_new;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

import nl.bribezo.goov.TravelerService.Messages;
import nl.bribezo.goov.TravelerService.TravelerService;

public class SendCrashLog implements Thread.UncaughtExceptionHandler {

    /**
     * Set on the first call and never reset. A later call, such as a crash during reporting, does
     * nothing at all, and does not delegate either.
     */
    boolean crashing = false;
    /**
     * Handler to chain to after reporting. A null value means no chaining.
     */
    Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler;
    BaseApplication application;

    public SendCrashLog(Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler, BaseApplication application) {
        this.defaultUncaughtExceptionHandler = defaultUncaughtExceptionHandler;
        this.application = application;
    }

    @SuppressLint("SimpleDateFormat")
    public void uncaughtException(Thread thread, Throwable ex) {
        if(!crashing) {
            crashing = true;

            try {
                try {
                    final StringWriter body = new StringWriter();
                    writeBody(body, ex, thread);

                    String version;
                    try {
                        version = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        version = "NameNotFoundException";
                    }
                    final String passVersion = version;
                    // The upload runs on its own thread and reads body, which is already complete
                    // before start is called.
                    Thread sendThread = new Thread("Send error log thread") {
                        @Override
                        public void run() {
                            TravelerService ts = new TravelerService(application.httpConnector);
                            TravelerService.Logging logging = ts.new Logging();
                            try {
                                // Any failure while sending is printed and dropped. This path does
                                // not retry the upload or keep the report.
                                logging.sendErrorLog(Messages.ErrorLog.newBuilder().setErlVersion(passVersion).setErlError(body.toString()).build());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    sendThread.start();

                    //pause this thread and wait for the error log
                    try {
                        // Waits at most 8000 ms because the previous handler runs next, and on
                        // Android it normally ends the process, which would cut the upload off.
                        // The log line follows both a finished upload and a timed-out wait.
                        sendThread.join(8000);
                        Log.i("SendCrashLog", "Crash log send");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } catch (IOException ex2) {
                    Log.e("SendCrashLog", "IOException while writing log file");
                    ex2.printStackTrace();

                    String state = Environment.getExternalStorageState();
                    File outputFile;
                    // Minute resolution: two reports in the same minute get the same name, and
                    // FileWriter without append replaces the earlier file.
                    String date = new SimpleDateFormat("yyyyMMdd-HHmm").format(new Date());
                    // External storage is used when it is mounted and the app's files directory
                    // otherwise. StartActivity scans both locations.
                    if(state.equals(Environment.MEDIA_MOUNTED)){
                        outputFile = new File(Environment.getExternalStorageDirectory(), "/GoOV_crashlog" + date + ".txt");
                    } else {
                        outputFile = new File(application.getFilesDir(), "GoOV_crashlog" + date + ".txt");
                    }

                    try {
                        BufferedWriter out = new BufferedWriter(new FileWriter(outputFile));
                        writeBody(out, ex, thread);
                        out.close();
                    } catch (IOException ex3) {
                        // Rethrown unchecked so the outer catch falls back to standard error.
                        throw new RuntimeException("Couldn't write log to file", ex3);
                    }
                }
            } catch(RuntimeException ex2) {
                Log.e("SendCrashLog", "Couldn't mail exception:");
                ex2.printStackTrace();

                // Last resort. This is also reached by any RuntimeException thrown while setting
                // up the upload above.
                Writer body = new PrintWriter(System.err);
                try {
                    writeBody(body, ex, thread);
                    body.flush();
                } catch (IOException ex3) {
                    ex3.printStackTrace();
                }
            }

            // Runs after every branch above, so the normal crash handling still happens.
            if (defaultUncaughtExceptionHandler != null)
                defaultUncaughtExceptionHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * The PrintWriter is flushed before the direct appends so the stack trace stays ahead of the
     * device lines in body. Only IOExceptions from body's own append calls escape.
     */
    void writeBody(Writer body, Throwable ex, Thread thread) throws IOException {
        final PrintWriter bodyPrinter = new PrintWriter(body);
        ex.printStackTrace(bodyPrinter);
        bodyPrinter.flush();
        body.append("\n");
        body.append("in thread \"");
        body.append(thread.getName());
        body.append("\"\n\nBuild.TIME:             ");
        // Build.TIME is epoch milliseconds, shown through Date.toString in the default time zone.
        body.append(new Date(Build.TIME).toString());
        body.append("\nBuild.VERSION.CODENAME: ");
        body.append(Build.VERSION.CODENAME);
        body.append("\nBuild.DEVICE:           ");
        body.append(Build.DEVICE);
        body.append("\nBuild.MODEL:            ");
        body.append(Build.MODEL);
        body.append("\nBuild.DISPLAY:          ");
        body.append(Build.DISPLAY);
        body.append("\nBuild.ID:               ");
        body.append(Build.ID);
    }

}
