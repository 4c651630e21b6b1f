/*
 * Runs Alerts.catchUp on its own thread when the system starts this job, and only for a paired
 * phone. The thread reports completion itself: SignedOut finishes without a retry, and any other
 * exception asks for one. Stopping interrupts the thread and asks to reschedule.
 */
package app.findfirst;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * Runs the alert catch-up in the background for a paired phone.
 */
public class CatchUpJob extends JobService {
    private Thread worker;

    @Override
    public boolean onStartJob(JobParameters params) {
        if (!Api.paired(this)) return false;
        Alerts.channels(this);
        worker = new Thread(() -> {
            boolean retry = false;
            try {
                Alerts.catchUp(this);
            } catch (Api.SignedOut signedOut) {
                // A signed-out phone is not retried.
            } catch (Exception failed) {
                retry = true;
            }
            jobFinished(params, retry);
        }, "findfirst-catch-up");
        worker.start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Thread worker = this.worker;
        if (worker != null) worker.interrupt();
        return true;
    }
}
