/*
 * Stand-in wiring: starts the app under Robolectric as the Android host does (the launcher
 * intent resolved through the manifest) and lets the main looper run while the app's own
 * threads talk to the stand-in units.
 */
package com.selrato.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class Host {
    /** The activities started so far, the one in front first. */
    static final Deque<ActivityController<? extends Activity>> shown = new ArrayDeque<>();

    /** Starts the activity that answers the launcher intent. */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        return show(cls, intent);
    }

    static ActivityController<? extends Activity> show(Class<? extends Activity> cls, Intent intent) {
        ActivityController<? extends Activity> next = Robolectric.buildActivity(cls, intent).setup();
        shown.push(next);
        return next;
    }

    /** Starts the activity that the one in front asked for, and stops the one it covers. */
    public static Activity follow() throws ClassNotFoundException {
        ActivityController<? extends Activity> from = shown.peek();
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        from.pause();
        Activity next = show(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).get();
        from.stop();
        return next;
    }

    /** Closes the activity in front, as Back does, and starts the one below it again. */
    public static Activity back() {
        close(shown.pop());
        return shown.isEmpty() ? null : shown.peek().restart().resume().get();
    }

    /** Recreates the activity in front from its saved state, as the host does on a restore. */
    public static Activity recreate() {
        return shown.peek().recreate().get();
    }

    /** Stops every activity, so that no thread of the app is left to the next test. */
    public static void closeAll() {
        while (!shown.isEmpty()) {
            try {
                close(shown.pop());
            } catch (RuntimeException e) {
                // already stopped
            }
        }
    }

    static void close(ActivityController<? extends Activity> c) {
        c.get().finish();
        c.pause().stop().destroy();
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    public static boolean idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }
}
