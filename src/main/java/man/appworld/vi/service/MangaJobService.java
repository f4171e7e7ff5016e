/*
 * Each run of the scheduled job starts NotificationIntentService with ACTION_START and then asks
 * MangaVietSource to schedule notifications again. The rescheduling runs even if starting the
 * service throws, because that failure is caught and only logged.
 */
package man.appworld.vi.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;

import app.core.MangaVietSource;

@RequiresApi(api = Build.VERSION_CODES.M)
public class MangaJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            Intent intent = new Intent(getApplicationContext(), NotificationIntentService.class);
            intent.setAction("ACTION_START");
            getApplicationContext().startService(intent);
        } catch (Throwable th) {
            th.printStackTrace();
        }

        MangaVietSource.getInstance().scheduleNotifications(getApplicationContext());

        // Returning false tells the scheduler the job's work is complete when this method returns.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the scheduler to reschedule a job that is stopped early.
        return true;
    }
}
