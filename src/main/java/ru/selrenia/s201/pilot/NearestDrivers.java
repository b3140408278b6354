/*
 * Polls the server for taxis near the user's position and mirrors them as car markers on the
 * osmdroid map. Each run of updateRunnable posts the position to get_nearest_drivers.php, and the
 * JSON reply updates the shared id-to-marker map: known ids get new end coordinates, new ids get a
 * marker, and ids missing from the reply lose theirs. keep_alive says whether polling should go
 * on, and update_in_progress guards against a second loop while a request is pending. Each reply
 * or error posts the next run after update_interval on the main-looper handler, unless stop_update
 * or a missing position has cleared keep_alive.
 */
package ru.selrenia.s201.pilot;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

class NearestDrivers {

    private final Context context;
    private final long update_interval;
    private boolean keep_alive = false;
    private boolean update_in_progress = false;
    private final NearestDriversCallbacks callback;
    private final MapView osm;
    /**
     * Driver id to marker state; each entry's marker is also in the map's overlays, and both are
     * added and removed together.
     */
    HashMap<Long, CarMarkerInfo> drivers = new HashMap<>();

    private final String city_id, user_key, user_phone, dev_id;

    private final Handler updateHandler;

    interface NearestDriversCallbacks {
        void driversUpdated();
        void pauseAnimation();
        PointD getPosition();
    }

    public NearestDrivers(Context context, long update_interval,
                          MapView osm, String user_phone, String user_key, String dev_id,
                          String city_id, NearestDriversCallbacks ndc) {
        this.callback = ndc;
        this.context = context;
        this.update_interval = update_interval;
        this.osm = osm;
        this.user_phone = user_phone;
        this.user_key = user_key;
        this.dev_id = dev_id;
        this.city_id = city_id;
        // Runs on the main looper, so scheduled runs and the start and stop calls all execute on
        // the UI thread.
        updateHandler = new Handler(context.getMainLooper());

    }

    boolean is_update_active() {
        return keep_alive;
    }

    void start_update() {
        keep_alive = true; // a request still pending goes on with the updates
        if (update_in_progress) return;
        // Drops any delayed run already queued, so restarting runs once now instead of starting a
        // second polling chain.
        updateHandler.removeCallbacks(updateRunnable);
        updateRunnable.run();
    }

    void stop_update() {
        keep_alive = false;
        updateHandler.removeCallbacks(updateRunnable);
        // Takes every marker off the map before the map is cleared. A request still in flight sees
        // keep_alive false on return and leaves the map alone.
        for (CarMarkerInfo driver : drivers.values()) osm.getOverlays().remove(driver.marker);
        drivers.clear();
    }

    Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // Stays true until the reply or error callback, so start_update in between does not
            // start a parallel request.
            update_in_progress = true;
            List<HttpRequest.KeyValuePair> postParams = new ArrayList<>();

            // Credentials are sent only when both are present; otherwise the request identifies
            // the device by dev_id alone.
            if (user_phone != null && user_key != null) {
                postParams.add(new HttpRequest.KeyValuePair("login", user_phone));
                postParams.add(new HttpRequest.KeyValuePair("key", user_key));
            }

            postParams.add(new HttpRequest.KeyValuePair("dev_id", dev_id));
            postParams.add(new HttpRequest.KeyValuePair("lang", context.getResources().getString(R.string.lang)));
            postParams.add(new HttpRequest.KeyValuePair("city_id", city_id));

            PointD position = callback.getPosition();
            if (position != null) {
                postParams.add(new HttpRequest.KeyValuePair("lon", position.lon.toString()));
                postParams.add(new HttpRequest.KeyValuePair("lat", position.lat.toString()));
            } else {
                update_in_progress = false;
                keep_alive = false;
                Log.d("SelreNia", "Can't get taxi location cancel updates");
                return;
            }

            new HttpRequest("https://" + MainActivity.host + "/ajax/get_nearest_drivers.php", "POST", postParams,
                    HttpRequest.RequestType.json,
                    new HttpRequest.Callbacks() {
                        @Override
                        public void onJSONResult(JSONObject json) {
                            // Updates were stopped while the request was pending, so the reply is
                            // dropped and nothing is rescheduled.
                            if (!keep_alive) {
                                update_in_progress = false;
                                return;
                            }

                            if (json != null) {
                                try {
                                    // Called before any marker is touched, while end coordinates
                                    // and the marker set change.
                                    callback.pauseAnimation();

                                    // Rebuilding the array from the value's text also accepts an
                                    // array sent as a JSON string. A missing key throws
                                    // JSONException and skips this whole reply.
                                    JSONArray jDrivers = new JSONArray(json.get("nearest_drivers").toString());

                                    HashSet<Long> receivedIds = new HashSet<>();

                                    for (int i = 0; i < jDrivers.length() - 1; i++) {
                                        JSONObject jDriver = jDrivers.getJSONObject(i);

                                        // Such an entry is not added to receivedIds either, so a
                                        // driver already on the map is removed below.
                                        if (!jDriver.has("id") || !jDriver.has("lon") ||
                                                !jDriver.has("lat") || !jDriver.has("bearing")) continue;

                                        Long id = Long.parseLong(jDriver.getString("id"));
                                        receivedIds.add(id);

                                        double lon = Double.parseDouble(jDriver.getString("lon"));
                                        double lat = Double.parseDouble(jDriver.getString("lat"));
                                        CarMarkerInfo driverInfo;

                                        if (drivers.containsKey(id)) {
                                            driverInfo = drivers.get(id);
                                            // A known driver only gets a new target position here;
                                            // its marker position and rotation are not changed.
                                            driverInfo.end_lon = lon;
                                            driverInfo.end_lat = lat;
                                        } else {
                                            Marker marker = new Marker(osm);
                                            marker.setPosition(new GeoPoint(lat, lon));
                                            // Bearing is read only when the marker is first
                                            // created.
                                            marker.setRotation(CarMarkerInfo.switchRotationType(Float.parseFloat(jDriver.getString("bearing"))));
                                            marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                                            marker.setIcon(VectorDrawableCompat.create(context.getResources(), R.drawable.ic_car2,
                                                    context.getTheme()));

                                            driverInfo = new CarMarkerInfo(marker);

                                            drivers.put(id, driverInfo);
                                            osm.getOverlays().add(marker);
                                        }
                                    }

                                    // Stale ids are collected first and removed in a second loop,
                                    // because removing from the HashMap while iterating its keySet
                                    // would throw ConcurrentModificationException.
                                    ArrayList<Long> badDrivers = new ArrayList<>();
                                    for (Long id: drivers.keySet()) {
                                        if (!receivedIds.contains(id)) {
                                            CarMarkerInfo oldDriver = drivers.get(id);
                                            osm.getOverlays().remove(oldDriver.marker);
                                            badDrivers.add(id);
                                        }
                                    }
                                    for (Long id: badDrivers) {
                                        drivers.remove(id);
                                    }
                                    callback.driversUpdated();
                                } catch (NumberFormatException | JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Also reached when json is null, so an empty reply simply retries
                            // after the interval.
                            updateHandler.postDelayed(updateRunnable, update_interval);
                            update_in_progress = false;
                        }

                        @Override
                        public void onStringResult(String str) {

                        }

                        @Override
                        public void onError(String error) {
                            Log.d("Get drivers Error", error);
                            // Errors retry at the same interval as successful replies while
                            // updates are active.
                            if(keep_alive) updateHandler.postDelayed(updateRunnable, update_interval);
                            update_in_progress = false;
                        }

                        @Override
                        public void onCheck(boolean result) {

                        }
                    }).start();
        }
    };
}
