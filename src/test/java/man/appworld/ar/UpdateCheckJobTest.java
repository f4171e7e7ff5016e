/*
 * Runs the Arabic source's update check end to end under Robolectric. A followed manga is stored
 * one chapter behind the site, and Main is expected to schedule the job. The job service is then
 * run by hand and the check service it starts is replayed. The test ends with the notification and
 * the updated store. The class rule keeps one server for all tests, and the Settled rule applies
 * around each test.
 */
package man.appworld.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import app.core.MangaJsonStore;
import man.appworld.AppHelper;
import man.appworld.StandInServerRule;
import man.appworld.ar.activity.Main;
import man.appworld.ar.service.MangaJobService;
import man.appworld.ar.service.NotificationIntentService;
import man.appworld.module.MangaInfo;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckJobTest {
    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();
    @org.junit.Rule public final StandInServerRule.Settled settled = new StandInServerRule.Settled();

    @Test
    public void withNotificationsOnTheJobMarksAFollowedMangaWithANewChapterAndNotifies() {
        Context context = ArabicApp.start();
        // Notifications are switched on before Main is set up, because the pending-job lookup
        // below expects Main to have registered the check.
        AppHelper.getInstance().setNotification(context, true);
        // Followed when the site had two chapters; it has three now.
        MangaInfo manga = ArabicApp.stored("sky-blade", "Sky Blade");
        // Removing index 0 leaves two stored chapters against the site's three, the gap the check
        // must find; the final assertion expects the count back at three.
        manga.chapterList.remove(0);
        manga.loadTime = 0;
        MangaJsonStore.saveManga(manga);
        // The follow list holds titles, so this string must match the stored manga's name exactly
        // for the check to pick it up.
        AppHelper.getInstance().getPrefs(context).putStringList("FOLLOW", Collections.singletonList("Sky Blade"));

        Robolectric.buildActivity(Main.class).setup();
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // getPendingJob returns null for an id with no job, so a wrong id fails on the next line
        // with a NullPointerException rather than an assertion message.
        JobInfo job = scheduler.getPendingJob(0);
        assertEquals(MangaJobService.class.getName(), job.getService().getClassName());

        // The system runs the job: it starts the check and schedules the next run.
        Robolectric.buildService(MangaJobService.class).create().get().onStartJob(null);
        // Robolectric records started services instead of running them, so the intent the job sent
        // is fetched here and replayed through buildService.
        Intent check = shadowOf((android.app.Application) context).getNextStartedService();
        assertEquals(NotificationIntentService.class.getName(), check.getComponent().getClassName());
        // startCommand delivers the intent with flags 0 and start id 1; the notification appears
        // only later, hence the wait that follows.
        Robolectric.buildService(NotificationIntentService.class, check).create().startCommand(0, 1);

        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        ArabicApp.waitUntil("the notification", () -> shadowOf(notifications).getAllNotifications().size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Sky Blade", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // isNew being set and three chapters being stored show that the check both flagged the
        // manga and saved the site's longer chapter list.
        assertTrue(MangaJsonStore.loadManga("Sky Blade").isNew);
        assertEquals(3, MangaJsonStore.loadManga("Sky Blade").chapterList.size());
    }
}
