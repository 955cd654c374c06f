/*
 * Stand-in for the phone's system around the app under Robolectric: it launches StartActivity as
 * the launcher does and then does only what the system would, until the app settles: it runs the
 * main looper while the app's threads work, builds each activity the app starts from its recorded
 * intent (and destroys the ones that finish), creates the app's services and binds and starts
 * them, fires the alarms that are due and does the downloads the app asks for. The user has
 * allowed the app's permissions.
 */
package nl.bribezo.goov.stubs;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.bribezo.goov_new.R;

import static org.robolectric.Shadows.shadowOf;

public class Phone {

    public final Application app = RuntimeEnvironment.getApplication();
    /** The app's task, bottom first. */
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Intents for other apps (dialer, settings, chat), which this phone does not have. */
    public final List<Intent> outside = new ArrayList<>();
    private final Set<Activity> stopped = new HashSet<>();
    private final Set<Thread> systemThreads = new HashSet<>(Thread.getAllStackTraces().keySet());
    private int startId;
    private Intent permissionRequest;   // the system's permission dialog showing, if any

    public Phone() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        try {
            for (ServiceInfo info : app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
                ServiceController<? extends Service> service = Robolectric.buildService(
                        Class.forName(info.name).asSubclass(Service.class)).create();
                services.put(info.name, service);
                ComponentName name = new ComponentName(app, info.name);
                shadowOf(app).setComponentNameAndServiceForBindService(name,
                        service.get().onBind(new Intent().setComponent(name)));
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the app as the launcher does, and lets it settle. */
    public Activity launch() {
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()));
        settle();
        return top();
    }

    /** The app is closed: its activities are destroyed, top first. */
    public void shutDown() {
        while (!stack.isEmpty()) end(stack.remove(stack.size() - 1));
    }

    /** Opens an intent from outside the app, such as a link the user taps, and lets it settle. */
    public void open(Intent intent) {
        start(intent);
        settle();
    }

    /**
     * The user allows or denies what the screen on top asked for in the system's permission
     * dialog; the answer reaches the activity as the system's result does.
     */
    public void answerPermissionRequest(boolean allow) {
        String[] names = permissionRequest.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];   // all PERMISSION_GRANTED
        if (allow) {
            shadowOf(app).grantPermissions(names);
        } else {
            shadowOf(app).denyPermissions(names);
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        Intent request = permissionRequest;
        permissionRequest = null;
        shadowOf((Activity) top()).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        settle();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top() {
        return stack.isEmpty() ? null : (T) stack.get(stack.size() - 1).get();
    }

    /** Does the system's part until nothing is left to do for a moment (at most 20 s). */
    public void settle() {
        long quietSince = System.currentTimeMillis();
        long deadline = quietSince + 20000;
        while (System.currentTimeMillis() < deadline) {
            // One task at a time, so what the app asks of the system is done in the order asked.
            boolean busy = handleIntents() | endFinished();
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            while (!main.isIdle()) {
                main.runOneTask();
                handleIntents();
                endFinished();
                busy = true;
            }
            busy |= download();
            if (busy || appThreadsRunning()) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 150) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Lets the clock move on (the app's timers and alarms see it), firing the alarms due. */
    public void passTime(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.getTriggerAtMs() <= SystemClock.elapsedRealtime()) {
                alarms.fireAlarm(alarm);
            }
        }
        settle();
    }

    /** The title the screen on top shows: its toolbar's text. */
    public String title() {
        Activity top = top();
        for (int id : new int[]{R.id.toolbarTitle, R.id.action_bar_title}) {
            View v = top.findViewById(id);
            if (v instanceof TextView) return ((TextView) v).getText().toString();
        }
        return "";
    }

    /** The dialog showing on top of the screen, if any. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** A picture of the screen on top, with its dialog, as a PNG file. */
    public void screenshot(File png) throws IOException {
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View d = dialog.getWindow().getDecorView();
            canvas.drawARGB(0x80, 0, 0, 0);
            canvas.translate((bitmap.getWidth() - d.getWidth()) / 2f, (bitmap.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private boolean handleIntents() {
        ShadowApplication shadow = shadowOf(app);
        boolean any = false;
        for (Intent intent; (intent = shadow.getNextStartedService()) != null; any = true) {
            ServiceController<? extends Service> service = services.get(intent.getComponent().getClassName());
            service.withIntent(intent).startCommand(0, ++startId);
        }
        List<Intent> started = new ArrayList<>();
        for (Intent intent; (intent = shadow.getNextStartedActivity()) != null; any = true) {
            started.add(0, intent);   // handed out newest first
        }
        for (Intent intent : started) start(intent);
        return any;
    }

    private void start(Intent intent) {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            permissionRequest = intent;   // the system's permission dialog: answerPermissionRequest answers it
            return;
        }
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info != null) component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            outside.add(intent);
            System.out.println("[phone] no app here for " + intent);
            return;
        }
        try {
            Class<? extends Activity> activity = Class.forName(component.getClassName()).asSubclass(Activity.class);
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                for (int i = 0; i < stack.size(); i++) {
                    if (stack.get(i).get().getClass() == activity) {
                        while (stack.size() > i) end(stack.remove(stack.size() - 1));
                        break;
                    }
                }
            }
            ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            if (previous != null && !stopped.contains(previous.get())) previous.pause();
            ActivityController<? extends Activity> next = Robolectric.buildActivity(activity, intent).create();
            if (next.get().isFinishing()) {   // finished in onCreate: never shown
                next.destroy();
                if (previous != null && !stopped.contains(previous.get())) previous.resume();
                return;
            }
            stack.add(next.start().postCreate(null).resume().visible());
            if (previous != null && !stopped.contains(previous.get())) {
                previous.stop();
                stopped.add(previous.get());
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean endFinished() {
        boolean any = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                end(stack.remove(i));
                any = true;
            }
        }
        Activity top = top();
        if (any && top != null && stopped.remove(top)) {
            ActivityController<? extends Activity> controller = stack.get(stack.size() - 1);
            controller.restart().resume();   // restart() starts it too
        }
        return any;
    }

    /**
     * The download service's part: fetches each download the app enqueued (without the app's
     * credentials) to its destination, marks it done or failed and tells the app.
     */
    private boolean download() {
        DownloadManager manager = (DownloadManager) app.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        List<DownloadManager.Request> waiting = new ArrayList<>();
        try (Cursor cursor = manager.query(new DownloadManager.Query())) {
            while (cursor.moveToNext()) {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                if (status != DownloadManager.STATUS_SUCCESSFUL && status != DownloadManager.STATUS_FAILED) {
                    waiting.add(shadowOf(manager).getRequest(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID))));
                }
            }
        }
        // Only once the app's own tasks have run, such as the one registering for the result.
        if (waiting.isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle()) return false;
        for (DownloadManager.Request request : waiting) {
            ShadowDownloadManager.ShadowRequest shadow = shadowOf(request);
            int reason = DownloadManager.ERROR_HTTP_DATA_ERROR;
            try {
                HttpURLConnection http = (HttpURLConnection) new URL(shadow.getUri().toString()).openConnection();
                if (http.getResponseCode() != 200) {
                    reason = DownloadManager.ERROR_UNHANDLED_HTTP_CODE;
                } else {
                    File destination = new File(shadow.getDestination().getPath());
                    destination.getParentFile().mkdirs();
                    try (InputStream in = http.getInputStream()) {
                        Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    reason = 0;
                }
            } catch (IOException e) {
                System.out.println("[phone] download of " + shadow.getUri() + " failed: " + e);
            }
            shadow.setStatus(reason == 0 ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
            DownloadManagerWithReason.setReason(request, reason);
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, shadow.getId()));
        }
        return true;
    }

    private void end(ActivityController<? extends Activity> controller) {
        if (!stopped.remove(controller.get())) controller.pause().stop();
        controller.destroy();
    }

    private boolean appThreadsRunning() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            String name = t.getName();
            if (!systemThreads.contains(t) && t.isAlive() && !t.isDaemon()
                    && !name.startsWith("pool-") && !name.startsWith("HTTP-Dispatcher")
                    && t.getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return false;
    }
}
