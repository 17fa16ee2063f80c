package app.navigation;

import java.util.HashMap;
import java.util.Map;

import qb.MapHandler;

/**
 * Codes used across the app and the map handlers registered by key
 *
 * */
public class NavigationCodes {
    public static int ERROR_SERVER     = 1000 + 14;
    public static int ERROR_PARSE      = 1000 + 15;
    public static int ERROR_TIMEOUT    = 1000 + 21;
    public static int ERROR_NETWORK    = 1000 + 22;
    public static int ERROR_AUTH       = 1000 + 23;
    public static int ERROR_NOT_FOUND  = 1000 + 31;
    public static int ERROR_CANCELLED  = 1000 + 41;
    public static int STATUS_LOADING   = 1000 + 51;
    public static int STATUS_READY     = 1000 + 52;
    public static int STATUS_DONE      = 1000 + 53;
    public static int STATUS_EMPTY     = 1000 + 61;
    public static int STATUS_FAILED    = 1000 + 71;

    public static int EVENT_2000       = 2000;
    public static int EVENT_2001       = 2001;
    public static int EVENT_2002       = 2002;
    public static int EVENT_2003       = 2003;
    public static int EVENT_2004       = 2004;
    public static int EVENT_2005       = 2005;
    public static int EVENT_2006       = 2006;
    public static int EVENT_2007       = 2007;
    public static int EVENT_2008       = 2008;
    public static int EVENT_2009       = 2009;
    public static int EVENT_2010       = 2010;
    public static int EVENT_2011       = 2011;

    public static int EVENT_20012      = 20012;
    public static int EVENT_20014      = 20014;

    public static int CODE_3000        = 3000;
    public static int CODE_3001        = 3001;
    public static int CODE_3002        = 3002;
    public static int NO_CONNECTION    = 3003;

    //Key Id's
    public static int DEFAULT_KEY      = 1001;
    public static int KEY_1002         = 1002;
    public static int KEY_1003         = 1003;
    public static int KEY_1004         = 1004;
    public static int KEY_1005         = 1005;
    public static int KEY_1011         = 1011;
    public static int KEY_1012         = 1012;
    public static int KEY_1013         = 1013;




    /**
     *  HashMap for associating map handlers with their key ids
     * */

    public static Map<Integer,MapHandler> cartographyByKey = new HashMap<>();


}
