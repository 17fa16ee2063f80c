/*
 * Checks the user-facing texts NavigationUtils builds from SDK Indication objects in English and
 * Turkish, and its bearing and haversine helpers. The text helper builds an Indication and a
 * context whose configuration carries the language's locale, so string resources resolve in that
 * language; the ELanguage value is also passed alongside. Bearings use Point objects with only
 * their cartesian coordinates varied.
 */
package app.navigation;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.Indication;
import es.zaltaren.sdk.model.directions.Indication.Action;
import es.zaltaren.sdk.model.directions.Indication.Orientation;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import tr.gov.dalrolix.manisasehirhastanesi.models.enums.ELanguage;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NavigationUtilsTest {

    @Test
    public void indicationTextInEnglishForEachAction() {
        // Distances round up to whole metres: 12.2 gives 13, and 0.4 in the END case gives 1 with
        // the singular "metre".
        assertEquals("Go ahead 13 metres", text(ELanguage.EN, Action.GO_AHEAD, null, 12.2, 0));
        // A sharp left is worded as a plain left turn, and a distance of 0 leaves out the "and go
        // ahead" part.
        assertEquals("Turn left and go ahead 5 metres", text(ELanguage.EN, Action.TURN, Orientation.SHARP_LEFT, 5, 0));
        assertEquals("Turn right", text(ELanguage.EN, Action.TURN, Orientation.VEER_RIGHT, 0, 0));
        // The sign of the floor count picks up or down, and a count of 1 gives the singular
        // "floor".
        assertEquals("Go up 2 floors", text(ELanguage.EN, Action.CHANGE_FLOOR, null, 0, 2));
        assertEquals("Go down 1 floor and go ahead 3 metres", text(ELanguage.EN, Action.CHANGE_FLOOR, null, 3, -1));
        assertEquals("You are almost there, go ahead 1 metre", text(ELanguage.EN, Action.END, null, 0.4, 0));
    }

    @Test
    public void indicationTextInTurkishForEachAction() {
        assertEquals("13 metre ilerleyin", text(ELanguage.TR, Action.GO_AHEAD, null, 12.2, 0));
        assertEquals("Geri dönün ve 4 metre ilerleyin", text(ELanguage.TR, Action.TURN, Orientation.BACKWARD, 4, 0));
        // A straight turn has no turning phrase and reads like a plain go-ahead.
        assertEquals("3 metre ilerleyin", text(ELanguage.TR, Action.TURN, Orientation.STRAIGHT, 3, 0));
        assertEquals("1 kat yukarı çıkın ve 2 metre ilerleyin", text(ELanguage.TR, Action.CHANGE_FLOOR, null, 2, 1));
        assertEquals("Hedefinize ulaşmak üzeresiniz, 2 metre ilerleyin", text(ELanguage.TR, Action.END, null, 2, 0));
    }

    @Test
    public void computeBearingIsClockwiseFromFrameNorth() {
        // y points to frame north and x to the east; due east is 90, and due north comes out as
        // 360 rather than 0.
        assertEquals(90, NavigationUtils.computeBearing(at(0, 0), at(10, 0)), 1e-4);
        assertEquals(180, NavigationUtils.computeBearing(at(0, 0), at(0, -10)), 1e-4);
        assertEquals(270, NavigationUtils.computeBearing(at(0, 0), at(-10, 0)), 1e-4);
        assertEquals(360, NavigationUtils.computeBearing(at(0, 0), at(0, 10)), 1e-4);
        // The offset is 10 in both x and y, so the bearing is 45 whatever the start point.
        assertEquals(45, NavigationUtils.computeBearing(at(2, 2), at(12, 12)), 1e-4);
    }

    @Test
    public void haversineDistanceInMetresWithLatitudesFirst() {
        // The argument order is latitude 1, latitude 2, longitude 1, longitude 2; one degree of
        // latitude is about 111195 m.
        assertEquals(111195, NavigationUtils.haversineDistance(38.0, 39.0, 27.0, 27.0), 1);
        // At latitude 60 a degree of longitude is cos 60 = 0.5 times as long, about 55597 m.
        assertEquals(55597, NavigationUtils.haversineDistance(60.0, 60.0, 10.0, 11.0), 1);
    }

    private static Point at(double x, double y) {
        // The geographic coordinates are always 0,0, so the expected bearings follow from the
        // cartesian ones alone.
        return new Point("1", "f", new CartesianCoordinate(x, y), new Coordinate(0, 0));
    }

    private static String text(ELanguage language, Action action, Orientation orientation, double distance, int levels) {
        Indication indication = new Indication.Builder().setInstructionType(action).setOrientationType(orientation)
                .setDistance(distance).setDistanceToNextLevel(levels).build();
        Context app = RuntimeEnvironment.getApplication();
        // The configuration is copied before the locale is set, so the application's own
        // configuration stays unchanged.
        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.setLocale(language.getLocale());
        return NavigationUtils.indicationText(app.createConfigurationContext(config), language, indication);
    }
}
