/*
 * Keeps a live connection to the FindFirst server while the phone is paired, as a foreground
 * service on channel "monitor". One thread long-polls /api/live after the listing cursor: each
 * listing in a frame goes to Alerts.live, and a changed owner sequence wakes a Coalescer whose
 * task runs Alerts.owner. A failed poll waits and tries again; a 401 signs the phone out and stops
 * the service. Stopping disconnects the poll under way at once.
 */
package app.findfirst;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/** The live alerts connection. */
public final class LiveService extends Service {
    private static final long RETRY_MS = 5000;

    /** The poll under way, so that stopping can disconnect it. */
    private final AtomicReference<HttpURLConnection> active = new AtomicReference<>();
    private volatile boolean running;
    private Thread loop;
    private ExecutorService ownerWork;
    private Owner.Coalescer owner;

    static void start(Context c) {
        c.startForegroundService(new Intent(c, LiveService.class));
    }

    static void stop(Context c) {
        c.stopService(new Intent(c, LiveService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Alerts.channels(this);
        PendingIntent tap = PendingIntent.getActivity(this, 7, new Intent(this, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification ongoing = new Notification.Builder(this, "monitor")
            .setSmallIcon(R.drawable.ic_notification).setColor(Alerts.COLOR)
            .setContentTitle("FindFirst live alerts")
            .setContentText("Connected to your FindFirst server")
            .setContentIntent(tap).setOngoing(true).build();
        if (Build.VERSION.SDK_INT >= 29) startForeground(7, ongoing, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else startForeground(7, ongoing);
        ownerWork = Executors.newSingleThreadExecutor();
        owner = new Owner.Coalescer(ownerWork, () -> {
            try {
                Alerts.owner(this);
            } catch (Api.SignedOut out) {
                signedOut();
            } catch (Exception later) {
                // The next changed sequence tries again.
            }
        });
        running = true;
        loop = new Thread(this::run, "findfirst-live");
        loop.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!Api.paired(this)) stopSelf();
        return START_STICKY;
    }

    private void run() {
        long ownerSeq = -1;
        while (running) {
            try {
                // A first connection baselines rather than replaying the server's history.
                if (Alerts.cursor(this) < 0) Alerts.catchUp(this);
                JSONObject frame = Api.object(this, "/api/live?after=" + Math.max(0, Alerts.cursor(this)), active);
                JSONArray listings = frame.optJSONArray("listings");
                for (int i = 0; listings != null && i < listings.length(); i++) {
                    JSONObject row = listings.optJSONObject(i);
                    if (row != null) Alerts.live(this, row);
                }
                long seq = frame.optLong("ownerSeq", 0);
                if (seq != ownerSeq) owner.wake();
                ownerSeq = seq;
            } catch (Api.SignedOut out) {
                signedOut();
                return;
            } catch (Exception failed) {
                try {
                    Thread.sleep(RETRY_MS);
                } catch (InterruptedException stopping) {
                    return;
                }
            }
        }
    }

    private void signedOut() {
        running = false;
        MainActivity.forget(this);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        running = false;
        HttpURLConnection poll = active.get();
        if (poll != null) poll.disconnect();
        if (loop != null) loop.interrupt();
        if (ownerWork != null) ownerWork.shutdownNow();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
