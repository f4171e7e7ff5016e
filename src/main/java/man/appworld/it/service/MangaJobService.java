package man.appworld.it.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;

import app.core.MangaItalianoSource;

/**
 * The job MangaItalianoSource.scheduleUpdateJob schedules: it starts the update check in
 * NotificationIntentService and schedules the next run.
 */
@RequiresApi(api = Build.VERSION_CODES.M)
public class MangaJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        // A failure to start the service is only logged, so the rescheduling below still runs.
        try {
            getApplicationContext().startService(NotificationIntentService.createStartIntent(getApplicationContext()));
        } catch (Throwable th) {
            th.printStackTrace();
        }

        // Each run schedules the next one, which keeps the update check repeating.
        MangaItalianoSource.getInstance().scheduleUpdateJob(getApplicationContext());
        return false;
    }

    /**
     * Returning true asks the system to reschedule a job that was stopped early.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
