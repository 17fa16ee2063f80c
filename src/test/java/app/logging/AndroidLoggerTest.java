/*
 * Feeds every java.util.logging level through AndroidLogger with the tag "bus" and reads back what
 * Robolectric's ShadowLog captured for that tag. The expected list fixes the mapping: FINEST and
 * FINER go to VERBOSE, FINE and CONFIG to DEBUG, INFO to INFO, WARNING to WARN and SEVERE to
 * ERROR. OFF produces nothing, with or without a throwable.
 */
package app.logging;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AndroidLoggerTest {

    @Test
    public void mapsLevelsToPrioritiesAndNeverLogsOff() {
        AndroidLogger logger = new AndroidLogger("bus");
        Level[] levels = {Level.FINEST, Level.FINER, Level.FINE, Level.CONFIG, Level.INFO,
                Level.WARNING, Level.SEVERE, Level.OFF};
        for (Level level : levels) {
            logger.log(level, level.getName());
        }
        // OFF with a throwable must also be dropped, while the WARNING call with a throwable still
        // logs.
        logger.log(Level.OFF, "off", new RuntimeException());
        logger.log(Level.WARNING, "failed", new RuntimeException());

        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("bus")) {
            // Only the first line of each message is compared, so anything after a line break does
            // not affect the result.
            logged.add(item.type + " " + item.msg.split("\n")[0]);
        }
        assertEquals(List.of(Log.VERBOSE + " FINEST", Log.VERBOSE + " FINER", Log.DEBUG + " FINE",
                Log.DEBUG + " CONFIG", Log.INFO + " INFO", Log.WARN + " WARNING", Log.ERROR + " SEVERE",
                Log.WARN + " failed"), logged);
    }
}
