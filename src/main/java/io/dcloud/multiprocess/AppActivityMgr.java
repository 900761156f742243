/*
 * A lazily created singleton, guarded by the synchronized getInstance, that starts an intent from
 * the given activity.
 */
package io.dcloud.multiprocess;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/** Starts the web app's activity. */
public class AppActivityMgr {
    private static AppActivityMgr sInstance;

    public static synchronized AppActivityMgr getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppActivityMgr();
        }
        return sInstance;
    }

    public void startApp(Activity activity, Intent intent) {
        // startActivity runs on the caller's thread and throws ActivityNotFoundException when
        // nothing resolves the intent.
        activity.startActivity(intent);
    }
}
