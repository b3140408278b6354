package taxiserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the taxi company's server (the app's manifest "host"), written from the app's callers.
 * Keeps its state in memory, seeded from the data files in stubs/server/data, and answers
 * https://HOST/ajax/*.php (http too, but confirm_code.php) and the content pages /?ajax&id=N.
 * Beside the app's endpoints it has a console for the systems that are not rebuilt here:
 * /console/sms?phone=P (the SMS gateway's outbox: the last code sent to P) and /console/advance?order_id=N
 * (the dispatching system: moves an order to its next status), /console/pushes?order_id=N (the pushes the
 * app reported as received). It also stands in for the routing server
 * (/route/v1/driving/lon,lat;lon,lat...): straight segments through the given points, and for the crash
 * collector (/stack_trace/upload.php keeps each report; /console/crashes lists them). /console/cleartext lists
 * the app's calls that came on plain http (and forgets them).
 */
public class TaxiServer {

    final JsonObject company;
    final JsonArray streets, places, drivers, promoCodes;
    final JsonObject pages;
    final Map<String, Account> accounts = new HashMap<>();
    final Map<String, String> smsOutbox = new HashMap<>();
    final Map<String, Integer> codeAttempts = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    final List<Order> orders = new ArrayList<>();
    final Map<String, Double> quotes = new HashMap<>();
    final Map<String, Double> bookingIncreases = new HashMap<>();

    static class Order {
        long id, cityId, createTime, orderTime, driverReceiveTime, boardingTime2, boardingTime3;
        String phone, entrance, paymentType, cardBindingId;
        int status, boardingTime, freeWaiting;
        double fixPrice, total, bonuses, estimate;
        final JsonArray addresses = new JsonArray();
        final JsonArray carOptions = new JsonArray();
        JsonObject driver, feedback;
    }

    static class Account {
        String phone, key, referralCode;
        double balance, bonuses;
        final List<JsonObject> cards = new ArrayList<>();
        final List<JsonObject> favorites = new ArrayList<>();
        final List<String> usedPromoCodes = new ArrayList<>();
    }

    /** Card binding sessions of the bank's payment page stand-in: session → account. */
    final Map<String, Account> cardSessions = new HashMap<>();
    long nextFavoriteId = 1;

    private static TaxiServer running;

    TaxiServer(String dataDir) throws IOException {
        company = read(dataDir, "company.json").getAsJsonObject();
        streets = read(dataDir, "streets.json").getAsJsonArray();
        places = read(dataDir, "places.json").getAsJsonArray();
        drivers = read(dataDir, "drivers.json").getAsJsonArray();
        promoCodes = read(dataDir, "promo_codes.json").getAsJsonArray();
        pages = read(dataDir, "pages.json").getAsJsonObject();
    }

    private static JsonElement read(String dir, String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dir, name)), StandardCharsets.UTF_8));
    }

    /** Starts the server once for this JVM; a server already listening on the ports is used as it is. */
    public static synchronized void ensureStarted() throws Exception {
        if (running != null) return;
        TaxiServer server = new TaxiServer(System.getProperty("stub.data", "stubs/server/data"));
        try {
            server.listen(Integer.getInteger("stub.httpPort", 80), Integer.getInteger("stub.httpsPort", 443),
                    System.getProperty("javax.net.ssl.trustStore"), System.getProperty("javax.net.ssl.trustStorePassword", "changeit"));
        } catch (BindException alreadyRunning) {
            System.out.println("[stub] ports taken: using the server already running");
        }
        running = server;
    }

    public static void main(String[] args) throws Exception {
        ensureStarted();
    }

    void listen(int httpPort, int httpsPort, String keystore, String password) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        https.setExecutor(Executors.newCachedThreadPool());
        http.start();
        https.start();
        System.out.println("[stub] taxi server on http://localhost:" + httpPort + " and https://localhost:" + httpsPort);
    }

    /** A request's parameters: the query and the form body; keys such as to[] repeat. */
    static class Params {
        final Map<String, List<String>> values = new LinkedHashMap<>();

        Params(String... encoded) {
            for (String part : encoded) {
                if (part == null || part.isEmpty()) continue;
                for (String pair : part.split("&")) {
                    int eq = pair.indexOf('=');
                    String k = eq < 0 ? pair : pair.substring(0, eq);
                    String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                    values.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
                }
            }
        }

        String get(String key) {
            List<String> v = values.get(key);
            return v == null ? "" : v.get(0);
        }

        List<String> all(String key) {
            return values.getOrDefault(key, new ArrayList<>());
        }

        long getLong(String key, long def) {
            try {
                return Long.parseLong(get(key).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Params p = new Params(ex.getRequestURI().getRawQuery(), body);
        String path = ex.getRequestURI().getPath();
        Object answer;
        try {
            synchronized (this) {
                answer = answer(path, p, ex);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", String.valueOf(e));
            return;
        }
        if (answer == null) {
            reply(ex, 404, "text/plain", "not found");
        } else if (answer instanceof Redirect) {
            reply(ex, 302, "text/plain", "");
        } else if (answer instanceof JsonElement) {
            reply(ex, 200, "application/json; charset=utf-8", new Gson().toJson((JsonElement) answer));
        } else {
            reply(ex, 200, (answer.toString().startsWith("<html>") ? "text/html" : "text/plain") + "; charset=utf-8", answer.toString());
        }
    }

    static void reply(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    Object answer(String path, Params p, HttpExchange ex) {
        boolean https = ex instanceof com.sun.net.httpserver.HttpsExchange;
        if (!https && (path.startsWith("/ajax/") || path.equals("/"))) cleartext.add(path);
        switch (path) {
            case "/ajax/get_cities.php": return getCities();
            case "/ajax/request_code.php": return requestCode(p);
            case "/ajax/confirm_code.php": return https ? confirmCode(p) : null;
            case "/ajax/get_accounting.php": return getAccounting(p);
            case "/ajax/check_adres.php": return checkAddress(p);
            case "/ajax/get_adres.php": return suggestAddresses(p);
            case "/ajax/get_address_by_lonlat.php": return addressAt(p);
            case "/ajax/get_distance.php": return getDistance(p);
            case "/ajax/get_increase_defer.php": return increaseDefer(p);
            case "/ajax/add_order.php": return addOrder(p);
            case "/ajax/get_current_orders.php": return getOrders(p);
            case "/ajax/get_nearest_drivers.php": return nearestDrivers(p);
            case "/ajax/cancel_order.php": return cancelOrder(p);
            case "/ajax/send_feedback.php": return sendFeedback(p);
            case "/ajax/push_status.php": return pushStatus(p);
            case "/console/advance": return advance(p.getLong("order_id", 0));
            case "/ajax/activate_promo.php": return activatePromo(p);
            case "/ajax/get_favorites.php": return getFavorites(p);
            case "/ajax/add2favorites.php": return addFavorite(p);
            case "/ajax/remove_from_favorites.php": return removeFavorite(p);
            case "/ajax/add_card.php": return addCard(p);
            case "/ajax/delete_card.php": return deleteCard(p);
            case "/bank/pay": return cardPage(p);
            case "/bank/bind": return bindCard(p, ex);
            case "/bank/finish.html": return "<html><body>Карта привязана</body></html>";
            case "/": return p.values.containsKey("ajax") && pages.has(p.get("id")) ? obj("body", pages.get(p.get("id")).getAsString()) : null;
            case "/console/pushes": return String.join("\n", pushReports.stream().filter(r -> r.startsWith(p.get("order_id") + ":")).toArray(String[]::new));
            case "/console/sms": return smsOutbox.getOrDefault(normalisePhone(p.get("phone")), "");
            case "/stack_trace/upload.php": crashReports.add(p.values.toString()); return "OK";
            case "/console/crashes": return String.join("\n", crashReports);
            case "/console/cleartext": String seen = String.join("\n", cleartext); cleartext.clear(); return seen;
            default: return path.startsWith("/route/v1/driving/") ? route(path.substring("/route/v1/driving/".length())) : null;
        }
    }

    // ---- helpers -------------------------------------------------------------------------

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else o.addProperty((String) kv[i], String.valueOf(v));
        }
        return o;
    }

    /** Arrays the app reads up to length()-1 end with one terminator element. */
    static JsonArray terminated(JsonArray items) {
        JsonArray a = items.deepCopy();
        a.add(new JsonObject());
        return a;
    }

    JsonObject city(long id) {
        for (JsonElement c : company.getAsJsonArray("cities")) {
            if (c.getAsJsonObject().get("id").getAsLong() == id) return c.getAsJsonObject();
        }
        return company.getAsJsonArray("cities").get(0).getAsJsonObject();
    }

    static String normalisePhone(String phone) {
        String digits = phone.replaceAll("[^0-9]", "");
        if (digits.length() == 11 && (digits.startsWith("8") || digits.startsWith("7"))) digits = digits.substring(1);
        return digits.length() == 10 ? "+7" + digits : "";
    }

    /** The signed-in account of a request (login and key), or null. */
    Account account(Params p) {
        Account a = accounts.get(p.get("login"));
        return a != null && a.key.equals(p.get("key")) ? a : null;
    }

    String randomDigits(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append(random.nextInt(10));
        return s.toString();
    }

    // ---- cities and accounts --------------------------------------------------------------

    JsonObject getCities() {
        JsonArray cities = new JsonArray();
        for (JsonElement c : company.getAsJsonArray("cities")) {
            JsonObject city = c.getAsJsonObject().deepCopy();
            city.remove("rates");
            city.add("car_options", terminated(city.getAsJsonArray("car_options")));
            cities.add(city);
        }
        return obj("current_time", System.currentTimeMillis() / 1000,
                "prog_title", company.get("prog_title").getAsString(),
                "share_msg", company.get("share_msg").getAsString(),
                "driver_fails", company.getAsJsonArray("driver_fails"),
                "cities", terminated(cities));
    }

    JsonObject requestCode(Params p) {
        String phone = normalisePhone(p.get("phone"));
        if (phone.isEmpty()) return obj("result", 0, "error", "Неверный номер телефона");
        String code = randomDigits(4);
        smsOutbox.put(phone, code);
        codeAttempts.put(phone, 0);
        System.out.println("[stub] SMS to " + phone + ": code " + code);
        return obj("result", 1, "brand", company.get("prog_title").getAsString(), "phone", phone);
    }

    JsonObject confirmCode(Params p) {
        String phone = normalisePhone(p.get("phone"));
        String code = smsOutbox.get(phone);
        if (code == null) return obj("result", -2);
        int attempts = codeAttempts.merge(phone, 1, Integer::sum);
        if (attempts > 3) {
            smsOutbox.remove(phone);
            return obj("result", -3);
        }
        if (!code.equals(p.get("code").trim())) return obj("result", -1);
        smsOutbox.remove(phone);
        Account a = accounts.get(phone);
        JsonObject city = city(p.getLong("city_id", 0));
        double added = 0;
        if (a == null) {
            a = new Account();
            a.phone = phone;
            a.referralCode = "P" + phone.substring(phone.length() - 4) + randomDigits(2);
            added = city.has("welcome_bonuses") ? city.get("welcome_bonuses").getAsDouble() : 0;
            a.bonuses = added;
            for (Account referrer : accounts.values()) {
                if (!p.get("referrer").isEmpty() && referrer.referralCode.equals(p.get("referrer"))) {
                    JsonElement partner = city.get("partner_bonuses");
                    if (partner != null) referrer.bonuses += partner.getAsDouble();
                }
            }
            accounts.put(phone, a);
        }
        a.key = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        return obj("result", 1, "phone", phone, "key", a.key, "currency", "RUR", "added_bonuses", added, "bonuses", a.bonuses);
    }

    JsonObject getAccounting(Params p) {
        Account a = account(p);
        if (a == null) return obj("result", -1, "error", "Нет доступа");
        JsonArray cards = new JsonArray();
        a.cards.forEach(cards::add);
        return obj("balance", a.balance, "bonuses", a.bonuses, "referal_code", a.referralCode, "cards", cards);
    }

    // ---- addresses -------------------------------------------------------------------------

    /** A geocoded address: result 1 exact, 2 street without a house, 3 a place, 0 not found. */
    static class Found {
        int result;
        double lon, lat;
        String text;
        JsonObject street;
    }

    static double km(double lon1, double lat1, double lon2, double lat2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    String cityPrefix(long cityId) {
        JsonElement d = city(cityId).get("default_city");
        return d == null || d.getAsString().isEmpty() ? "" : d.getAsString() + ", ";
    }

    static double[] housePoint(JsonObject street, int house) {
        JsonArray step = street.getAsJsonArray("step");
        return new double[]{street.get("lon").getAsDouble() + house * step.get(0).getAsDouble(),
                street.get("lat").getAsDouble() + house * step.get(1).getAsDouble()};
    }

    /** Reads "[city, ]street[, house]" or a place's name against the city's streets and places. */
    Found geocode(String q, long cityId) {
        Found f = new Found();
        List<String> parts = new ArrayList<>();
        for (String part : q.split(",")) if (!part.trim().isEmpty()) parts.add(part.trim());
        String prefix = cityPrefix(cityId).replace(", ", "");
        if (!parts.isEmpty() && parts.get(0).equalsIgnoreCase(prefix)) parts.remove(0);
        if (parts.isEmpty()) return f;
        for (JsonElement e : places) {
            JsonObject place = e.getAsJsonObject();
            if (place.get("city_id").getAsLong() == cityId && place.get("name").getAsString().equalsIgnoreCase(parts.get(0))) {
                f.result = 3;
                f.lon = place.get("lon").getAsDouble();
                f.lat = place.get("lat").getAsDouble();
                f.text = cityPrefix(cityId) + place.get("name").getAsString();
                return f;
            }
        }
        for (JsonElement e : streets) {
            JsonObject street = e.getAsJsonObject();
            if (street.get("city_id").getAsLong() != cityId || !street.get("name").getAsString().equalsIgnoreCase(parts.get(0))) continue;
            f.street = street;
            f.text = cityPrefix(cityId) + street.get("name").getAsString();
            int house = parts.size() > 1 && parts.get(1).matches("[0-9]+") ? Integer.parseInt(parts.get(1)) : 0;
            if (house >= 1 && house <= street.get("houses").getAsInt()) {
                double[] point = housePoint(street, house);
                f.result = 1;
                f.lon = point[0];
                f.lat = point[1];
                f.text += ", " + house;
            } else {
                f.result = 2;
                f.lon = street.get("lon").getAsDouble();
                f.lat = street.get("lat").getAsDouble();
            }
            return f;
        }
        return f;
    }

    JsonObject checkAddress(Params p) {
        Found f = geocode(p.get("q"), p.getLong("city_id", 0));
        return obj("result", f.result, "lon", f.lon, "lat", f.lat);
    }

    /** Suggestions, a line each: "display|insert"; a query that is already an exact address gets just itself. */
    String suggestAddresses(Params p) {
        long cityId = p.getLong("city_id", 0);
        String q = p.get("q").trim();
        Found f = geocode(q, cityId);
        if (f.result == 1 || f.result == 3) return f.text;
        String typed = q.toLowerCase();
        String prefix = cityPrefix(cityId).toLowerCase();
        if (typed.startsWith(prefix)) typed = typed.substring(prefix.length());
        typed = typed.split(",")[0].trim();
        StringBuilder lines = new StringBuilder();
        for (JsonArray list : new JsonArray[]{streets, places}) {
            for (JsonElement e : list) {
                JsonObject item = e.getAsJsonObject();
                String name = item.get("name").getAsString();
                if (item.get("city_id").getAsLong() == cityId && name.toLowerCase().contains(typed)) {
                    lines.append(name).append('|').append(cityPrefix(cityId)).append(name).append('\n');
                }
            }
        }
        return lines.toString().trim();
    }

    /** The nearest house (within 300 m) or place (within 200 m) to a point; "" for none. */
    String addressAt(Params p) {
        double lon = Double.parseDouble(p.get("lon")), lat = Double.parseDouble(p.get("lat"));
        long cityId = p.getLong("city_id", 0);
        String best = "";
        double bestKm = 0.3;
        for (JsonElement e : streets) {
            JsonObject street = e.getAsJsonObject();
            if (street.get("city_id").getAsLong() != cityId) continue;
            for (int house = 1; house <= street.get("houses").getAsInt(); house++) {
                double[] point = housePoint(street, house);
                double d = km(lon, lat, point[0], point[1]);
                if (d < bestKm) {
                    bestKm = d;
                    best = cityPrefix(cityId) + street.get("name").getAsString() + ", " + house;
                }
            }
        }
        for (JsonElement e : places) {
            JsonObject place = e.getAsJsonObject();
            double d = km(lon, lat, place.get("lon").getAsDouble(), place.get("lat").getAsDouble());
            if (place.get("city_id").getAsLong() == cityId && d < Math.min(bestKm, 0.2)) {
                bestKm = d;
                best = cityPrefix(cityId) + place.get("name").getAsString();
            }
        }
        return best;
    }

    // ---- prices -----------------------------------------------------------------------------

    /** The i-th point of a request's route: its "lon;lat" where given (an exact point), else its geocoded address. */
    Found locate(Params p, int i, long cityId) {
        List<String> lonlat = p.all("lonlat[]");
        String ll = i < lonlat.size() ? lonlat.get(i) : "";
        if (ll.isEmpty()) return geocode(p.all("to[]").get(i), cityId);
        Found f = new Found();
        f.result = 1;
        f.lon = Double.parseDouble(ll.split(";")[0]);
        f.lat = Double.parseDouble(ll.split(";")[1]);
        return f;
    }

    /** The route's points, leaving out addresses that are not found. */
    List<double[]> routePoints(Params p, long cityId, boolean[] exact) {
        List<double[]> points = new ArrayList<>();
        exact[0] = true;
        for (int i = 0; i < p.all("to[]").size(); i++) {
            Found f = locate(p, i, cityId);
            if (f.result == 0) {
                exact[0] = false;
                continue;
            }
            if (f.result == 2) exact[0] = false;
            points.add(new double[]{f.lon, f.lat});
        }
        return points;
    }

    JsonObject getDistance(Params p) {
        long cityId = p.getLong("city_id", 0);
        JsonObject city = city(cityId), rates = city.getAsJsonObject("rates");
        boolean[] exact = new boolean[1];
        List<double[]> points = routePoints(p, cityId, exact);
        double cLon = city.get("default_lon").getAsDouble(), cLat = city.get("default_lat").getAsDouble();
        double radius = rates.get("radius_km").getAsDouble();
        double distance = 0, suburb = 0;
        for (int i = 1; i < points.size(); i++) {
            double[] a = points.get(i - 1), b = points.get(i);
            double leg = km(a[0], a[1], b[0], b[1]) * 1.25;
            distance += leg;
            for (int k = 0; k < 10; k++) {
                double t = (k + 0.5) / 10;
                if (km(cLon, cLat, a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t) > radius) suburb += leg / 10;
            }
        }
        distance = Math.round(distance * 100) / 100.0;
        suburb = Math.round(suburb * 100) / 100.0;
        double minPrice = rates.get("min_price").getAsDouble();
        double price = 0;
        if (points.size() > 1) {
            price = rates.get("base_price").getAsDouble()
                    + Math.max(0, distance - suburb - rates.get("km_included").getAsDouble()) * rates.get("per_km").getAsDouble()
                    + suburb * rates.get("suburb_per_km").getAsDouble();
            price = Math.max(minPrice, Math.round(price));
        }
        double idleSpeed = rates.get("idle_speed").getAsDouble(), idleAfter = rates.get("idle_start_after_seconds").getAsDouble();
        boolean fixed = price > 0 && exact[0] && idleSpeed == 0 && idleAfter == 0;
        String sc = Long.toHexString(random.nextLong());
        quotes.put(sc, price);
        JsonObject answer = obj("distance", distance, "distance_suburb", suburb, "fix_price", fixed ? price : 0,
                "pre_price", price, "min_price", minPrice, "is_zonal", 0, "idle_speed", idleSpeed,
                "idle_start_after_seconds", idleAfter, "sc", sc);
        Account a = account(p);
        if (a != null) answer.addProperty("bonuses", a.bonuses);
        return answer;
    }

    /** The surcharge for a booked time: the city's booking rate, doubled at night (0:00 to 6:00). */
    JsonObject increaseDefer(Params p) {
        double increase = city(p.getLong("city_id", 0)).getAsJsonObject("rates").get("booking_increase").getAsDouble();
        if (p.getLong("hour", 12) < 6) increase *= 2;
        String id = Long.toHexString(random.nextLong());
        bookingIncreases.put(id, increase);
        return obj("id", id, "increase_defer", increase);
    }

    // ---- orders -----------------------------------------------------------------------------

    JsonObject addOrder(Params p) {
        Account a = account(p);
        if (a == null) return obj("error", "Войдите по номеру телефона, чтобы заказать такси");
        long cityId = p.getLong("city_id", 0);
        List<String> to = p.all("to[]"), lonlat = p.all("lonlat[]");
        if (to.isEmpty() || (to.get(0).trim().isEmpty() && (lonlat.isEmpty() || lonlat.get(0).isEmpty()))) {
            return obj("error", "Укажите адрес подачи");
        }
        double bonuses = Double.parseDouble(p.get("bonuses").isEmpty() ? "0" : p.get("bonuses").replace(',', '.'));
        if (bonuses > a.bonuses) return obj("error", "Недостаточно бонусов");
        Order o = new Order();
        o.id = 1000 + orders.size() + 1;
        o.phone = a.phone;
        o.cityId = cityId;
        o.createTime = System.currentTimeMillis() / 1000;
        o.entrance = p.get("entrance");
        o.paymentType = p.get("payment_type");
        o.cardBindingId = p.get("card_binding_id");
        o.bonuses = bonuses;
        o.freeWaiting = city(cityId).getAsJsonObject("rates").get("free_waiting").getAsInt();
        for (int i = 0; i < to.size(); i++) {
            Found f = locate(p, i, cityId);
            o.addresses.add(obj("address", to.get(i), "lat", f.lat, "lon", f.lon));
        }
        o.estimate = quotes.getOrDefault(p.get("sc"), 0.0);
        if (!p.get("fix_price").isEmpty()) o.fixPrice = Double.parseDouble(p.get("fix_price"));
        double quoted = o.fixPrice;
        for (String optionId : p.all("car_option[]")) {
            for (JsonElement e : city(cityId).getAsJsonArray("car_options")) {
                JsonObject option = e.getAsJsonObject();
                if (!option.get("id").getAsString().equals(optionId)) continue;
                o.carOptions.add(obj("title", option.get("title").getAsString()));
                // an option's surcharge on a fixed price: its price_fix plus price_percent of the quote
                if (quoted > 0) o.fixPrice += option.get("price_fix").getAsDouble() + quoted * option.get("price_percent").getAsDouble() / 100;
            }
        }
        long year = p.getLong("year", 0);
        if (year != 0) {
            java.time.LocalDateTime t = java.time.LocalDateTime.of((int) year, (int) p.getLong("month", 1), (int) p.getLong("day", 1),
                    (int) p.getLong("hour", 0), (int) p.getLong("minute", 0));
            o.orderTime = t.atZone(java.time.ZoneId.systemDefault()).toEpochSecond();
            o.status = 7;
            o.fixPrice += o.fixPrice > 0 ? bookingIncreases.getOrDefault(p.get("increase_defer_id"), 0.0) : 0;
        }
        a.bonuses -= bonuses;
        orders.add(o);
        System.out.println("[stub] order " + o.id + " from " + a.phone + ": " + to);
        return obj("order_id", o.id);
    }

    static String dateTime(long unix) {
        return java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                .format(java.time.Instant.ofEpochSecond(unix).atZone(java.time.ZoneId.systemDefault()));
    }

    JsonObject orderJson(Order o) {
        JsonObject d = o.driver == null ? new JsonObject() : o.driver;
        JsonObject j = obj("id", o.id, "status", o.status, "timestamp", System.currentTimeMillis() / 1000, "city_id", o.cityId,
                "create_time", o.createTime, "create_time2", dateTime(o.createTime),
                "order_time_str", o.orderTime == 0 ? "" : dateTime(o.orderTime),
                "find_driver_time", o.driverReceiveTime == 0 ? 0 : o.driverReceiveTime - o.createTime,
                "driver_receive_time", o.driverReceiveTime, "boarding_time", o.boardingTime, "free_waiting", o.freeWaiting,
                "boarding_time2", o.boardingTime2, "boarding_time3", o.boardingTime3,
                "fix_price", o.fixPrice, "total", o.total, "discount", o.bonuses,
                "marka", d.has("marka") ? d.get("marka").getAsString() : "", "model", d.has("model") ? d.get("model").getAsString() : "",
                "nomer", d.has("nomer") ? d.get("nomer").getAsString() : "", "color", d.has("color") ? d.get("color").getAsString() : "",
                "entrance", o.entrance, "addresses", terminated(o.addresses), "car_options", terminated(o.carOptions),
                "last_lat", d.has("lat") && o.status < 4 ? d.get("lat").getAsDouble() : 0,
                "last_lon", d.has("lon") && o.status < 4 ? d.get("lon").getAsDouble() : 0,
                "last_bearing", d.has("bearing") ? d.get("bearing").getAsDouble() : 0);
        if (o.feedback != null) j.add("feedback", o.feedback);
        return j;
    }

    /** One order (id), or the account's orders newest first, 15 a page. */
    JsonObject getOrders(Params p) {
        Account a = account(p);
        JsonArray list = new JsonArray();
        if (a == null) return obj("error", "Нет доступа", "orders", terminated(list));
        List<Order> mine = new ArrayList<>();
        for (int i = orders.size() - 1; i >= 0; i--) {
            Order o = orders.get(i);
            if (o.phone.equals(a.phone) && (p.get("id").isEmpty() || String.valueOf(o.id).equals(p.get("id")))) mine.add(o);
        }
        int from = (int) p.getLong("page", 0) * 15;
        for (int i = from; i < Math.min(mine.size(), from + 15); i++) list.add(orderJson(mine.get(i)));
        return obj("orders", terminated(list));
    }

    Order order(Params p) {
        Account a = account(p);
        for (Order o : orders) {
            if (a != null && o.phone.equals(a.phone) && String.valueOf(o.id).equals(p.get(p.values.containsKey("order_id") ? "order_id" : "id"))) return o;
        }
        return null;
    }

    boolean busy(JsonObject driver) {
        for (Order o : orders) if (o.driver == driver && o.status >= 1 && o.status <= 3) return true;
        return false;
    }

    /** Free drivers of the city within 3 km of the point, nearest first. */
    JsonObject nearestDrivers(Params p) {
        double lon = Double.parseDouble(p.get("lon")), lat = Double.parseDouble(p.get("lat"));
        List<JsonObject> near = new ArrayList<>();
        for (JsonElement e : drivers) {
            JsonObject d = e.getAsJsonObject();
            if (d.get("city_id").getAsLong() == p.getLong("city_id", 0) && !busy(d)
                    && km(lon, lat, d.get("lon").getAsDouble(), d.get("lat").getAsDouble()) < 3) near.add(d);
        }
        near.sort((x, y) -> Double.compare(km(lon, lat, x.get("lon").getAsDouble(), x.get("lat").getAsDouble()),
                km(lon, lat, y.get("lon").getAsDouble(), y.get("lat").getAsDouble())));
        JsonArray list = new JsonArray();
        for (JsonObject d : near) list.add(obj("id", d.get("id"), "lat", d.get("lat"), "lon", d.get("lon"), "bearing", d.get("bearing")));
        return obj("nearest_drivers", terminated(list));
    }

    JsonObject cancelOrder(Params p) {
        Order o = order(p);
        if (o == null) return obj("result", 0, "error", "Заказ не найден");
        if (o.status >= 3 && o.status != 7) return obj("result", 0, "error", "Заказ уже нельзя отменить");
        o.status = 5;
        return obj("result", 1);
    }

    JsonObject sendFeedback(Params p) {
        Order o = order(p);
        if (o == null) return obj("result", "0", "error", "Заказ не найден");
        if (o.status != 4) return obj("result", "0", "error", "Оценить можно только выполненный заказ");
        o.feedback = obj("feedback", p.get("feedback").equals("1") ? "positive" : "negative", "text", p.get("feedback_text"),
                "bad_options", String.join(",", p.all("fail[]")), "ban_driver", p.get("ban_driver"));
        return obj("result", "1");
    }

    final List<String> pushReports = new ArrayList<>();
    /** What the crash collector (the manifest's crash_host) received: each report's fields. */
    final List<String> crashReports = new ArrayList<>();
    /** The app's calls (its account's data, the content pages) that came on plain http, not https; read once. */
    final List<String> cleartext = new ArrayList<>();

    JsonObject pushStatus(Params p) {
        Order o = order(p);
        if (o == null) return obj("result", 0);
        pushReports.add(o.id + ":" + p.get("type"));
        return obj("result", 1);
    }

    /** The dispatcher's step: booked 7 → 0 searching → 1 driver assigned → 2 waiting → 3 riding → 4 done. */
    Object advance(long orderId) {
        Order o = null;
        for (Order each : orders) if (each.id == orderId) o = each;
        if (o == null) return null;
        long now = System.currentTimeMillis() / 1000;
        JsonObject pickup = o.addresses.get(0).getAsJsonObject();
        double lon = pickup.get("lon").getAsDouble(), lat = pickup.get("lat").getAsDouble();
        switch (o.status) {
            case 7: o.status = 0; break;
            case 0:
                JsonObject best = null;
                for (JsonElement e : drivers) {
                    JsonObject d = e.getAsJsonObject();
                    if (d.get("city_id").getAsLong() != o.cityId || busy(d)) continue;
                    if (best == null || km(lon, lat, d.get("lon").getAsDouble(), d.get("lat").getAsDouble())
                            < km(lon, lat, best.get("lon").getAsDouble(), best.get("lat").getAsDouble())) best = d;
                }
                if (best == null) return obj("error", "Нет свободных машин");
                o.driver = best;
                o.status = 1;
                o.driverReceiveTime = now;
                o.boardingTime = 1 + (int) Math.ceil(km(lon, lat, best.get("lon").getAsDouble(), best.get("lat").getAsDouble()) * 2);
                break;
            case 1:
                o.driver.addProperty("lon", lon);
                o.driver.addProperty("lat", lat);
                o.status = 2;
                o.boardingTime2 = now;
                break;
            case 2: o.status = 3; o.boardingTime3 = now; break;
            case 3:
                JsonObject end = o.addresses.get(o.addresses.size() - 1).getAsJsonObject();
                o.driver.addProperty("lon", end.get("lon").getAsDouble());
                o.driver.addProperty("lat", end.get("lat").getAsDouble());
                double waiting = Math.max(0, (o.boardingTime3 - o.boardingTime2) / 60.0 - o.freeWaiting)
                        * city(o.cityId).getAsJsonObject("rates").get("waiting_per_min").getAsDouble();
                o.total = Math.round((o.fixPrice > 0 ? o.fixPrice : o.estimate) + waiting - o.bonuses);
                o.status = 4;
                break;
            default: return obj("error", "Заказ уже завершён");
        }
        System.out.println("[stub] order " + o.id + " is now " + o.status);
        return orderJson(o);
    }

    /** The routing server's stand-in: a route of straight segments through the given points. */
    JsonObject route(String points) {
        JsonArray coordinates = new JsonArray();
        for (String point : points.split(";")) {
            JsonArray xy = new JsonArray();
            xy.add(Double.parseDouble(point.split(",")[0]));
            xy.add(Double.parseDouble(point.split(",")[1]));
            coordinates.add(xy);
        }
        JsonArray routes = new JsonArray();
        routes.add(obj("geometry", obj("type", "LineString", "coordinates", coordinates)));
        return obj("code", "Ok", "routes", routes);
    }

    // ---- promo codes, favourites, cards ---------------------------------------------------

    JsonObject activatePromo(Params p) {
        Account a = account(p);
        if (a == null) return obj("result", -9);
        String code = p.get("code").trim().toUpperCase();
        for (JsonElement e : promoCodes) {
            JsonObject promo = e.getAsJsonObject();
            if (!promo.get("code").getAsString().equals(code)) continue;
            if (a.usedPromoCodes.contains(code)) return obj("result", -2);
            a.usedPromoCodes.add(code);
            a.bonuses += promo.get("bonuses").getAsDouble();
            return obj("result", 1, "bonuses_added", promo.get("bonuses").getAsDouble(), "bonuses", a.bonuses);
        }
        return obj("result", -1);
    }

    JsonObject getFavorites(Params p) {
        Account a = account(p);
        JsonArray list = new JsonArray();
        if (a != null) a.favorites.forEach(list::add);
        return obj("favorites", terminated(list));
    }

    JsonObject addFavorite(Params p) {
        Account a = account(p);
        if (a == null) return obj("result", 0, "error", "Нет доступа");
        JsonObject f = obj("id", nextFavoriteId++, "city_id", p.getLong("city_id", 0), "entrance", p.get("entrance"));
        List<String> addresses = p.all("address[]");
        for (int i = 1; i <= 6; i++) f.addProperty("v" + i, i <= addresses.size() ? addresses.get(i - 1) : "");
        a.favorites.add(f);
        return obj("result", 1, "id", f.get("id"));
    }

    JsonObject removeFavorite(Params p) {
        Account a = account(p);
        if (a == null) return obj("result", 0);
        a.favorites.removeIf(f -> f.get("id").getAsString().equals(p.get("id")));
        return obj("result", 1);
    }

    JsonObject addCard(Params p) {
        Account a = account(p);
        if (a == null) return obj("result", 0, "error", "Нет доступа");
        if (!city(p.getLong("city_id", 0)).getAsJsonArray("paymentTypes").toString().contains("CARD")) {
            return obj("result", 0, "error", "Оплата картой в этом городе недоступна");
        }
        String session = Long.toHexString(random.nextLong());
        cardSessions.put(session, a);
        return obj("result", 1, "url", "http://localhost/bank/pay?session=" + session);
    }

    String cardPage(Params p) {
        if (!cardSessions.containsKey(p.get("session"))) return "<html><body>Сессия не найдена</body></html>";
        return "<html><body><form method=\"post\" action=\"/bank/bind?session=" + p.get("session") + "\">"
                + "<input name=\"pan\"><input name=\"expire\" placeholder=\"MM/YY\"><input name=\"cardholder\">"
                + "<button type=\"submit\">Привязать</button></form></body></html>";
    }

    /** The bank binds the card to the session's account and sends the browser on to finish.html. */
    Object bindCard(Params p, HttpExchange ex) {
        Account a = cardSessions.remove(p.get("session"));
        String pan = p.get("pan").replaceAll("[^0-9]", "");
        String[] expire = p.get("expire").split("/");
        if (a == null || pan.length() < 16 || expire.length != 2) return "<html><body>Ошибка привязки карты</body></html>";
        a.cards.add(obj("binding_id", Long.toHexString(random.nextLong()), "pan", pan.substring(0, 4) + " **** **** " + pan.substring(pan.length() - 4),
                "expire", "20" + expire[1].trim() + expire[0].trim(), "cardholder", p.get("cardholder").toUpperCase()));
        ex.getResponseHeaders().set("Location", "http://localhost/bank/finish.html?session=" + p.get("session"));
        return new Redirect();
    }

    static class Redirect {
    }

    JsonObject deleteCard(Params p) {
        Account a = account(p);
        if (a == null) return obj("result", 0);
        a.cards.removeIf(c -> c.get("binding_id").getAsString().equals(p.get("binding_id")));
        return obj("result", 1);
    }
}
