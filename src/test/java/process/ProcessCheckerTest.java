/*
 * Checks how ProcessChecker finds this process's name in the ActivityManager's running process
 * list and decides whether it is the main process, the one named after the package.
 */
package process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProcessCheckerTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void ownProcessIsTheMainProcess() {
        ProcessChecker checker = new ProcessChecker(app);
        // Robolectric lists the app's own process under the package name, so the checker reports
        // it as the main process.
        assertEquals("tr.gov.dalrolix.manisasehirhastanesi", checker.getProcessName());
        assertTrue(checker.isMainProcess());
    }

    @Test
    public void processListWithoutThisProcessGivesNullAndFalse() {
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo();
        // The only entry has a different pid but the package name, so a lookup by the app's own
        // pid finds nothing.
        other.pid = android.os.Process.myPid() + 1;
        other.processName = app.getPackageName();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(other));

        ProcessChecker checker = new ProcessChecker(app);
        // With no matching pid the name is null, and isMainProcess is false even though the list
        // holds the package name.
        assertNull(checker.getProcessName());
        assertFalse(checker.isMainProcess());
    }
}
