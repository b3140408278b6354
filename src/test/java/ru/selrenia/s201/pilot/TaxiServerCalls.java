package ru.selrenia.s201.pilot;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Calls on the taxi server's replacement as another device would make them. */
class TaxiServerCalls {

    static String post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Enabling output makes the connection send a POST.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // For a status of 400 or higher, such as the 404 or 500 the server sends, this throws
        // instead of returning the body.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Signs the phone in on another device, which gives the account a new key. */
    static void signInElsewhere(String phone) throws Exception {
        // Only "+" is escaped; other characters of the phone go as they are.
        post("https://localhost/ajax/request_code.php", "phone=" + phone.replace("+", "%2B") + "&dev_id=other&lang=ru&city_id=1");
        // This must run after request_code and before confirm_code, which uses the code up.
        String code = AppHost.console("/console/sms?phone=" + phone.replace("+", "%2B"));
        post("https://localhost/ajax/confirm_code.php", "phone=" + phone.replace("+", "%2B") + "&dev_id=other&code=" + code + "&lang=ru&referrer=&city_id=1");
    }

    static String enc(String s) throws Exception {
        return java.net.URLEncoder.encode(s, "UTF-8");
    }

    /** An order placed for the signed-in account, as the app's add_order does; returns its id. */
    static String placeOrder(MainActivity activity, String from, String to) throws Exception {
        // Throws if the app has no signed-in account.
        LaTaxaAccount account = activity.accounts.get(0);
        String answer = post("https://localhost/ajax/add_order.php", "login=" + enc(account.phone) + "&key=" + account.key
                + "&city_id=1&dev_id=a&lang=ru&entrance=&to[]=" + enc(from) + "&lonlat[]=&to[]=" + enc(to)
                + "&lonlat[]=&payment_type=CASH&bonuses=0&fix_price=150&sc=&year=0");
        // Keeps only the digits, so {"order_id":1001} gives "1001"; an answer with no digits, such
        // as an error, gives "".
        return answer.replaceAll("[^0-9]", "");
    }

    /** The dispatcher moves the order to its next status. */
    static void advance(String orderId) throws Exception {
        AppHost.console("/console/advance?order_id=" + orderId);
    }

    /** The order as the server has it. */
    static String order(MainActivity activity, String id) throws Exception {
        LaTaxaAccount account = activity.accounts.get(0);
        return post("https://localhost/ajax/get_current_orders.php", "login=" + enc(account.phone) + "&key=" + account.key + "&id=" + id);
    }
}
