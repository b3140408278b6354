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
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Signs the phone in on another device, which gives the account a new key. */
    static void signInElsewhere(String phone) throws Exception {
        post("http://localhost/ajax/request_code.php", "phone=" + phone.replace("+", "%2B") + "&dev_id=other&lang=ru&city_id=1");
        String code = AppHost.console("/console/sms?phone=" + phone.replace("+", "%2B"));
        post("https://localhost/ajax/confirm_code.php", "phone=" + phone.replace("+", "%2B") + "&dev_id=other&code=" + code + "&lang=ru&referrer=&city_id=1");
    }
}
