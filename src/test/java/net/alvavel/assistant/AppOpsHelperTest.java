/*
 * Checks under Robolectric that AppOpsHelper writes and reads back an app-op mode for this app's
 * own uid and package, and that a failing check reads as false. A custom AppOpsManager shadow
 * answers checkOp from the modes stored by setMode. The helper and the assertions share the same
 * application context and manager.
 */
package net.alvavel.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppOpsHelperTest.CheckingAppOpsManager.class)
public class AppOpsHelperTest {
    // Answers checkOp from the modes setMode stored, as the platform does.
    @Implements(AppOpsManager.class)
    public static class CheckingAppOpsManager extends ShadowAppOpsManager {
        @Implementation
        protected int checkOp(int op, int uid, String packageName) {
            // Uses the non-throwing lookup, which reads the modes that setMode stored, so both
            // check paths agree.
            final int mode = checkOpNoThrow(op, uid, packageName);
            // Only MODE_ERRORED throws; every other stored mode is returned unchanged.
            if (mode == AppOpsManager.MODE_ERRORED) {
                throw new SecurityException("op " + op + " errored");
            }
            return mode;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final AppOpsManager manager = context.getSystemService(AppOpsManager.class);

    @Test
    public void setModeIsReadBackByCheck() {
        // Setting false must store MODE_IGNORED for op 58, which is checked on the manager before
        // the helper reads it.
        assertTrue(AppOpsHelper.setMockLocationAllowed(context, false));
        assertEquals(AppOpsManager.MODE_IGNORED,
                manager.checkOpNoThrow(58, Process.myUid(), context.getPackageName()));
        assertFalse(AppOpsHelper.isMockLocationAllowed(context));

        assertTrue(AppOpsHelper.setMockLocationAllowed(context, true));
        assertTrue(AppOpsHelper.isMockLocationAllowed(context));
    }

    @Test
    public void failedCheckIsLoggedAndReadsFalse() {
        // MODE_ERRORED makes the shadow's checkOp throw, and the helper must log a message
        // starting with InvocationTargetException and report false.
        manager.setMode(58, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertFalse(AppOpsHelper.isMockLocationAllowed(context));
        assertTrue(ShadowLog.getLogs().stream()
                .anyMatch(log -> log.msg.startsWith("InvocationTargetException")));
    }
}
