/*
 * Stand-in for the cwac-wakeful library's WakefulIntentService, which no registry here serves,
 * with only the members the engine calls: an IntentService that holds a partial wake lock from
 * sendWakefulWork until the subclass's work, doWakefulWork(), returns.
 */
package com.commonsware.cwac.wakeful;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public abstract class WakefulIntentService extends IntentService {

    private static PowerManager.WakeLock lock;

    public WakefulIntentService(String name) {
        super(name);
    }

    /**
     * The work to do while the device is kept awake.
     */
    protected abstract void doWakefulWork();

    private static synchronized PowerManager.WakeLock getLock(Context context) {
        if (lock == null) {
            PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            lock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WakefulIntentService.class.getName());
            lock.setReferenceCounted(true);
        }
        return lock;
    }

    public static void sendWakefulWork(Context context, Intent intent) {
        getLock(context.getApplicationContext()).acquire();
        context.startService(intent);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        try {
            doWakefulWork();
        } finally {
            PowerManager.WakeLock wakeLock = getLock(getApplicationContext());
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }
}
