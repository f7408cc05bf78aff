// Working replacement for the app's servers, which can't be had here: one small HTTP server on this
// machine for the service's *.php endpoints (under /service), the location look-up (/json), the
// merchant's token.php and payment.php (under /merchant) and the shop images (/shop.png). Users
// that register live in it; shops, orders and this machine's location come from a data file.
// Run alone: AppServer PORT DATA_FILE, then point the app at it with the printed settings.
package server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AppServer {

    public static class User {
        public String user_email, user_nick, pass, city, facebook;
        public boolean seen;
        public int notified;
    }

    public static class Shop {
        public int ID;
        public String image, mac, name, adress, city, country;
    }

    /** payment: 0 awaits payment, 1 paid, 2 declined. */
    public static class Order {
        public int ID, payment;
        public String email, name, cost, shop, dater, products, prices;
    }

    public static class Location {
        public double lat, lon;
        public String country;
    }

    /** What the server holds; the data file gives its start. */
    public static class State {
        public Location location;
        public List<Shop> shops = new ArrayList<>();
        public List<User> users = new ArrayList<>();
        public List<Order> orders = new ArrayList<>();
        public List<String> charges = new ArrayList<>();
    }

    public final State state;
    private final Path image;
    private final HttpServer http;
    private final Gson gson = new Gson();

    public AppServer(int port, String dataFile) throws IOException {
        Path data = Paths.get(dataFile);
        state = gson.fromJson(new String(Files.readAllBytes(data), StandardCharsets.UTF_8), State.class);
        image = data.resolveSibling("shop.png");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Points the app at this server: the settings its addresses are read from. */
    public void pointAppHere() {
        System.setProperty("service.url", url() + "/service");
        System.setProperty("location.url", url());
        System.setProperty("shop.url", url() + "/merchant");
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        AppServer server = new AppServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("-Dservice.url=" + server.url() + "/service -Dlocation.url=" + server.url()
                + " -Dshop.url=" + server.url() + "/merchant");
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = form(body.isEmpty() && query != null ? query : body);
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        int status = 200;
        String type = "application/json";
        byte[] out;
        synchronized (state) {
            if (path.equals("/shop.png")) {
                type = "image/png";
                out = Files.readAllBytes(image);
            } else if (path.startsWith("/merchant/")) {
                type = "text/plain";
                String text = merchant(endpoint, params);
                status = text == null ? 402 : 200;
                out = (text == null ? "Payment refused" : text).getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/json")) {
                out = gson.toJson(state.location).getBytes(StandardCharsets.UTF_8);
            } else {
                out = gson.toJson(service(endpoint, params)).getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    /** The merchant's answer as text, or null where it refuses the charge. */
    private String merchant(String endpoint, Map<String, String> params) {
        if (endpoint.equals("token.php")) {
            return UUID.randomUUID().toString();
        }
        String nonce = params.get("payment_method_nonce");
        double amount;
        try {
            amount = Double.parseDouble(params.get("amount"));
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
        if (!endpoint.equals("payment.php") || nonce == null || nonce.isEmpty() || amount <= 0) {
            return null;
        }
        state.charges.add(nonce + " " + params.get("amount"));
        return "Charged " + params.get("amount");
    }

    private Map<String, Object> service(String endpoint, Map<String, String> params) {
        String email = params.get("email");
        User user = null;
        for (User known : state.users) {
            if (known.user_email.equals(email)) {
                user = known;
            }
        }
        switch (endpoint) {
            case "registration.php":
                if (user != null) {
                    return reply(409, "This email is already registered");
                }
                user = new User();
                user.user_email = email;
                user.user_nick = params.get("name");
                user.pass = params.get("pass");
                user.city = params.get("country");
                state.users.add(user);
                return reply(200, "Done");
            case "login.php":
                if (user == null || user.pass == null || !user.pass.equals(params.get("pass"))) {
                    return reply(401, "Wrong email or password");
                }
                Map<String, Object> profile = new LinkedHashMap<>();
                profile.put("user_email", user.user_email);
                profile.put("user_nick", user.user_nick);
                profile.put("city", user.city);
                profile.put("facebook", user.facebook);
                return with(reply(200, "Successfully"), "users", profile);
            case "loginFB.php":
                if (email == null || email.isEmpty()) {
                    return reply(400, "Facebook gave no email");
                }
                if (user == null) {
                    user = new User();
                    user.user_email = email;
                    state.users.add(user);
                }
                user.user_nick = params.get("name");
                user.city = params.get("country");
                return reply(200, "Successfully");
            case "shops.php":
                List<Shop> shops = new ArrayList<>();
                for (Shop shop : state.shops) {
                    if (shop.country.equals(params.get("city"))) {
                        Shop answer = gson.fromJson(gson.toJson(shop), Shop.class);
                        answer.image = answer.image.startsWith("/") ? url() + answer.image : answer.image;
                        shops.add(answer);
                    }
                }
                return shops.isEmpty() ? reply(404, "No shops in this country") : with(reply(200, "Done"), "shops", shops);
            case "payment.php":
                for (Order order : state.orders) {
                    if (String.valueOf(order.ID).equals(params.get("order_ID"))) {
                        order.payment = "YES".equals(params.get("order_status")) ? 1 : 2;
                        return reply(200, "Done");
                    }
                }
                return reply(404, "Unknown order");
            default:
                break;
        }
        if (user == null) {
            return reply(404, "Unknown user");
        }
        List<Order> orders = new ArrayList<>();
        Order unpaid = null;
        for (Order order : state.orders) {
            if (order.email.equals(email)) {
                orders.add(order);
                unpaid = order.payment == 0 && (unpaid == null || order.ID > unpaid.ID) ? order : unpaid;
            }
        }
        switch (endpoint) {
            case "updateUser.php":
                user.facebook = params.get("facebook");
                return reply(200, "Done");
            case "updateStatus.php":
                user.seen = true;
                return reply(200, "Done");
            case "notification.php":
                user.notified++;
                return reply(200, "Done");
            case "orders.php":
                return orders.isEmpty() ? reply(404, "No orders") : with(reply(200, "Done"), "orders", orders);
            case "lastOrder.php":
                if (unpaid == null) {
                    return reply(404, "No order awaits payment");
                }
                Map<String, Object> order = new LinkedHashMap<>();
                order.put("ID", unpaid.ID);
                order.put("cost", unpaid.cost);
                order.put("message", unpaid.products);
                return with(reply(200, "Successfully"), "order", order);
            default:
                return reply(404, "Unknown endpoint");
        }
    }

    private static Map<String, Object> reply(int code, String message) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("code", code);
        reply.put("message", message);
        return reply;
    }

    private static Map<String, Object> with(Map<String, Object> reply, String key, Object value) {
        reply.put(key, value);
        return reply;
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> params = new HashMap<>();
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
