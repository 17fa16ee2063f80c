/*
 * Holds the integer result and error codes used across the app, plus a mutable static map from
 * code to DialogConfig that callers fill and that findDialogConfig in NavigationUtils reads,
 * falling back to the DEFAULT_KEY entry. Every value declared here differs from every other, so
 * any of them can key the map without collision.
 */
package app.navigation;

import java.util.HashMap;
import java.util.Map;

import dialogs.DialogConfig;

/**
 * Codes used across the app and the error dialogs registered by code
 *
 * */
public class NavigationCodes {
    /**
     * These fields are public static but not final, so they are not compile-time constants: they
     * cannot be switch case labels and any code may reassign them. Each sum is evaluated once at
     * class load, for example 1000 + 14 gives 1014.
     */
    public static int ERROR_SERVER     = 1000 + 14;
    public static int SIGN_IN_ERROR    = 1000 + 15;
    public static int ERROR_TIMEOUT    = 1000 + 21;
    public static int WRONG_CONFIRMATION_CODE = 1000 + 22;
    public static int PHONE_NOT_MATCH  = 1000 + 23;
    public static int CONFIRMATION_CODE_EXPIRED = 1000 + 31;
    public static int ERROR_CANCELLED  = 1000 + 41;
    public static int DOCTOR_NOT_FOUND = 1000 + 51;
    public static int APPOINTMENT_NOT_FOUND = 1000 + 52;
    public static int SLOT_NOT_FOUND   = 1000 + 53;
    public static int SLOT_FULL        = 1000 + 61;
    public static int HOSPITAL_NOT_FOUND = 1000 + 71;

    public static int HOSPITAL_GROUP_NOT_FOUND = 2000;
    public static int REQUEST_ERROR    = 2001;
    public static int RESPONSE_ERROR   = 2002;
    public static int SERVER_ERROR     = 2003;
    public static int NO_INTERNET_CONNECTION = 2004;
    public static int DATA_ERROR       = 2005;
    public static int INTERNAL_ERROR   = 2006;
    public static int PROCESS_ERROR    = 2007;
    public static int BUILDING_INFO_ERROR = 2008;
    public static int LOCATION_SETTING_ERROR = 2009;
    public static int LOCATION_PERMISSION_ERROR = 2010;
    public static int NO_LOCATION      = 2011;

    public static int PHARMACY_NOT_FOUND = 20012;
    public static int PHARMACY_LIST_NOT_FOUND = 20014;

    public static int TASK_CANCELED    = 3000;
    public static int GENERAL_WARNING  = 3001;
    public static int TRY_AGAIN        = 3002;
    public static int NO_CONNECTION    = 3003;

    //Key Id's
    public static int DEFAULT_KEY      = 1001;
    /**
     * This group covers 1002 to 1005 and 1011 to 1013, values that sit below the 1014-and-up codes
     * at the top of the class.
     */
    public static int GENERAL_ERROR    = 1002;
    public static int SESSION_ERROR    = 1003;
    public static int SERVICE_ERROR    = 1004;
    public static int IMAGE_ERROR      = 1005;
    public static int RECORDED_USER_ERROR = 1011;
    public static int USER_NOT_FOUND   = 1012;
    public static int EMAIL_NOT_MATCH  = 1013;
    public static int LOCATION_NOT_FOUND = 2012;

    //Codes of tasks and searches
    public static int NOT_READY        = 4000;
    /**
     * Codes 4001 to 4006 follow NOT_READY at 4000 in steps of one.
     */
    public static int PARSE_ERROR      = 4001;
    public static int ERROR_MALFORMED_URL = 4002;
    public static int ERROR_PROTOCOL   = 4003;
    public static int ERROR_IO         = 4004;
    public static int ERROR_GENERAL    = 4005;
    public static int ERROR_JSON       = 4006;




    /**
     *  HashMap for associating error dialogs with their codes
     * */

    public static Map<Integer,DialogConfig> dialogConfigByCode = new HashMap<>();


}
