package myapp.cpartner.zygimantas.beacons;

import java.util.ArrayList;

/**
 * Flags and loaded lists shared by the screens. The shop lists are parallel: index i in each
 * describes one shop. child0 to child7 are parallel the same way, one order per index.
 */
public class Variables {
    public static boolean allow = true;
    public static boolean logout = false;
    public static boolean notification_on = false;
    public static boolean ranging = false;

    public static final ArrayList<String> shop_ID = new ArrayList<>();
    public static final ArrayList<String> shop_img = new ArrayList<>();
    public static final ArrayList<String> shop_mac = new ArrayList<>();
    public static final ArrayList<String> shop = new ArrayList<>();
    public static final ArrayList<String> shop2 = new ArrayList<>();
    public static final ArrayList<String> shop3 = new ArrayList<>();

    public static final ArrayList<String> child0 = new ArrayList<>();
    public static final ArrayList<String> child1 = new ArrayList<>();
    public static final ArrayList<String> child2 = new ArrayList<>();
    public static final ArrayList<String> child3 = new ArrayList<>();
    public static final ArrayList<String> child4 = new ArrayList<>();
    public static final ArrayList<String> child5 = new ArrayList<>();
    public static final ArrayList<String> child6 = new ArrayList<>();
    public static final ArrayList<String> child7 = new ArrayList<>();

    public static void clear() {
        shop_ID.clear();
        shop_img.clear();
        shop_mac.clear();
        shop.clear();
        shop2.clear();
        shop3.clear();
    }

    public static void clear_child() {
        child0.clear();
        child1.clear();
        child2.clear();
        child3.clear();
        child4.clear();
        child5.clear();
        child6.clear();
        child7.clear();
    }
}
