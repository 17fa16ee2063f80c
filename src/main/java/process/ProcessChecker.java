/*
 * Decides whether the running process is the app's main one by finding this process's name among
 * the running processes and comparing it with the package name.
 */
package process;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ProcessChecker {
    Context context;

    public ProcessChecker(Context context) {
        this.context = context;
    }

    public String getProcessName() {
        ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager
                .getRunningAppProcesses();
        // Returns null when the list is unavailable or has no entry for this pid, and
        // isMainProcess then gives false.
        if (processes != null)
            for (ActivityManager.RunningAppProcessInfo info : processes)
                if (info.pid == getPid())
                    return info.processName;
        return null;
    }

    public String getPackageName() {
        return context.getApplicationContext().getPackageName();
    }

    public int getPid() {
        return android.os.Process.myPid();
    }

    public boolean isMainProcess() {
        String packageName = getPackageName();
        String processName = getProcessName();
        // The main process's name equals the package name; other processes of the app have
        // different names.
        return packageName.equals(processName);
    }
}
