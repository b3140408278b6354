/*
 * Handles Firebase Cloud Messaging token refreshes and data messages. A new token is stored in the
 * app's private preferences and, when an account is saved, sent to the server together with the
 * first stored login. The server host is read from the manifest meta-data. A message carrying an
 * orderId posts a notification keyed by that order. It may open a dialog activity for types "2"
 * and "3", then reports receipt to the server and broadcasts that the order status changed. Both
 * paths read the same preference keys for the first stored account.
 */
package ru.selrenia.s201.pilot;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService
{
    /**
     * Passed to the notification builder on every API level; only API 26 and above create the
     * channel it names.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "ru.selrenia.s201.pilot.notifications";

    /**
     * NotificationChannel exists only from API 26, hence the version check at the call site;
     * re-creating an existing channel does not reset settings the user changed.
     */
    void createNotificationChannels()
    {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String channel_name = getString(R.string.notifications_channel_name);

        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channel_name, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setLightColor(Color.YELLOW);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    @Override
    public void onNewToken(String token)
    {
        super.onNewToken(token);
        // The token is saved before anything can return early, so it is kept even when no request
        // is sent.
        SharedPreferences options = getSharedPreferences("SelreNia", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = options.edit();
        editor.putString("firebase_token", token);
        editor.apply();
        PackageManager pm = this.getPackageManager();
        String host;
        try
        {
            // The host comes from the manifest meta-data key "host"; if the package lookup fails,
            // the method returns with the token already stored.
            ApplicationInfo ai = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            host = (String)bundle.get("host");
        }
        catch(PackageManager.NameNotFoundException e)
        {
            return;
        }

        // The server is told only when at least one account is stored, and only about the first
        // one (suffix _0).
        int accounts_count = options.getInt("accounts_count", 0);
        if (accounts_count > 0)
        {
            String phone = options.getString("phone_0", "");
            String password = options.getString("key_0", "");

            List<HttpRequest.KeyValuePair> pairs = new ArrayList<>(5);
            // A missing city_id is sent as the text "-1".
            pairs.add(new HttpRequest.KeyValuePair("city_id", Long.valueOf(options.getLong("city_id", -1)).toString()));
            pairs.add(new HttpRequest.KeyValuePair("login", phone));
            pairs.add(new HttpRequest.KeyValuePair("dev_id", MainActivity.getDevID(this)));
            pairs.add(new HttpRequest.KeyValuePair("key", password));
            pairs.add(new HttpRequest.KeyValuePair("lang", getString(R.string.lang)));
            // apply() updates the in-memory preferences at once, so this reads back the token
            // written above.
            pairs.add(new HttpRequest.KeyValuePair("firebase_token", options.getString("firebase_token", "")));

            // All four callbacks are empty, so the server's reply and any error are ignored.
            new HttpRequest("https://" + host + "/ajax/get_accounting.php", "POST", pairs, HttpRequest.RequestType.json, new HttpRequest.Callbacks()
                {
                    @Override
                    public void onError(String errorTxt) { }

                    @Override
                    public void onStringResult(String jsonString) {}

                    @Override
                    public void onJSONResult(JSONObject jsonResult) {}

                    @Override
                    public void onCheck(boolean result) {}
                }).start();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        Map<String, String> data = remoteMessage.getData();

        String orderId = data.get("orderId");
        String notificationType = data.get("notificationType");

        // Messages without an orderId are dropped: no notification, no server report and no
        // broadcast.
        if(orderId == null)
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createNotificationChannels();

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(getBaseContext(), NOTIFICATION_CHANNEL_ID);

        notificationBuilder.setContentTitle(remoteMessage.getData().get("title"));
        notificationBuilder.setContentText(remoteMessage.getData().get("body"));
        notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        Intent intent = new Intent(this, MainActivity.class);
          intent.putExtra("orderId", orderId);
        // The id is both the notification id and the PendingIntent request code. "1234" gives
        // 1234, so a later push for the same order replaces its notification and, through
        // FLAG_UPDATE_CURRENT, the intent's extras. A non-numeric orderId falls back to 1.
        int id = 1;
        try
        {
            id = Integer.parseInt(orderId);
        }
        catch (Exception ignored) {}

        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setAutoCancel(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getBaseContext());

        // Any notification already shown for this order is removed before the new one is posted
        // under the same id.
        notificationManager.cancel(id);
        notificationManager.notify(id, notificationBuilder.build());

        // Type "2" opens the car-arrived dialog only when both waiting values are present; they
        // are forwarded as the strings received. FLAG_ACTIVITY_NEW_TASK is needed because the
        // activity is started from a service context.
        if((notificationType != null)&&(notificationType.equals("2")))
            if(data.containsKey("free_waiting_end"))
                if(data.containsKey("waiting_tariff"))
                {
                    Intent fwIntent = new Intent(this, ExternalDialogsActivity.class);
                    fwIntent.putExtra("Type", ExternalDialogsActivity.D_CAR_ARRIVED);
                    fwIntent.putExtra("free_waiting_end", data.get("free_waiting_end"));
                    fwIntent.putExtra("waiting_tariff", data.get("waiting_tariff"));
                    fwIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(fwIntent);
                }

        // Type "3" opens the ride-finished dialog with empty feedback defaults. This branch needs
        // a numeric orderId, since Long.parseLong is not guarded.
        if((notificationType != null)&&(notificationType.equals("3")))
        {
            Intent ratingIntent = new Intent(this, ExternalDialogsActivity.class);
            ratingIntent.putExtra("Type", ExternalDialogsActivity.D_RIDE_FINISHED);
            ratingIntent.putExtra("order_total", remoteMessage.getData().get("total"));
            ratingIntent.putExtra("is_only_feedback", false);
            ratingIntent.putExtra("order_id", Long.parseLong(orderId));
            ratingIntent.putExtra("feedback", 0);
            ratingIntent.putExtra("additional_feedback", "");
            ratingIntent.putExtra("fail_reasons", new int[0]);
            ratingIntent.putExtra("ban_driver", false);
            ratingIntent.putExtra("read_only", false);
            ratingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(ratingIntent);
        }


        SharedPreferences options = getSharedPreferences("SelreNia", Context.MODE_PRIVATE);

        // сообщаем серверу о получении пуша
        String phone = options.getString("phone_0", "");
        String password = options.getString("key_0", "");
        String dev_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

        List<HttpRequest.KeyValuePair> params = new ArrayList<>();
        params.add(new HttpRequest.KeyValuePair("login", phone));
        params.add(new HttpRequest.KeyValuePair("dev_id", dev_id));
        params.add(new HttpRequest.KeyValuePair("key", password));
        params.add(new HttpRequest.KeyValuePair("order_id", orderId));
        params.add(new HttpRequest.KeyValuePair("type", notificationType));

        // Looper.prepare throws if the thread already has a Looper, so it is called only when none
        // exists.
        if(Looper.myLooper() == null)
            Looper.prepare();

        // the process may have been started for this push alone, with no activity to have read the host
        String host = MainActivity.host;
        // On success, the manifest value replaces MainActivity.host; if the lookup fails, the
        // static value is used as is.
        try
        {
            host = (String)getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.get("host");
        }
        catch(PackageManager.NameNotFoundException ignored) {}

        // As with the token request, the reply and any error are ignored.
        new HttpRequest("https://" + host + "/ajax/push_status.php", "POST", params, HttpRequest.RequestType.json, new HttpRequest.Callbacks()
        {
            @Override
            public void onError(String errorTxt) { }

            @Override
            public void onStringResult(String jsonString) {}

            @Override
            public void onJSONResult(JSONObject jsonResult) {}

            @Override
            public void onCheck(boolean result) {}
        }).start();

        // Sent once the report has been started, whatever its outcome, so any registered receiver
        // can refresh the order's state.
        sendBroadcast(new Intent("ru.taxomet.selrenia.order_status_changed"));

    }
}
