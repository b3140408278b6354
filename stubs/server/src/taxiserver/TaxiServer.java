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
 * http://HOST/ajax/*.php, https for confirm_code.php, and the content pages /?ajax&id=N.
 * Beside the app's endpoints it has a console for the systems that are not rebuilt here:
 * /console/sms?phone=P (the SMS gateway's outbox: the last code sent to P).
 */
public class TaxiServer {

    final JsonObject company;
    final JsonArray streets, places, drivers, promoCodes;
    final JsonObject pages;
    final Map<String, Account> accounts = new HashMap<>();
    final Map<String, String> smsOutbox = new HashMap<>();
    final Map<String, Integer> codeAttempts = new HashMap<>();
    final SecureRandom random = new SecureRandom();

    static class Account {
        String phone, key, referralCode;
        double balance, bonuses;
        final List<JsonObject> cards = new ArrayList<>();
    }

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
        } else if (answer instanceof JsonElement) {
            reply(ex, 200, "application/json; charset=utf-8", new Gson().toJson((JsonElement) answer));
        } else {
            reply(ex, 200, "text/plain; charset=utf-8", answer.toString());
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
        switch (path) {
            case "/ajax/get_cities.php": return getCities();
            case "/ajax/request_code.php": return requestCode(p);
            case "/ajax/confirm_code.php": return https ? confirmCode(p) : null;
            case "/ajax/get_accounting.php": return getAccounting(p);
            case "/console/sms": return smsOutbox.getOrDefault(normalisePhone(p.get("phone")), "");
            default: return null;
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
        double added = 0;
        if (a == null) {
            a = new Account();
            a.phone = phone;
            a.referralCode = "P" + phone.substring(phone.length() - 4) + randomDigits(2);
            added = city(p.getLong("city_id", 0)).has("welcome_bonuses") ? city(p.getLong("city_id", 0)).get("welcome_bonuses").getAsDouble() : 0;
            a.bonuses = added;
            for (Account referrer : accounts.values()) {
                if (!p.get("referrer").isEmpty() && referrer.referralCode.equals(p.get("referrer"))) {
                    JsonElement partner = city(p.getLong("city_id", 0)).get("partner_bonuses");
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
}
