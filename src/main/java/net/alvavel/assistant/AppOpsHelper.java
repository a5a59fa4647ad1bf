/*
 * Reads and changes one app op for this app's package through AppOpsManager, finding checkOp and
 * setMode by name with reflection at runtime. Each reflective call catches lookup, access and
 * invocation failures, logs them at debug level and reports null or false rather than throwing.
 * The read path passes the uid from the package manager, while the write path passes the current
 * process uid.
 */
package net.alvavel.assistant;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import net.alvavel.core.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class AppOpsHelper {
    /**
     * Returns checkOp's result boxed, or null on any caught failure, so callers must type-check it
     * before unboxing.
     */
    private static Object invokeCheckOp(final Context context, int op, int uid) {
        final AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);

        try {
            final Method checkOpMethod = manager.getClass().getMethod("checkOp", int.class, int.class, String.class);
            return checkOpMethod.invoke(manager, op, uid, context.getPackageName());
        } catch (final NoSuchMethodException e) {
            Logger.logDebug("NoSuchMethodException: " + e.getMessage());
        } catch (final InvocationTargetException e) {
            Logger.logDebug("InvocationTargetException: " + e.getMessage());
        } catch (final IllegalAccessException e) {
            Logger.logDebug("IllegalAccessException: " + e.getMessage());
        }

        return null;
    }

    // Op code 58 is the hidden mock location app op.
    public static boolean isMockLocationAllowed(final Context context) {
        // If the uid lookup fails, uid 0 is passed here together with this app's package name.
        final Object ret = invokeCheckOp(context, 58, getPackageUid(context));
        // A null or non-Integer result counts as not allowed, so any reflection failure reads as
        // false, as does MODE_IGNORED.
        return (ret instanceof Integer) && ((int) ret) == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * True only means invoke returned without an exception; the mode is not read back to confirm
     * it.
     */
    private static boolean invokeSetMode(final Context context, int op, int uid, int mode) {
        final AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);

        try {
            final Method setModeMethod = manager.getClass().getMethod("setMode", int.class, int.class, String.class, int.class);
            setModeMethod.invoke(manager, op, uid, context.getPackageName(), mode);
            return true;
        } catch (final NoSuchMethodException e) {
            Logger.logDebug("NoSuchMethodException: " + e.getMessage());
        } catch (final InvocationTargetException e) {
            Logger.logDebug("InvocationTargetException: " + e.getMessage());
        } catch (final IllegalAccessException e) {
            Logger.logDebug("IllegalAccessException: " + e.getMessage());
        }

        return false;
    }

    public static boolean setMockLocationAllowed(final Context context, final boolean enabled) {
        // Disabling maps to MODE_IGNORED, not to the op's default mode.
        return invokeSetMode(context, 58, Process.myUid(), enabled ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    private static int getPackageUid(final Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), 1).uid;
        } catch (final PackageManager.NameNotFoundException e) {
            // A missing package falls back to uid 0 instead of throwing.
            return 0;
        }
    }
}
