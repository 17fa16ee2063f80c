/*
 * Static helpers for routes and screens: turning route indications into Turkish or English text
 * from string and plural resources, planar and geographic distances and a bearing,
 * drawable-to-bitmap conversion for map markers, a date-dependent API token built from a stored
 * key, dialog lookup, and a connectivity check before a ConnectionTask starts. No state is kept
 * here; the only shared data read is Hawk storage and the dialog map in NavigationCodes.
 * indicationText picks the language builder, and dotProduct with vectorLength underlies every
 * planar distance, including the one computeBearing divides by.
 */
package app.navigation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.TypedValue;

import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.Indication;
import es.zaltaren.sdk.model.location.Location;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Pattern;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import hb.ConnectionTask;
import com.orhanobut.hawk.Hawk;
import dialogs.DialogConfig;
import callbacks.ResultCallback;

import tr.gov.dalrolix.manisasehirhastanesi.R;
import tr.gov.dalrolix.manisasehirhastanesi.models.enums.ELanguage;

/**
 * Utility class with all the navigation operations
 *
 * */
public class NavigationUtils {

    //Email and digit regex patterns
    private static final Pattern EMAIL_PATTERN  = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
    /**
     * EMAIL_PATTERN is anchored with ^ and $; DIGITS_PATTERN is not, so it needs matches() to
     * demand an all-digit string, while find() accepts any run of digits.
     */
    private static final Pattern DIGITS_PATTERN = Pattern.compile("[0-9]+");

    public static double computeBearing(Point origin, Point destination) {
        // asin of the y difference over the straight-line distance gives the angle above the x
        // axis, between -90 and 90 degrees. Identical points divide 0 by 0, so the result is NaN.
        Double bearing = Math.toDegrees(Math.asin((destination.getCartesianCoordinate().getY() -
                origin.getCartesianCoordinate().getY()) /
                pointDistance(origin,destination)));

        // The angle becomes one measured clockwise from +y: from (0,0), a target at (1,0) gives
        // 90, (0,-1) gives 180 and (-1,0) gives 270. Equal x takes the second branch, so a target
        // straight up at (0,1) gives 360, not 0.
        if (origin.getCartesianCoordinate().getX() < destination.getCartesianCoordinate().getX()) {
            return 90 - bearing;
        }
        return 270 + bearing;
    }

    public static String readStream(InputStream inputStream) throws IOException {
        // InputStreamReader here uses the platform default charset, and readLine drops any line
        // terminator, so "\r\n" endings come back as "\n".
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                // A newline follows every line, so non-empty output always ends with one; an empty
                // stream gives "".
                stringBuilder.append(line).append('\n');
            }
        } finally {
            // The stream is closed even when reading throws; the read error still propagates,
            // while a failure to close is only printed.
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return stringBuilder.toString();
    }

    /**
     *  Translates a navigation indication into English text
     * */
    private static String englishIndicationText(Context context, Indication indication) {
        Resources resources = context.getResources();
        String indicationText;
        // Distances are rounded up with ceil, so 2.1 m reads as 3 metres, and the plural resource
        // picks its form from that count.
        switch (indication.getIndicationType()) {
            case GO_AHEAD:
                int metres = (int) Math.ceil(indication.getDistance());
                indicationText = resources.getString(R.string.go_ahead1)
                        + " "
                        + resources.getQuantityString(R.plurals.metre, metres, metres);
                break;
            case TURN:
                // Orientations not listed below leave this empty, so only the distance phrase is
                // added.
                indicationText = "";
                switch (indication.getOrientationType()) {
                    case LEFT:
                    case SHARP_LEFT:
                    case VEER_LEFT:
                        indicationText = resources.getString(R.string.turn_left);
                        break;
                    case RIGHT:
                    case SHARP_RIGHT:
                    case VEER_RIGHT:
                        indicationText = resources.getString(R.string.turn_right);
                        break;
                    case BACKWARD:
                        indicationText = resources.getString(R.string.turn_around);
                        break;
                }
                int metres1 = (int) Math.ceil(indication.getDistance());

                // The distance phrase is added only for a positive distance; a turn at 0 m gives
                // just the turn phrase.
                if (indication.getDistance() > 0) {
                    indicationText += " " + resources.getString(R.string.go_ahead2) + " "
                            + resources.getQuantityString(R.plurals.metre, metres1, metres1);
                }
                break;
            case CHANGE_FLOOR:
                indicationText = "";
                // The sign of getDistanceToNextLevel picks the verb and its magnitude the floor
                // count: -2 gives the go_down text and then the plural for 2 floors. A value of 0
                // gives no verb and a count of 0.
                if (indication.getDistanceToNextLevel() > 0) {
                    indicationText += resources.getString(R.string.go_up);
                } else if (indication.getDistanceToNextLevel() < 0) {
                    indicationText += resources.getString(R.string.go_down);
                }
                int diffLevel = Math.abs(indication.getDistanceToNextLevel());
                indicationText += " " + resources.getQuantityString(R.plurals.floor, diffLevel,
                        diffLevel);

                if (indication.getDistance() > 0.0) {
                    int metres2 = (int) Math.ceil(indication.getDistance());
                    indicationText += " " + resources.getString(R.string.go_ahead2) + " "
                            + resources.getQuantityString(R.plurals.metre, metres2, metres2);
                }
                break;
            case END:
                int metres3 = (int) Math.ceil(indication.getDistance());
                // go_ahead1 is lower-cased because it follows the end text and a comma.
                indicationText =
                        resources.getString(R.string.end) + ", " +
                                resources.getString(R.string.go_ahead1).toLowerCase()
                                + " " + resources.getQuantityString(R.plurals.metre, metres3,
                                metres3);
                break;
            default:
                // Any other indication type yields the undefined string.
                indicationText = resources.getString(R.string.undefined);
                break;
        }
        return indicationText;
    }

    /**
     * MD5 of the UTF-8 bytes gives a 16-byte digest; NO_WRAP Base64 turns it into 24 characters
     * with no line break, the last two being '=' padding.
     */
    public static String md5Base64(String input) throws NoSuchAlgorithmException {
        // create
        MessageDigest md = MessageDigest.getInstance("MD5");
        // hash
        byte[] digest = md.digest(input.getBytes(StandardCharsets.UTF_8));

        // encode
        String base64encstr = Base64.encodeToString(digest, Base64.NO_WRAP);

        return base64encstr;
    }

    /**
     * The token is MD5-Base64 of day-of-month, key and month in UTC, stripped to letters, digits
     * and underscores. Client and server must agree on the date, so a call near midnight UTC uses
     * the UTC date, not the local one.
     */
    public static String createApiToken() {
        //Get the key
        String key = Hawk.get("medricsKey", "");
        //set monday to the first day of the week
        Calendar calendar = NavigationUtils.createMondayCalendar();
        //set the UTC timezone
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        //build the string to hash
        String base64Auth = calendar.get(Calendar.DAY_OF_MONTH) + key + calendar.get(Calendar.MONTH);
        try {
            // The replaceAll below removes '+', '/' and '=', so a hashed token has at most 22
            // characters and fewer for each '+' or '/'.
            base64Auth = NavigationUtils.md5Base64(base64Auth);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        //return the cleared base64String
        return base64Auth.replaceAll("\\W", "");
    }

    /**
     * Translates a navigation indication into Turkish text
     */
    private static String turkishIndicationText(Context context, Indication indication) {
        Resources resources = context.getResources();
        String indicationText;
        // Turkish puts the amount before the verb, so each phrase reads count, then unit, then
        // go_ahead.
        switch (indication.getIndicationType()) {
            case GO_AHEAD:
                int metres = (int) Math.ceil(indication.getDistance());
                indicationText = resources.getQuantityString(R.plurals.metre, metres, metres) + " " + resources.getString(R.string.go_ahead);
                break;
            case TURN:
                indicationText = "";
                switch (indication.getOrientationType()) {
                    case LEFT:
                    case SHARP_LEFT:
                    case VEER_LEFT:
                        indicationText = resources.getString(R.string.turn_left);
                        break;
                    case RIGHT:
                    case SHARP_RIGHT:
                    case VEER_RIGHT:
                        indicationText = resources.getString(R.string.turn_right);
                        break;
                    case BACKWARD:
                        indicationText = resources.getString(R.string.turn_around);
                        break;
                }
                int metres1 = (int) Math.ceil(indication.getDistance());
                if (indication.getDistance() > 0) {
                    // The conjunction is added only after a turn phrase, so a turn with an
                    // unlisted orientation starts directly with the distance.
                    if (!indicationText.isEmpty()) {
                        indicationText += " " + resources.getString(R.string.conjunction_and) + " ";
                    }
                    indicationText += resources.getQuantityString(R.plurals.metre, metres1,
                            metres1) + " " + resources.getString(R.string.go_ahead);
                }
                break;
            case CHANGE_FLOOR:
                // The floor count comes first and the up or down verb after it; a walking
                // distance, if positive, is joined with the conjunction.
                int diffLevel = Math.abs(indication.getDistanceToNextLevel());
                indicationText = resources.getQuantityString(R.plurals.floor, diffLevel, diffLevel);
                if (indication.getDistanceToNextLevel() > 0) {
                    indicationText += " " + resources.getString(R.string.go_up);
                } else if (indication.getDistanceToNextLevel() < 0) {
                    indicationText += " " + resources.getString(R.string.go_down);
                }

                if (indication.getDistance() > 0.0) {
                    int metres2 = (int) Math.ceil(indication.getDistance());
                    indicationText += " " + resources.getString(R.string.conjunction_and) + " "
                            + resources.getQuantityString(R.plurals.metre, metres2,
                            metres2) + " " + resources.getString(R.string.go_ahead);
                }
                break;
            case END:
                int metres3 = (int) Math.ceil(indication.getDistance());
                indicationText =
                        resources.getString(R.string.end) + ", " +
                                resources.getQuantityString(R.plurals.metre, metres3, metres3) +
                                " " + resources.getString(R.string.go_ahead);
                break;
            default:
                indicationText = resources.getString(R.string.undefined);
                break;
        }
        return indicationText;
    }

    public static String indicationText(Context context, ELanguage language, Indication indication) {
        // Only EN chooses English; TR and every other value get Turkish. A null language throws
        // NullPointerException when the switch runs.
        switch (language) {
            case TR:
                return turkishIndicationText(context, indication);
            case EN:
                return englishIndicationText(context, indication);
            default:
                return turkishIndicationText(context, indication);
        }
    }

    /**
     * This function calculates the distance between two
     * points, given their latitude and longitude
     * The distance is returned in meters
     */
    public static double haversineDistance(double lat1, double lat2, double lon1, double lon2) {
        // Parameters come as both latitudes, then both longitudes, in degrees. R is the Earth
        // radius in kilometres, so the final multiply by 1000 yields metres: one degree of
        // latitude gives about 111195 m.
        double R = 6371;
        double dLat = Math.toRadians((lat2 - lat1));
        double dLon = Math.toRadians((lon2 - lon1));
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // atan2 of sqrt(a) and sqrt(1 - a) gives the central angle in radians, which the radius
        // turns into an arc length.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return (R * c * 1000);
    }

    /**
     * This method calculate the distance between
     * two points, in meters
     */
    public static double pointDistance(Point p1, Point p2) {
        // Euclidean distance between the cartesian coordinates, narrowed to float and widened back
        // to double on return; it is in metres only if those coordinates are.
        PointF res = new PointF();
        res.x = Double.valueOf(p2.getCartesianCoordinate().getX() - p1.getCartesianCoordinate().getX()).floatValue();
        res.y = Double.valueOf(p2.getCartesianCoordinate().getY() - p1.getCartesianCoordinate().getY()).floatValue();
        return vectorLength(res);
    }

    public static float distanceToPoint(float metersX, float metersY, Point p1) {
        PointF result = new PointF();
        // The float minus the double coordinate is computed in double and then narrowed to float.
        result.x = Double.valueOf(metersX - p1.getCartesianCoordinate().getX()).floatValue();
        result.y = Double.valueOf(metersY - p1.getCartesianCoordinate().getY()).floatValue();
        return vectorLength(result);
    }


    /**
     * Same computation as distanceToPoint, taking the coordinate from a Location instead of a
     * Point.
     */
    public static float distanceToLocation(float metersX, float metersY, Location l) {
        PointF result = new PointF();
        result.x = Double.valueOf(metersX - l.getCartesianCoordinate().getX()).floatValue();
        result.y = Double.valueOf(metersY - l.getCartesianCoordinate().getY()).floatValue();
        return vectorLength(result);
    }

    public static int dpToPx(Context context, int dp) {
        // The cast truncates: 10 dp at density 2.625 is 26.25 px and returns 26.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp,
                context.getResources().getDisplayMetrics());
    }

    public static Bitmap drawableToBitmap(Context context, int dp, int drawableId) {
        Drawable drawable = context.getDrawable(drawableId);

        // The bitmap is always square, so a drawable that is not square is stretched to fill it.
        final int SIZE = dpToPx(context, dp);
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, SIZE, SIZE);
        drawable.draw(canvas);

        return bitmap;
    }

    public static BitmapDescriptor vectorToDescriptor(Context context, int id) {
        // The cast throws ClassCastException if the resource is not a VectorDrawable. The bitmap
        // uses the drawable's intrinsic size in pixels, not a dp value.
        VectorDrawable vectorDrawable = (VectorDrawable) context.getDrawable(id);
        int h = vectorDrawable.getIntrinsicHeight();
        int w = vectorDrawable.getIntrinsicWidth();
        vectorDrawable.setBounds(0, 0, w, h);
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        vectorDrawable.draw(canvas);

        return BitmapDescriptorFactory.fromBitmap(bm);
    }

    public static float dotProduct(PointF p1, PointF p2) {
        // For example, (3,4) with itself gives 25, whose square root vectorLength returns as 5.
        return p1.x * p2.x + p1.y * p2.y;
    }

    public static float vectorLength(PointF p) {
        return Double.valueOf(Math.sqrt(dotProduct(p, p))).floatValue();
    }

    public static Calendar createMondayCalendar() {
        // Current time in the default zone and locale; only the first day of the week changes,
        // which affects week-based fields only.
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        return calendar;
    }

    public static Integer getDefaultFloor(Building building) {
        Integer floorId = 0;
        try {
            // A missing "default_floor" key passes null to Integer.valueOf, which throws
            // NumberFormatException; that and any other failure leave the floor at 0.
            floorId = Integer.valueOf(building.getCustomFields().get("default_floor"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return floorId;
    }

    public static DialogConfig findDialogConfig(int code) {
        // The map must already be filled; when neither the code nor DEFAULT_KEY is registered,
        // this returns null.
        DialogConfig dialogConfig = NavigationCodes.dialogConfigByCode.get(code);
        if (dialogConfig == null) {
            dialogConfig = NavigationCodes.dialogConfigByCode.get(NavigationCodes.DEFAULT_KEY);
        }
        return dialogConfig;
    }

    public static void executeIfOnline(Context ctx, ResultCallback<Void> resultCb) {
        //Comprobacion de conexion
        if(isNetworkAvailable(ctx)){
            // ConnectionTask receives the context and callback and is run with a single null
            // argument; results come back through resultCb.
            new ConnectionTask(ctx,resultCb).execute((Void) null);
        }else {
            // Offline, the callback fails at once on the calling thread with NO_CONNECTION (3003)
            // and no task is created.
            resultCb.onError(NavigationCodes.NO_CONNECTION,"no available connection");
        }

    }

    /**
     * Network Connection Check
     * */

    public static boolean isNetworkAvailable(Context ctx){
        ConnectivityManager connectivityManager =
                (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo needs the ACCESS_NETWORK_STATE permission and returns null when
        // there is no default network, which yields false.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected();
    }

}
