package man.appworld;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import app.core.TaskPool;

/**
 * The application: gives the app context to code without one, tracks the current activity
 * through AppLifecycleTracker and holds the download TaskPool.
 */
public class MyApplication extends Application {
    private static MyApplication app;
    private AppLifecycleTracker lifecycleTracker;
    private TaskPool taskPool;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        lifecycleTracker = new AppLifecycleTracker();
        registerActivityLifecycleCallbacks(lifecycleTracker);
        registerComponentCallbacks(lifecycleTracker);
        taskPool = new TaskPool();
    }

    public static MyApplication getApp() {
        return app;
    }

    public static Context getContext() {
        return app == null ? null : app.getApplicationContext();
    }

    public Activity getCurrentActivity() {
        return lifecycleTracker.getCurrentActivity();
    }

    public TaskPool getTaskPool() {
        return taskPool;
    }
}
