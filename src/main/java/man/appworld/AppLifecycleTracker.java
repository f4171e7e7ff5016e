/*
 * Tracks the most recent activity and reacts when the app goes to the background and comes back.
 * onActivityCreated, onActivityStarted and onActivityResumed each store their activity in
 * currentActivity, which the other methods read. When onTrimMemory sees TRIM_MEMORY_UI_HIDDEN, it
 * may start a one-shot worker thread that runs refreshSession for the saved source code, and it
 * records resumedFromBackground and lastPauseTime. The next onActivityResumed consumes that flag
 * to choose which ad call to make, and it also applies the locale for the saved source code.
 * refreshRunning keeps a second refresh check from starting while one is pending.
 */
package man.appworld;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import app.core.AdManager;
import app.core.MangaBrasilSource;
import app.core.MangaRussianSource;
import app.core.MangaVietSource;
import app.core.MangaArabSource;
import app.core.MangaChineseSource;
import app.core.MangaDeutschSource;
import app.core.MangaIndoSource;
import app.core.MangaPolishSource;
import app.core.MangaSiteScraper;
import app.core.MangaSpanishSource;
import app.core.MangaThaiSite;
import app.core.MangaSource;
import app.core.MangaEnglishSource;
import app.core.MangaItalianoSource;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class AppLifecycleTracker implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
    private final String TAG = AppLifecycleTracker.class.getSimpleName();

    /**
     * Last activity reported by created, started or resumed. It is null until the first of those,
     * and onTrimMemory skips its refresh check while it is null.
     */
    private Activity currentActivity;
    /**
     * Set by each UI-hidden trim and cleared by the next onActivityResumed, so only the first
     * resume after backgrounding takes the timed-ad branch.
     */
    private boolean resumedFromBackground = false;
    /**
     * Wall-clock milliseconds of the last UI-hidden trim; onActivityResumed compares it against a
     * 30000 ms window.
     */
    private long lastPauseTime;
    /**
     * True from the moment onTrimMemory starts a refresh check until the check is skipped or
     * refreshSession reaches its end; each skip path in onTrimMemory resets it.
     */
    private boolean refreshRunning = false;

    /**
     * Runs on the worker thread started by startRefreshThread. It reads MANGA-SOURCE from the
     * RootInfo preferences and calls the sync method of the singleton for that code. Codes are
     * compared ignoring case and each check stands alone, so an empty or unknown code calls
     * nothing and falls through to the reset.
     */
    private void refreshSession() {
        SharedPreferences settings = currentActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        final String sourceCode = settings.getString("MANGA-SOURCE", "");

        if (sourceCode.equalsIgnoreCase("AR"))
            MangaArabSource.getInstance().syncFromServer(currentActivity);
        if (sourceCode.equalsIgnoreCase("DE"))
            MangaDeutschSource.getInstance().syncAccount(currentActivity);
        if (sourceCode.equalsIgnoreCase("EN"))
            MangaEnglishSource.getInstance().syncAccount(currentActivity);
        if (sourceCode.equalsIgnoreCase("ES"))
            MangaSpanishSource.getInstance().restoreBackup(currentActivity);
        if (sourceCode.equalsIgnoreCase("FR"))
            MangaSiteScraper.getInstance().syncAccount(currentActivity);
        if (sourceCode.equalsIgnoreCase("ID"))
            MangaIndoSource.getInstance().syncFromCloud(currentActivity);
        if (sourceCode.equalsIgnoreCase("IT"))
            MangaItalianoSource.getInstance().syncAccount(currentActivity);
        if (sourceCode.equalsIgnoreCase("PL"))
            MangaPolishSource.getInstance().syncAccount(currentActivity);
        if (sourceCode.equalsIgnoreCase("PT"))
            MangaBrasilSource.getInstance().runBackgroundSync(currentActivity);
        if (sourceCode.equalsIgnoreCase("TH"))
            MangaThaiSite.getInstance().syncFromPreferences(currentActivity);
        if (sourceCode.equalsIgnoreCase("TR"))
            MangaSource.getInstance().syncAccount(currentActivity);
        if (sourceCode.equalsIgnoreCase("RU"))
            MangaRussianSource.getInstance().syncAccount(currentActivity);
        if (sourceCode.equalsIgnoreCase("VI"))
            MangaVietSource.getInstance().syncAccount(currentActivity);
        if(sourceCode.equalsIgnoreCase("ZH"))
            MangaChineseSource.getInstance().syncFromServer(currentActivity);

        // Lets the next UI-hidden trim start a new refresh check.
        refreshRunning = false;
    }

    private void startRefreshThread(){
        // Keeps the sync calls off the main thread; apart from refreshRunning, nothing tracks or
        // waits for this thread.
        new Thread(() -> refreshSession()).start();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        currentActivity = activity;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
        final SharedPreferences settings = currentActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        String sourceCode = settings.getString("MANGA-SOURCE", "");

        // With no source chosen yet, the code is empty and the locale is left unchanged.
        if (!sourceCode.isEmpty()) {
            AppHelper.setLocale(activity, sourceCode.toLowerCase());
        }

        if (resumedFromBackground) {
            resumedFromBackground = false;
            // Example: a trim at t=100000 and a resume at t=131000 give 130000 < 131000, so the ad
            // branch runs; a resume at t=120000 skips it.
            if (lastPauseTime + 30000 < System.currentTimeMillis()) {
                // The ad is shown from here only when AdManager.loaded is false.
                if (!AdManager.loaded) {
                    AdManager.showAd(currentActivity);
                }
            }
        } else {
            // A resume that did not follow a UI-hidden trim, such as moving between activities,
            // goes through showAdOnResume instead.
            AdManager.showAdOnResume(activity, true);
        }
    }

    @Override
    public void onTrimMemory(int trimLevel) {
        if (trimLevel == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) { // just went from app to background

            if (currentActivity != null
                    && AppHelper.autoSync == true) {

                // A refresh check starts only when auto-sync is on, an activity is known and no
                // earlier check is pending.
                if (!refreshRunning) {
                    refreshRunning = true;
                    AppHelper.getInstance().applyMangaSource();
                    SharedPreferences settings = currentActivity.getSharedPreferences(AppHelper.prefsName, Context.MODE_PRIVATE);
                    String email = settings.getString("Email", "");
                    // A refresh is considered only when an Email is stored; otherwise the flag is
                    // released at once.
                    if (!AppHelper.isBlank(email)) {

                        try {
                            DateFormat df = DateFormat.getDateTimeInstance();
                            // The stored sync date must parse in the default date-time format; any
                            // parse failure or other error lands in the catch, which skips the
                            // refresh.
                            Date oldDate = df.parse(AppHelper.getInstance().getSyncDate(currentActivity));
                            Date currentDate = new Date();
                            long diff = currentDate.getTime() - oldDate.getTime();
                            // TimeUnit.DAYS.convert truncates, so a gap of 47 hours gives 1 and no
                            // refresh, while 48 hours gives 2 and starts one.
                            if ((TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS)) >= 2) {
                                startRefreshThread();
                            } else {
                                refreshRunning = false;
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                            refreshRunning = false;
                        }
                    } else {
                        refreshRunning = false;
                    }
                }
            }

            // Recorded on every UI-hidden trim, whether or not a refresh started.
            resumedFromBackground = true;
            lastPauseTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onLowMemory() {

    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }


}
