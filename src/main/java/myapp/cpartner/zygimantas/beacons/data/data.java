/*
 * Holds one answer of the service in public fields, with a nested type for each kind of record.
 * Fields that are not filled keep Java's defaults: null for the lists and records, and 0 for code.
 */
package myapp.cpartner.zygimantas.beacons.data;

import java.util.List;

/** The service's answer: a code and message, and the part that the endpoint fills. */
public class data {
    public int code;
    public String message;
    public List<Shop> shops;
    public List<Order> orders;
    public User users;
    public LastOrder order;

    public static class Shop {
        public int ID;
        public String image;
        public String mac;
        public String name;
        public String adress;
        public String city;
    }

    /**
     * In the replacement server that ShopTest uses, an order awaiting payment has payment 0, a
     * paid one 1 and a declined one 2.
     */
    public static class Order {
        public int ID;
        public String name;
        public int payment;
        public String cost;
        public String shop;
        public String dater;
        public String products;
        public String prices;
    }

    public static class User {
        public String user_email;
        public String user_nick;
        public String city;
        public String facebook;
    }

    public static class LastOrder {
        public int ID;
        public String cost;
        public String message;
    }
}
