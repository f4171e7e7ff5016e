/*
 * Bridges the job scheduler to the chapter check. The start request sits in a try/catch, so a
 * startService that throws still reaches the call that schedules the next run, and the chain of
 * jobs goes on.
 */
package man.appworld.ru.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;

import app.core.MangaRussianSource;

/**
 * The update job MangaRussianSource.scheduleUpdateJob schedules: starts the update check and schedules the
 * next run.
 */
@RequiresApi(api = Build.VERSION_CODES.M)
public class MangaJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            Intent service = new Intent(getApplicationContext(), NotificationIntentService.class);
            service.setAction("ACTION_START");
            getApplicationContext().startService(service);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        MangaRussianSource.getInstance().scheduleUpdateJob(getApplicationContext());
        // False marks the job finished on return; the check itself runs in the started service.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
