package myapp.cpartner.zygimantas.beacons;

/**
 * The signed-in user, the linked Facebook profile and the last location look-up, shared by all
 * screens. The screens save these fields in the "PocketMoney" preferences and read them back.
 */
public class Data {
    public static String user_email;
    public static String user_name;
    public static String user_city;
    public static String user_facebook;

    public static String facebook_id;
    public static String facebook_email;
    public static String facebook_name;

    public static double lat_data;
    public static double lng_data;
    public static String city_data;
}
