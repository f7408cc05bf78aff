/*
 * Keeps app-wide flags and the shop and order lists as static fields, so every screen reads and
 * writes the same objects for the life of the process. The lists are final, so screens must empty
 * and refill them in place. Any reference taken to a list, such as one passed to an adapter, then
 * keeps seeing the later contents.
 */
package myapp.cpartner.zygimantas.beacons;

import java.util.ArrayList;

/**
 * Flags and loaded lists shared by the screens. The shop lists are parallel: index i in each
 * describes one shop. The order lists are parallel the same way, one order per index.
 */
public class Variables {
    /**
     * These are the values a newly started process has; AppTestBase sets all four back to them
     * before each test.
     */
    public static boolean allow = true;
    public static boolean logout = false;
    public static boolean notification_on = false;
    public static boolean ranging = false;

    public static final ArrayList<String> shop_ID = new ArrayList<>();
    public static final ArrayList<String> shop_img = new ArrayList<>();
    public static final ArrayList<String> shop_mac = new ArrayList<>();
    public static final ArrayList<String> shop = new ArrayList<>();
    public static final ArrayList<String> shop_address = new ArrayList<>();
    public static final ArrayList<String> shop_city = new ArrayList<>();

    public static final ArrayList<String> order_ID = new ArrayList<>();
    public static final ArrayList<String> order_name = new ArrayList<>();
    public static final ArrayList<String> order_payment = new ArrayList<>();
    public static final ArrayList<String> order_cost = new ArrayList<>();
    public static final ArrayList<String> order_shop = new ArrayList<>();
    public static final ArrayList<String> order_date = new ArrayList<>();
    public static final ArrayList<String> order_products = new ArrayList<>();
    public static final ArrayList<String> order_prices = new ArrayList<>();

    /**
     * Empties all six shop lists in one call, so none keeps entries that its parallel lists lost;
     * the order lists stay as they are.
     */
    public static void clear() {
        shop_ID.clear();
        shop_img.clear();
        shop_mac.clear();
        shop.clear();
        shop_address.clear();
        shop_city.clear();
    }

    /**
     * Empties all eight order lists together and leaves the shop lists alone, so orders can be
     * reloaded without the shops.
     */
    public static void clear_orders() {
        order_ID.clear();
        order_name.clear();
        order_payment.clear();
        order_cost.clear();
        order_shop.clear();
        order_date.clear();
        order_products.clear();
        order_prices.clear();
    }
}
