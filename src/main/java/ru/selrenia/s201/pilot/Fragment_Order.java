/*
 * Shows one taxi order: it loads the order from the server, renders its status, price, car,
 * addresses and feedback and favourite controls, and draws it on an osmdroid map. onResume calls
 * getOrder, which fills the shared order object field by field and then calls refresh to update
 * the views and toggleMapShow to rebuild every map overlay. While the order is still active, a
 * RefreshTimerThread calls refresh once a second for five seconds and then calls getOrder again,
 * so the screen polls in cycles of about five seconds. A Choreographer frame callback animates the
 * search radar, the drawing of the route and the car markers from fields that getTripPath,
 * getDriverPath and animateMarkers set. The keepalive flag gates refresh, getOrder and the route
 * callbacks; onPause, onDestroyView and the completion of the order clear it.
 */
package ru.selrenia.s201.pilot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Choreographer;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.gms.common.util.ArrayUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;

/**
 * Expects to be hosted by MainActivity, since every callback casts getActivity() to it. It reads
 * the order id from the "id" argument and an optional prefilled Order from the "order" argument,
 * so the screen can draw something before the first network reply arrives.
 */
public class Fragment_Order extends Fragment {
    /**
     * Delivers timer ticks to the fragment on the Looper of whichever thread constructs the
     * RefreshTimerThread, because the no-argument Handler constructor binds to the current thread.
     * The weak reference lets the fragment be collected while messages are still pending; messages
     * that arrive after that are dropped.
     */
    private static class RefreshTimerHandler extends Handler {
        /**
         * REFRESH only redraws from the cached order so that the running timers (waiting time,
         * trip time) advance. UPDATE starts a new server fetch through getOrder.
         */
        static final int REFRESH = 0;
        static final int UPDATE = 1;
        WeakReference<Fragment_Order> fragment;

        RefreshTimerHandler(Fragment_Order f) {
            fragment = new WeakReference<>(f);
        }

        @Override
        public void handleMessage(Message msg) {
            // Null once the fragment has been garbage-collected. Messages are ignored in that
            // case.
            Fragment_Order f = fragment.get();
            if (f != null) {
                if (msg.what == REFRESH) {
                    f.refresh();
                } else if (msg.what == UPDATE) {
                    f.getOrder();
                }
            }
        }
    }

    /**
     * Inner, non-static class, so its handler is bound to the enclosing fragment instance. One run
     * posts REFRESH five times about one second apart and then posts UPDATE. getOrder starts a new
     * thread after each successful fetch of an active order, which makes the polling
     * self-sustaining until the order finishes or keepalive is cleared.
     */
    private class RefreshTimerThread extends Thread {
        RefreshTimerHandler handler = new RefreshTimerHandler(Fragment_Order.this);

        RefreshTimerThread() {
        }

        public void run() {
            // Five one-second sleeps produce about five seconds between server fetches. Each sleep
            // is followed by a redraw so that countdowns in the status text change every second.
            for (int i=0; i<5; i++) {
                try {
                    Thread.sleep(1000);
                    handler.sendEmptyMessage(RefreshTimerHandler.REFRESH);
                } catch (InterruptedException e) {
                    // An interrupt during a sleep ends the thread without posting UPDATE. Because
                    // of this, replacing or stopping the timer never causes an extra fetch.
                    return; // stopped, or replaced by a newer refresh
                }
            }
            // Reached only after all five ticks finish uninterrupted. getOrder then decides
            // whether a new timer cycle is needed.
            handler.sendEmptyMessage(RefreshTimerHandler.UPDATE);
        }
    }

    public static final long NEARBY_CAR_UPDATE_PERIOD = 5000;
    /**
     * Passed to NearestDrivers as its update period. With 1000 ms added, it is also the car-marker
     * animation duration, so one animation spans 6000 ms.
     */
    public static final long ORDER_INFO_UPDATE_PERIOD = 5000;
    // длительность анимации движения радиуса поиска
    public static final long RADAR_ANIMATION_PERIOD = 4000;
    // длительность анимации движения маршрута
    public static final long ROUTE_ANIMATION_PERIOD = 4000;

    /**
     * Static, so every instance of this fragment shares it. onResume sets it after registering the
     * status-change receiver, and onPause clears it after unregistering.
     */
    private static boolean isReceiverRegistered = false;
    /**
     * While true, toggleMapShow moves the camera to fit the order after every redraw. A drag of
     * more than 5 px on the map clears it, and the lock button toggles it.
     */
    private boolean isMapLocked = true;
    /**
     * Guards refresh against re-entry. It is set on entry and cleared at the end, and a nested
     * call during a redraw returns immediately.
     */
    private boolean isRefreshing;
    /**
     * Taken from the "id" argument, defaulting to 0. It is sent as "id" to both the fetch request
     * and the cancel request.
     */
    private long order_id;
    /**
     * Mutable model shared by every method here. getOrder overwrites its fields in place, and
     * refresh, toggleMapShow, the frame callback and the button listeners read them.
     */
    private Order order;

    private ConstraintLayout orderLL;
    private LinearLayout loadingLL;
    private ProgressBar progress;
    private MapView osm;
    private MapController mc;
    /**
     * Points at the activity's title view, not at a view in this fragment's layout. refresh writes
     * the order creation date into it.
     */
    private TextView timeStr;
    private TextView statusStr;
    private TextView carInfoStr;
    private TextView carOptionsStr;
    /**
     * Also the activity's view: the price shown in the toolbar. onCreateView makes it visible, and
     * onDestroyView hides it again.
     */
    private TextView fixPriceStr;
    private Button cancelBtn;
    private Button repeatBtn;
    private Button repeatBackBtn;
    private TextView noConnectionStr;

    /**
     * Kept from onCreateView because refresh inflates one address row per stop on each redraw.
     */
    private LayoutInflater inflater;

    /**
     * Marker of the assigned driver's car. It is null while no driver is assigned, and getOrder
     * resets it to null for new and finished orders. It is registered under key 0 in the container
     * below so that animateMarkers can move it.
     */
    private Marker car_marker;
    // контейнер маркеров для анимации движения
    private final HashMap<Long, CarMarkerInfo> car_marker_container = new HashMap<>();
    private LinearLayout addressesLayout;
    private CardView cvBG;
    private FloatingActionButton fabLock;
    /**
     * Root view, inflated only once. Later onCreateView calls return the same instance with its
     * listeners and field references intact. onDestroyView detaches it from its parent so it can
     * be attached again.
     */
    private View v;
    private ImageButton ibThumbsUp;
    private ImageButton ibThumbsDown;
    private ImageButton ibFavorites;
    private Group feedbackView;
    /**
     * City list loaded from the activity's preferences. It is used only to look up the currency of
     * the order's city when formatting prices.
     */
    private ArrayList<City> cities;
    /**
     * At most two fraction digits and no trailing zeros. For example, 150.0 formats as "150", 12.5
     * as "12.5", and 99.999 rounds to "100".
     */
    private final DecimalFormat priceFormat = new DecimalFormat("0.##");
    /**
     * Any broadcast that matches the filter registered in onResume triggers an immediate fetch,
     * without waiting for the timer cycle.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getOrder();
        }
    };

    /**
     * True from onCreateView or onResume until onPause or onDestroyView. refresh also clears it
     * once the order is complete or canceled. refresh, getOrder, getDriverPath, getTripPath and
     * their callbacks return early when it is false, which ends polling.
     */
    boolean keepalive;

    /**
     * Shows the order's route in a dialog. On confirmation, the addresses are handed to the
     * activity's new-order form and the app switches to that form.
     */
    private final View.OnClickListener repeatBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final MainActivity act = (MainActivity) getActivity();
            if(act == null)
                return;
            View routeView = Order.getRouteView(order, act);
            new AlertDialog.Builder(act, R.style.MyAlertDialogStyle)
                    .setTitle(R.string.c_fa_repeat)
                    .setView(routeView)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // With no addresses, the new-order form opens without anything copied
                            // into it.
                            if (order.addresses.size() > 0)
                                act.saveNewOrderAddresses(order);
                            // Pops this screen before showing the form, so the new order is not
                            // stacked on top of the finished order in the back stack.
                            act.fm.popBackStackImmediate();
                            act.showNewOrder();
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        }
    };

    /**
     * Offers the same route in reverse, for example stops [A, B, C] become [C, B, A]. Only the
     * addresses and city_id are copied into the new Order; the entrance and the other fields keep
     * the new Order's own values.
     */
    private final View.OnClickListener repeatBackBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final MainActivity act = (MainActivity) getActivity();
            if(act == null)
                return;
            final Order copy = new Order();

            ArrayList<Address> reversed = new ArrayList<>();
            // Walks from the last index down to 0, so the copy holds the same Address objects in
            // opposite order.
            for (int i=order.addresses.size()-1; i>=0; i--) {
                reversed.add(order.addresses.get(i));
            }
            copy.addresses = reversed;
            copy.city_id = order.city_id;
            View routeView = Order.getRouteView(copy, act);
            new AlertDialog.Builder(act, R.style.MyAlertDialogStyle)
                    .setTitle(R.string.c_fa_repeat)
                    .setView(routeView)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            act.saveNewOrderAddresses(copy);
                            act.fm.popBackStackImmediate();
                            act.showNewOrder();
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        }
    };

    /**
     * Toggles whether this route is a favourite. A favourite matches when it has the same entrance
     * and the same number of addresses, and every address is equal position by position. A match
     * is removed by its id; otherwise a new favourite is created from the order's addresses.
     * refresh uses the same matching rule to pick the icon.
     */
    private final View.OnClickListener add2favoritesBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final MainActivity act = (MainActivity) getActivity();
            if(act == null) {
                return;
            }

            // An id of 0 means that no favourite matched. A matching favourite is therefore
            // recognised only if its id is positive.
            long id = 0;
            if(act.favorites != null && act.favorites.size() > 0) {
                for(Order favorite : act.favorites) {
                    if (favorite.addresses.size() == order.addresses.size() && favorite.entrance.equals(order.entrance)) {
                        // Tentative match. It is reset to 0 at the first address that differs, so
                        // only a full positional match survives the inner loop.
                        id = favorite.id;
                        for (int i = 0; i < order.addresses.size(); i++) {
                            if (!order.addresses.get(i).equals(favorite.addresses.get(i))) {
                                id = 0;
                                break;
                            }
                        }
                        if (id > 0) {
                            break;
                        }
                    }
                }
            }

            if(id > 0) {
                // The request authenticates with the first stored account and therefore expects at
                // least one account; get(0) throws on an empty list.
                List<HttpRequest.KeyValuePair> data = new ArrayList<>(5);
                data.add(new HttpRequest.KeyValuePair("login", act.accounts.get(0).phone));
                data.add(new HttpRequest.KeyValuePair("dev_id", MainActivity.getDevID(act)));
                data.add(new HttpRequest.KeyValuePair("key", act.accounts.get(0).key));
                data.add(new HttpRequest.KeyValuePair("id", String.valueOf(id)));
                data.add(new HttpRequest.KeyValuePair("lang", getString(R.string.lang)));

                new HttpRequest("https://" + MainActivity.host + "/ajax/remove_from_favorites.php", "POST", data, HttpRequest.RequestType.json, new HttpRequest.Callbacks() {
                    @Override
                    public void onJSONResult(JSONObject result) {
                        // Any non-null JSON reply counts as success. The icon flips to empty at
                        // once, and the activity's favourites list is reloaded.
                        if (result != null) {
                            ibFavorites.setImageResource(R.drawable.ic_favorite_empty);
                            Toast.makeText(act, getString(R.string.c_fo_favorites_removed), Toast.LENGTH_SHORT).show();
                            act.getFavorites(null);
                        }
                        else {
                            Toast.makeText(getContext(), getResources().getString(R.string.c_fa_unknown_error), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onStringResult(String result) {

                    }

                    @Override
                    public void onCheck(boolean result) {

                    }

                    @Override
                    public void onError(String error) {
                        Toast.makeText(getContext(), getResources().getString(R.string.c_fa_unknown_error), Toast.LENGTH_SHORT).show();
                    }
                }).start();
            }
            else {
                // The add request carries every address title under the repeated key "address[]",
                // in route order, so the server receives the list as an array.
                List<HttpRequest.KeyValuePair> data = new ArrayList<>();
                data.add(new HttpRequest.KeyValuePair("lang", getString(R.string.lang)));
                data.add(new HttpRequest.KeyValuePair("login", act.accounts.get(0).phone));
                data.add(new HttpRequest.KeyValuePair("dev_id", MainActivity.getDevID(act)));
                data.add(new HttpRequest.KeyValuePair("city_id", String.valueOf(order.city_id)));
                data.add(new HttpRequest.KeyValuePair("key", act.accounts.get(0).key));
                data.add(new HttpRequest.KeyValuePair("entrance", order.entrance));
                for (int i = 0; i < order.addresses.size(); i++)
                {
                    data.add(new HttpRequest.KeyValuePair("address[]", order.addresses.get(i).title));
                }

                new HttpRequest("https://" + MainActivity.host + "/ajax/add2favorites.php", "POST", data, HttpRequest.RequestType.json, new HttpRequest.Callbacks() {
                    @Override
                    public void onJSONResult(JSONObject result) {
                        if (result != null) {
                            try {
                                ibFavorites.setImageResource(R.drawable.ic_favorite_big);
                                Toast.makeText(act, getString(R.string.c_fo_favorites_added), Toast.LENGTH_LONG).show();
                                act.getFavorites(null);
                                // Runs refresh 5000 ms later, which recomputes the favourite icon
                                // from act.favorites. refresh still returns early if keepalive is
                                // false by then.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        refresh();
                                    }
                                }, 5000); // здесь можно указать задержку перед работой хэндлера
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                Toast.makeText(getContext(), getResources().getString(R.string.c_fa_unknown_error), Toast.LENGTH_SHORT).show();
                            }
                        }
                        else {
                            Toast.makeText(getContext(), getResources().getString(R.string.c_fa_unknown_error), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onStringResult(String result) {

                    }

                    @Override
                    public void onCheck(boolean result) {

                    }

                    @Override
                    public void onError(String error) {
                        Toast.makeText(getContext(), getResources().getString(R.string.c_fa_unknown_error), Toast.LENGTH_SHORT).show();
                    }
                }).start();
            }
        }
    };
    /**
     * Asks for confirmation first. The button is then disabled so that a second tap cannot send a
     * second cancel request while the first is in flight.
     */
    private final View.OnClickListener cancelBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final MainActivity act = (MainActivity) getActivity();
            if(act == null)
                return;

            new AlertDialog.Builder(act, R.style.MyAlertDialogStyle)
                    .setTitle(R.string.confirmation)
                    .setMessage(R.string.c_fo_cancel_order_dialog_message)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            cancelBtn.setEnabled(false);

                            List<HttpRequest.KeyValuePair> data = new ArrayList<>(5);
                            data.add(new HttpRequest.KeyValuePair("login", act.accounts.get(0).phone));
                            data.add(new HttpRequest.KeyValuePair("dev_id", MainActivity.getDevID(act)));
                            data.add(new HttpRequest.KeyValuePair("key", act.accounts.get(0).key));
                            data.add(new HttpRequest.KeyValuePair("id", String.valueOf(order_id)));
                            data.add(new HttpRequest.KeyValuePair("lang", getString(R.string.lang)));

                            new HttpRequest("https://" + MainActivity.host + "/ajax/cancel_order.php", "POST", data, HttpRequest.RequestType.json, new HttpRequest.Callbacks() {
                                @Override
                                public void onJSONResult(JSONObject result) {
                                    // Any reply through this path, including a null JSON result,
                                    // marks the order canceled locally and redraws it. The next
                                    // fetch then brings the server's own status.
                                    if(order != null) {
                                        order.status = Order.STATUS_CANCELED;
                                        refresh();
                                    }
                                }

                                @Override
                                public void onStringResult(String result) {

                                }

                                @Override
                                public void onCheck(boolean result) {

                                }

                                @Override
                                public void onError(String error) {
                                    // On a transport error, fetches the order again so the screen
                                    // shows the server's real status, and warns that cancelling
                                    // failed.
                                    getOrder();
                                    Toast.makeText(getActivity(), getString(R.string.c_fo_cancel_order_error), Toast.LENGTH_SHORT).show();
                                }
                            }).start();
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        }
    };
    // интерполятор для анимации движения маркера
    private final Interpolator interpolator = new LinearInterpolator();
    /**
     * AccelerateInterpolator with its default factor returns t squared. The radar ring therefore
     * starts slowly and speeds up toward the end of each cycle.
     */
    private final Interpolator radarInterpolator = new AccelerateInterpolator();
    /**
     * Set by startAnimationThread and cleared by stopAnimationThread. When false, doFrame returns
     * without posting itself again, which ends the frame loop.
     */
    private boolean isAnimationRunning = false;
    /**
     * 0 means the current marker animation has not started yet. The next frame stores its own
     * frame time here, in nanoseconds.
     */
    private long animatedCarMarkersStartTime = 0;
    /**
     * Length of one marker animation in milliseconds, as given to animateMarkers.
     */
    private long carMarkersAnimationDuration = 0;
    private final Choreographer choreographer = Choreographer.getInstance();
    /**
     * Drives three independent animations on each frame: the radar ring, the progressive drawing
     * of the route, and the movement and rotation of car markers. The map is invalidated only when
     * one of them changed something. The callback then posts itself again 40 ms later, limiting
     * the loop to about 25 frames per second.
     */
    private final Choreographer.FrameCallback newAnimationCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long currentTime) {
            if (!isAnimationRunning) {
                return;
            }
            boolean redraw = false;
            if (searchOverlay != null) {
                if (searchOverlay.animationStartTime != 0) {
                    // Frame times are in nanoseconds, so dividing by 1,000,000 gives milliseconds.
                    // For example, 2000 ms into a 4000 ms cycle gives 0.5, which the accelerating
                    // curve turns into a progress of 0.25.
                    long elapsedMillis = (currentTime - searchOverlay.animationStartTime) / 1000000;
                    // Past the period, the cycle restarts from this frame with progress 0, so the
                    // ring pulses indefinitely while the overlay exists.
                    if (elapsedMillis > RADAR_ANIMATION_PERIOD) {
                        searchOverlay.animationStartTime = currentTime;
                        searchOverlay.progress = 0f;
                    } else {
                        searchOverlay.progress = radarInterpolator.getInterpolation((float) elapsedMillis / (float) RADAR_ANIMATION_PERIOD);
                    }
                    redraw = true;
                } else {
                    // The first frame after the overlay appears only stores the start time, and
                    // drawing begins on the following frame.
                    searchOverlay.animationStartTime = currentTime;
                }
            }
            if (routePoints != null) {
                long route_time = ROUTE_ANIMATION_PERIOD;
                if (route_animation_start == 0) {
                    // Schedules the start 3,000,000,000 ns (3 s) after the first frame. Until then
                    // elapsedMillis is negative and the check below skips drawing.
                    route_animation_start = currentTime + 3000000000L;
                } else if (route_progress < routePoints.size()) {
                    long elapsedMillis = (currentTime - route_animation_start) / 1000000;
                    if (elapsedMillis >= 0) {
                        if (elapsedMillis >= route_time)
                            route_progress = routePoints.size();
                        else
                            route_progress = (int)((float)elapsedMillis / (float)route_time * routePoints.size());
                        // Looks up the old route line before it is replaced, so the new one can
                        // take the same slot and keep its drawing order under the markers.
                        int index = osm.getOverlays().indexOf(routeLine);
                        routeLine = getRouteLine(route_progress);
                        if (order.status == Order.STATUS_IN_PROGRESS) {
                            setRouteActiveStyle(routeLine.getOutlinePaint());
                        }
                        else {
                            setRouteInactiveStyle(routeLine.getOutlinePaint());
                        }
                        if (index >= 0) {
                            osm.getOverlays().set(index, routeLine);
                            redraw = true;
                        }
                        else {
                            // If the old line is not among the overlays, rebuilds all of them;
                            // toggleMapShow adds the current routeLine at the bottom of the stack.
                            toggleMapShow();
                        }
                    }
                }
            }
            if (animatedCarMarkers != null) {
                // First frame of a new marker animation. It only records the start time, and
                // movement begins on the next frame.
                if (animatedCarMarkersStartTime == 0) {
                    animatedCarMarkersStartTime = currentTime;
                } else {
                    long elapsedTime = (currentTime - animatedCarMarkersStartTime) / 1000000;
                    // Example: a 6000 ms animation that is 3000 ms in gives 0.5. The interpolator
                    // is linear, so each marker is halfway between its start and end points.
                    float normalizedTime = (float) elapsedTime / carMarkersAnimationDuration;
                    float t = interpolator.getInterpolation(normalizedTime);
                    // Past the end, the animation map is dropped and markers stay where the last
                    // frame put them, until the next call to animateMarkers.
                    if (t > 1.0f) {
                        // финишная прямая
                        animatedCarMarkers = null;
                    } else {
                        for (Long id : animatedCarMarkers.keySet()) {
                            CarMarkerInfo markerInfo = animatedCarMarkers.get(id);
                            if (markerInfo == null) {
                                continue;
                            }
                            // An end point of (0, 0) marks a marker with no target; animateMarkers
                            // sets this for markers that barely moved, and they are left alone.
                            if (markerInfo.end_lat != 0.0 || markerInfo.end_lon != 0.0) {
                                double lng = t * markerInfo.end_lon + (1 - t) * markerInfo.start_lon;
                                double lat = t * markerInfo.end_lat + (1 - t) * markerInfo.start_lat;
                                // Redraws the short arrowed segment from the first point of the
                                // driver's path to the car's current interpolated position, so the
                                // segment follows the moving car.
                                if(driverPathLine!=null && firstDriverLine!=null) {
                                    int index = osm.getOverlays().indexOf(firstDriverLine);
                                    firstDriverLine = new Polyline(osm, true);
                                    setDriverFirstPathStyle(firstDriverLine.getOutlinePaint());
                                    GeoPoint start = new GeoPoint(driverPathLine.getActualPoints().get(0).getLatitude(), driverPathLine.getActualPoints().get(0).getLongitude());
                                    firstDriverLine.addPoint(start); //первая точка остатка пути водителя
                                    GeoPoint end = new GeoPoint(lat, lng);
                                    firstDriverLine.addPoint(end); //текущая точка остатка пути водителя
                                    if (index > 0) {
                                        osm.getOverlays().set(index, firstDriverLine);
                                    }
                                }
                                markerInfo.marker.setPosition(new GeoPoint(lat, lng));
                                // в первые 20% времени анимации устанавливаем поворот
                                if (t <= 0.2) {
                                    float k = t * 5;
                                    // сумма частей k и (1.0 - k) == 1.0
                                    float bearing = markerInfo.startBearing * (1.0f - k) + markerInfo.toBearing * k;
                                    // Adding 360 before the modulo keeps the result in [0, 360).
                                    // For example, -10 becomes 350 instead of staying negative.
                                    bearing += 360;
                                    bearing %= 360;

                                    markerInfo.marker.setRotation(CarMarkerInfo.switchRotationType(bearing));
                                }
                                redraw = true;
                            }
                        }
                    }
                }
            }
            if (redraw) {
                osm.invalidate();
            }
            choreographer.postFrameCallbackDelayed(this, 40);
        }
    };
    /**
     * Created in a field initializer, so it is bound to the thread that constructs the fragment.
     * It is used to debounce camera moves: every move first cancels whatever is pending and then
     * posts a new one 500 ms later.
     */
    private final Handler zoomHandler = new Handler();
    /**
     * The marker map currently being animated, or null when nothing is moving. It is either the
     * NearestDrivers map or car_marker_container, and the frame callback reads it.
     */
    private HashMap<Long, CarMarkerInfo> animatedCarMarkers;
    /**
     * Polls for nearby drivers only while the order is new. getOrder stops it and drops it as soon
     * as the status changes.
     */
    private NearestDrivers nearestDrivers;
    private RefreshTimerThread refreshTimerThread;
    /**
     * Radar circle around the pickup point, present only while the order is new. The frame
     * callback advances its progress and animationStartTime.
     */
    CircleMapOverlay searchOverlay;
    /**
     * Currently displayed route polyline. During the drawing animation it holds only the first
     * route_progress points of routePoints.
     */
    Polyline routeLine;
    /**
     * Full route geometry from getTripPath, as latitude/longitude points in travel order. It is
     * null until the first route reply arrives.
     */
    ArrayList<GeoPoint> routePoints;
    /**
     * Set in onResume. For the first 4 s after that, toggleMapShow jumps the camera instead of
     * animating it.
     */
    private long showTime;

    private boolean canShowMap = false;

    /**
     * Only enables the map; no permission is actually checked.
     */
    private void checkMapPermissions() {
        setMapStatus(true);
    }

    /**
     * Returns early when the state is unchanged, so the map is configured only once. Turning the
     * map on sets the tile source, hides the zoom buttons, enables pinch zoom, sets zoom 14 and
     * installs the touch handler that unlocks the camera.
     */
    void setMapStatus(boolean v) {
        if(v == canShowMap)
            return;

        osm = orderLL.findViewById(R.id.mvMap);
        if (osm != null) {
            if (v) {
                osm.setVisibility(View.VISIBLE);
                // The flag chooses between a dedicated tile server (zoom 0 to 19, 256 px PNG
                // tiles) and osmdroid's standard Mapnik source.
                if (MainActivity.isOurTileServerAvailable) {
                    final XYTileSource TAXOMET_TILES = new XYTileSource(
                            "Taxomet", 0, 19, 256, ".png",
                            new String[]{
                                    "http://tiles.maps-host.example/1/osm-map/"});
                    osm.setTileSource(TAXOMET_TILES);
                }
                else {
                    osm.setTileSource(TileSourceFactory.MAPNIK);
                }
                // Zoom buttons are never shown; zooming is done by pinching, enabled by the
                // multi-touch call below.
                osm.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
                osm.setTilesScaledToDpi(true);
                osm.setMultiTouchControls(true);
                osm.setUseDataConnection(true);

                mc = (MapController) osm.getController();
                // Initial zoom only. The first call to toggleMapShow replaces it with a zoom
                // fitted to the order.
                mc.setZoom(14);

                // While the camera is locked, measures the finger's distance from the press point.
                // If it exceeds 5 px, the camera is unlocked so automatic fitting stops fighting
                // the user. For example, dx 3 and dy 4 give exactly 5 and keep the lock, while dx
                // 6 releases it. Returning false lets the map still handle the gesture.
                osm.setOnTouchListener(new View.OnTouchListener() {
                    double delta = 0;
                    float x = 0, y = 0;
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if(isMapLocked) {
                            switch (motionEvent.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    delta = 0;
                                    x = motionEvent.getRawX();
                                    y = motionEvent.getRawY();
                                    break;
                                case MotionEvent.ACTION_MOVE:
                                    float dx = motionEvent.getRawX() - x;
                                    float dy = motionEvent.getRawY() - y;
                                    delta = Math.sqrt(dx * dx + dy * dy);
                                    if (delta > 5) {
                                        isMapLocked = false;
                                        fabLock.setImageResource(R.drawable.ic_lock_open);
                                    }
                                    break;
                            }
                        }
                        return false;
                    }
                });
            } else {
                osm.setVisibility(View.GONE);
            }
        }

        canShowMap = v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Tears down in order: the frame loop, nearby-driver polling, the marker animation, keepalive,
     * the timer thread, and finally the receiver and the activity's isOrderInfoShown flag. With
     * keepalive false, any pending timer message or late network reply finds nothing to do.
     */
    @Override
    public void onPause() {
        super.onPause();

        stopAnimationThread();

        if (nearestDrivers != null) {
            nearestDrivers.stop_update();
        }
        stopMarkersAnimation();
        // Cleared before the timer is interrupted. A REFRESH or UPDATE message already queued
        // therefore returns early instead of starting another fetch.
        keepalive = false;
        if (refreshTimerThread != null && refreshTimerThread.isAlive()) {
            refreshTimerThread.interrupt();
        }

        final MainActivity act = (MainActivity) getActivity();
        if (act != null) {
            if (isReceiverRegistered) {
                act.unregisterReceiver(broadcastReceiver);
                isReceiverRegistered = false;
            }
            act.isOrderInfoShown = false;
        }
    }

    /**
     * Reloads cities and sets keepalive before calling getOrder, because getOrder returns
     * immediately while keepalive is false. It then registers the status-change receiver and
     * restarts the frame loop stopped in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        showTime = System.currentTimeMillis();
        final MainActivity act = (MainActivity) getActivity();
        if (act != null) {
            cities = MainActivity.loadCities(act.sPref);
        }
        keepalive = true;
        getOrder();
        if (act != null) {
            act.isOrderInfoShown = true;
            if (!isReceiverRegistered) {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("ru.taxomet.selrenia.order_status_changed");
                act.registerReceiver(broadcastReceiver, intentFilter);
                isReceiverRegistered = true;
            }
        }
        startAnimationThread();
    }

    /**
     * Reads the arguments each time, but inflates and wires the layout only on the first call. It
     * then enables the map, sets keepalive and redraws from the order taken from the arguments,
     * before any network reply.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final MainActivity act = (MainActivity) getActivity();
        this.inflater = inflater;
        Bundle arguments = getArguments();
        if (arguments != null) {
            order_id = arguments.getLong("id", 0);
            order = (Order) arguments.getSerializable("order");
        }
        // Falls back to an empty Order so that refresh and the listeners never dereference null.
        // refresh draws nothing order-specific until the id is positive.
        if (order == null) {
            order = new Order();
        }

        if (act != null) {
            cities = MainActivity.loadCities(act.sPref);
            // Hides the drawer indicator and shows the toolbar price while this screen is up;
            // onDestroyView undoes both.
            act.drawerToggle.setDrawerIndicatorEnabled(false);
            act.tvOrderPrice.setVisibility(View.VISIBLE);
        }
        // A fragment coming back from the back stack reaches this point with v already set, so the
        // child views and their listeners are kept.
        if (v == null) {
            v = inflater.inflate(R.layout.fragment_order, container, false);
            progress = v.findViewById(R.id.ordersProgress);
            noConnectionStr = v.findViewById(R.id.noConnection);
            noConnectionStr.setVisibility(View.GONE);

            LinearLayout ll = v.findViewById(R.id.linearLayout1);
            loadingLL = v.findViewById(R.id.loadingLL);
            // Inflated against ll with attachToRoot false, so it takes ll's layout params, then
            // appended as the last child of ll.
            orderLL = (ConstraintLayout) inflater.inflate(R.layout.order_item_new, ll, false);
            ll.addView(orderLL, ll.getChildCount());

            addressesLayout = orderLL.findViewById(R.id.llAddressesLayout);
            statusStr = orderLL.findViewById(R.id.statusStr);

            cvBG = orderLL.findViewById(R.id.cvOrderInfoBG);
            // Transition names carry the order id, for example id 42 gives "t_container_42", so
            // shared-element transitions can pair these views with views that use the same names.
            ViewCompat.setTransitionName(cvBG, "t_container_" + order_id);
            ViewCompat.setTransitionName(statusStr, "t_status_" + order_id);
            ViewCompat.setTransitionName(addressesLayout, "t_addresses_" + order_id);
            if (act != null) {
                timeStr = act.titleT;
                fixPriceStr = act.tvOrderPrice;

                carInfoStr = orderLL.findViewById(R.id.carInfoStr);
                VectorDrawableCompat d = VectorDrawableCompat.create(getResources(), R.drawable.ic_car, act.getTheme());
                carInfoStr.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                carOptionsStr = orderLL.findViewById(R.id.carOptionsStr);
                VectorDrawableCompat d1 = VectorDrawableCompat.create(getResources(), R.drawable.ic_options, act.getTheme());
                carOptionsStr.setCompoundDrawablesWithIntrinsicBounds(d1, null, null, null);
            }

            fabLock = orderLL.findViewById(R.id.fabLockMap);
            fabLock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Re-locking fits the camera to the order right away. Unlocking only changes
                    // the icon and leaves the camera where the user put it.
                    isMapLocked = !isMapLocked;
                    if(isMapLocked) {
                        fabLock.setImageResource(R.drawable.ic_lock);
                        toggleMapShow();
                    }
                    else {
                        fabLock.setImageResource(R.drawable.ic_lock_open);
                    }
                }
            });

            cancelBtn = orderLL.findViewById(R.id.cancelBtn);
            repeatBtn = orderLL.findViewById(R.id.repeatBtn);
            repeatBackBtn = orderLL.findViewById(R.id.repeatBackwardsBtn);

            feedbackView = orderLL.findViewById(R.id.gFeedback);
            // A local variable that shadows the cvBG field. The feedback card gets its own
            // background at alpha 200 of 255.
            CardView cvBG = orderLL.findViewById(R.id.cvFeedbackBG);
            if (cvBG != null && act!=null) {
                Drawable background = getResources().getDrawable(R.drawable.feedback_bg, act.getTheme());
                if(background != null) {
                    background.setAlpha(200);
                }
                cvBG.setBackground(background);
            }

            ibThumbsUp = orderLL.findViewById(R.id.bLike);
            if (ibThumbsUp != null) {
                ibThumbsUp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Feedback is refused once more than 7 * 24 * 60 * 60 = 604800 seconds
                        // have passed since create_time, which getOrder has shifted onto the
                        // device clock. Otherwise a feedback-only dialog opens with the existing
                        // comment, fail reasons and ban flag prefilled, and a liked vote.
                        boolean too_late = (System.currentTimeMillis() / 1000 - order.create_time) > (7 * 24 * 60 * 60);
                        if(too_late) {
                            Toast.makeText(act, getString(R.string.too_late_to_feedback), Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Intent intent = new Intent(getContext(), ExternalDialogsActivity.class);
                            intent.putExtra("Type", ExternalDialogsActivity.D_RIDE_FINISHED);
                            intent.putExtra("order_total", "0");
                            intent.putExtra("is_only_feedback", true);
                            intent.putExtra("order_id", order.id);

                            intent.putExtra("additional_feedback", order.feedback.info);
                            intent.putExtra("fail_reasons", order.feedback.fails);
                            intent.putExtra("ban_driver", order.feedback.ban_driver);
                            if(too_late) {
                                intent.putExtra("read_only", true);
                                intent.putExtra("feedback", order.feedback.feedback);
                            }
                            else {
                                intent.putExtra("read_only", false);
                                intent.putExtra("feedback", 1); /* Liked. */
                            }

                            // NEW_TASK lets the dialog activity start from a fragment context, and
                            // CLEAR_TOP replaces an existing instance of it in the task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                });
            }
            ibThumbsDown = orderLL.findViewById(R.id.bDislike);
            if (ibThumbsDown != null) {
                ibThumbsDown.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Same 7-day limit as the like button, but opens the dialog with a
                        // disliked vote.
                        boolean too_late = (System.currentTimeMillis() / 1000 - order.create_time) > (7 * 24 * 60 * 60);
                        if(too_late) {
                            Toast.makeText(act, getString(R.string.too_late_to_feedback), Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Intent intent = new Intent(getContext(), ExternalDialogsActivity.class);
                            intent.putExtra("Type", ExternalDialogsActivity.D_RIDE_FINISHED);
                            intent.putExtra("order_total", "0");
                            intent.putExtra("is_only_feedback", true);
                            intent.putExtra("order_id", order.id);

                            intent.putExtra("additional_feedback", order.feedback.info);
                            intent.putExtra("fail_reasons", order.feedback.fails);
                            intent.putExtra("ban_driver", order.feedback.ban_driver);
                            if(too_late) {
                                intent.putExtra("read_only", true);
                                intent.putExtra("feedback", order.feedback.feedback);
                            }
                            else {
                                intent.putExtra("read_only", false);
                                intent.putExtra("feedback", -1); /* Disliked. */
                            }

                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                });
            }

            ibFavorites = orderLL.findViewById(R.id.ibFavorites);

            cancelBtn.setOnClickListener(cancelBtnListener);
            repeatBtn.setOnClickListener(repeatBtnListener);
            repeatBackBtn.setOnClickListener(repeatBackBtnListener);
            ibFavorites.setOnClickListener(add2favoritesBtnListener);
        }

        // Runs on every call, including when the view is reused: the map is enabled once,
        // keepalive is set, and the views are redrawn from the current order.
        checkMapPermissions();
        keepalive = true;
        refresh();
        return v;
    }

    /**
     * Restores the activity's drawer indicator and hides the toolbar price, stops polling, and
     * detaches the cached root view. A View can have only one parent, so it must be removed before
     * the next onCreateView adds it again.
     */
    @Override
    public void onDestroyView() {
        MainActivity act = (MainActivity) getActivity();
        if (act != null) {
            act.drawerToggle.setDrawerIndicatorEnabled(true);
            act.tvOrderPrice.setVisibility(View.GONE);
        }
        keepalive = false;
        if (refreshTimerThread != null && refreshTimerThread.isAlive()) {
            refreshTimerThread.interrupt();
        }
        if (v != null) {
            ViewGroup viewGroup = (ViewGroup) v.getParent();
            if (viewGroup != null)
                viewGroup.removeAllViews();
        }
        super.onDestroyView();
    }

    /**
     * Redraws every order view from the cached order without fetching anything; the only exception
     * is a route request for finished orders. It returns early when keepalive is false, the
     * activity is gone, or another redraw is running. Nothing order-specific is drawn until
     * order.id is positive.
     */
    private void refresh() {
        if (!keepalive) {
            return;
        }
        final MainActivity act = (MainActivity) getActivity();
        if(act == null)
            return;
        if (isRefreshing) {
            return;
        }
        isRefreshing = true;
        if (order.id > 0) {
            // Status constants are compared by numeric order. Cancelling is offered below
            // IN_PROGRESS and also for deferred orders.
            if(order.status >= Order.STATUS_IN_PROGRESS && order.status != Order.STATUS_DEFERRED) {
                cancelBtn.setVisibility(View.GONE);
            }
            else {
                cancelBtn.setVisibility(View.VISIBLE);
                cancelBtn.setEnabled(true);
            }

            // Feedback controls appear only for completed orders. A positive vote fills the
            // thumbs-up icon, a negative one fills thumbs-down, and 0 leaves both empty.
            if(order.status == Order.STATUS_COMPLETE) {
                feedbackView.setVisibility(View.VISIBLE);
                if (order.feedback.feedback > 0) {
                    ibThumbsUp.setImageResource(R.drawable.ic_thumb_up);
                    ibThumbsDown.setImageResource(R.drawable.ic_thumb_down_empty);
                }
                else if (order.feedback.feedback < 0) {
                    ibThumbsUp.setImageResource(R.drawable.ic_thumb_up_empty);
                    ibThumbsDown.setImageResource(R.drawable.ic_thumb_down);
                }
                else {
                    ibThumbsUp.setImageResource(R.drawable.ic_thumb_up_empty);
                    ibThumbsDown.setImageResource(R.drawable.ic_thumb_down_empty);
                }
            }
            else {
                feedbackView.setVisibility(View.GONE);
            }
            // Canceled orders show no price, and completed ones show the total. Otherwise the
            // fixed price minus the discount is shown, clamped at 0 and only when a fixed price
            // exists. For example, 300 with a 350 discount shows 0, and a fixed price of 0 shows
            // nothing.
            if(order.status == Order.STATUS_CANCELED) {
                fixPriceStr.setText("");
            }
            else if (order.status == Order.STATUS_COMPLETE) {
                String f = priceFormat.format(order.total) + MainActivity.getCurrencyString(MainActivity.getCurrentCityCurrency(cities, order.city_id), getResources());
                fixPriceStr.setText(f);
            }
            else {
                float fix = order.fix_price - order.discount;
                if (fix < 0) {
                    fix = 0;
                }
                String f = priceFormat.format(fix) + MainActivity.getCurrencyString(MainActivity.getCurrentCityCurrency(cities, order.city_id), getResources());
                if (order.fix_price > 0) {
                    fixPriceStr.setText(f);
                } else {
                    fixPriceStr.setText("");
                }
            }

            String carInfo= order.color + " " + order.marka + " " + order.model + " "+getString(R.string.c_fo_register_number)+" " + order.nomer;
            carInfoStr.setText(carInfo);
            // The car line is hidden when both make and plate are empty, for new orders, and for
            // statuses numbered above COMPLETE.
            if ((order.marka.equals("") && order.nomer.equals("")) || order.status > Order.STATUS_COMPLETE || order.status == Order.STATUS_NEW) {
                carInfoStr.setVisibility(View.GONE);
            }
            else {
                carInfoStr.setVisibility(View.VISIBLE);
            }
            // Joins option titles with ", " and no trailing separator. For example, [A, B, C]
            // gives "A, B, C": the loop writes every title except the last with a separator, and
            // the last is appended alone.
            if(order.car_options.size() > 0) {
                StringBuilder carOpt = new StringBuilder();
                for (int i=0; i<order.car_options.size()-1; i++) {
                    carOpt.append(order.car_options.get(i).title).append(", ");
                }
                carOpt.append(order.car_options.get(order.car_options.size()-1).title);
                carOptionsStr.setText(carOpt.toString());
                carOptionsStr.setVisibility(View.VISIBLE);
            }
            else {
                carOptionsStr.setVisibility(View.GONE);
            }

            // Masks off the alpha byte, leaving only the RGB of the card colour for the blend.
            // Active statuses (NEW through IN_PROGRESS) and deferred orders get a 0.2 tint of
            // their status colour, and all others use the plain card colour.
            long intCardBackground = getResources().getColor(R.color.colorCardsBackground) & 0x00FFFFFF; // для альфы
            if(order.status >= Order.STATUS_NEW && order.status <= Order.STATUS_IN_PROGRESS) {
                long intColor = Service.activeBackground; //фон для активных заказов
                cvBG.setCardBackgroundColor(Service.addColorsWithTransparency(intCardBackground, intColor, 0.2f));
            }
            else if(order.status == Order.STATUS_DEFERRED) {
                long intColor = Service.scheduledBackground; // фон для отложеных заказов
                cvBG.setCardBackgroundColor(Service.addColorsWithTransparency(intCardBackground, intColor, 0.2f));
            }
            else {
                cvBG.setCardBackgroundColor(getResources().getColor(R.color.colorCardsBackground));
            }
            switch(order.status) {
                case Order.STATUS_NEW:
                    statusStr.setText(getString(R.string.c_fo_order_status_0));
                    break;
                case Order.STATUS_DEFERRED:
                    statusStr.setText(getString(R.string.c_fo_order_status_7, order.order_time_str));
                    break;
                case Order.STATUS_TAKEN:
                    if (order.boarding_time == 0) {
                        statusStr.setText(Html.fromHtml(getString(R.string.c_fo_order_status_1, "red", "")));
                    } else {
                        // Seconds left until the promised arrival: boarding_time is in minutes, so
                        // times 60, counted from driver_receive_time and corrected by
                        // time_correction. Example with no correction: 10 minutes promised, 420 s
                        // after receipt gives 180 s left in grey; after 600 s the value is
                        // negative and turns red.
                        long time = (long)(order.boarding_time * 60 - (System.currentTimeMillis() / 1000) + order.driver_receive_time + act.time_correction);
                        String color = "#8E8E91";
                        if (time < 0) {
                            color = "red";
                        }
                        statusStr.setText(Html.fromHtml(getString(R.string.c_fo_order_status_1, color, Order.formatTime(time))));
                    }
                    break;
                case Order.STATUS_WAITING_FOR_CLIENT:
                    // Seconds of paid waiting: time since arrival minus the free minutes. If the
                    // driver arrived before the ordered time, the negative gap is added so waiting
                    // starts at the ordered time. Example: arrival 1000, order time 1300, 5 free
                    // minutes, now 1700 gives 400 - 300 = 100 s overdue, shown red.
                    long time = (System.currentTimeMillis() / 1000) - order.boarding_time2 - (order.free_waiting*60) - act.time_correction;
                    if(order.order_time > 0) {
                        if (order.boarding_time2 - order.order_time < 0) {
                            time += order.boarding_time2 - order.order_time;
                        }
                    }
                    String color = "#8E8E91";
                    if(time > 0)
                        color = "red";
                    statusStr.setText(Html.fromHtml(getString(R.string.c_fo_order_status_2, color, Order.formatTime(time), order.free_waiting)));
                    break;
                case Order.STATUS_IN_PROGRESS:
                    // Trip duration counts up from boarding_time3, adjusted by the activity's time
                    // correction.
                    statusStr.setText(Html.fromHtml(getString(R.string.c_fo_order_status_3, Order.formatTime((System.currentTimeMillis() / 1000) - order.boarding_time3 - act.time_correction))));
                    break;
                case Order.STATUS_COMPLETE:
                    statusStr.setText(Html.fromHtml(getString(R.string.c_fo_order_status_4)));
                    break;
                case Order.STATUS_CANCELED:
                    statusStr.setText(Html.fromHtml(getString(R.string.c_fo_order_status_5)));
                    break;
                default:
                    statusStr.setText("----------");
                    break;
            }


            // Rows are rebuilt from scratch on each redraw, so stale stops from an earlier fetch
            // never remain.
            if (addressesLayout != null) {
                addressesLayout.removeAllViews();
            }
            // Same matching rule as the favourites button: equal entrance and equal addresses
            // position by position.
            boolean is_favorite = false;
            if(act.favorites != null && act.favorites.size() > 0) {
                for (Order favorite : act.favorites) {
                    if (favorite.addresses.size() == order.addresses.size() && favorite.entrance.equals(order.entrance)) {
                        is_favorite = true;
                        for (int i = 0; i < order.addresses.size(); i++) {
                            if (!order.addresses.get(i).equals(favorite.addresses.get(i))) {
                                is_favorite = false;
                                break;
                            }
                        }
                        if (is_favorite) {
                            break;
                        }
                    }
                }
            }
            if(is_favorite) {
                ibFavorites.setImageResource(R.drawable.ic_favorite_big);
            }
            else {
                ibFavorites.setImageResource(R.drawable.ic_favorite_empty);
            }

            // One row per stop: the first is marked START, the last END, the rest MIDDLE. The
            // entrance, when set, follows the first address after " / ".
            if (order.addresses.size() > 0) {
                for (int i = 0; i < order.addresses.size(); i++) {
                    final String address = order.addresses.get(i).title;
                    View view = inflater.inflate(R.layout.addresses_row, addressesLayout, false);

                    DestinationIndicatorView indBG = view.findViewById(R.id.divIcon);
                    if(indBG != null) {
                        if(i == 0) {
                            indBG.setType(DestinationIndicatorView.IndicatorType.START);
                        } else if(i == order.addresses.size() - 1) {
                            indBG.setType(DestinationIndicatorView.IndicatorType.END);
                        } else {
                            indBG.setType(DestinationIndicatorView.IndicatorType.MIDDLE);
                        }
                    }


                        TextView tv = view.findViewById(R.id.tvAddress);
                        if (tv != null) {
                            StringBuilder f = new StringBuilder(address);
                            if (i == 0) {
                                if (!order.entrance.equals("")) {
                                    f.append(" / ").append(order.entrance);
                                }
                            }
                            tv.setText(f.toString());
                        }
                        addressesLayout.addView(view);
                }
                // A single-stop order is marked START and gets a second END row showing "..." so
                // the route still reads as start and destination.
                if (order.addresses.size() == 1) {
                    View view = inflater.inflate(R.layout.addresses_row, addressesLayout, false);
                    DestinationIndicatorView indBG = view.findViewById(R.id.divIcon);
                    indBG.setType(DestinationIndicatorView.IndicatorType.END);

                    TextView tv = view.findViewById(R.id.tvAddress);
                    if (tv != null) {
                        tv.setText("...");
                    }
                    addressesLayout.addView(view);
                }
            }
            timeStr.setText(Html.fromHtml(getString(R.string.c_fo_order_date, order.create_time2)));
            // Rebuilds the map overlays so that the status, car and addresses just drawn also
            // appear on the map.
            toggleMapShow();


            // Finished orders offer repeating the trip (one or more stops) and the reverse trip
            // (two or more), and draw the full route. Clearing keepalive here stops further
            // polling and late redraws.
            if((order.status == Order.STATUS_COMPLETE) || (order.status == Order.STATUS_CANCELED)) {
                if (order.addresses.size() > 0) {
                    repeatBtn.setVisibility(View.VISIBLE);
                }
                if (order.addresses.size() > 1) {
                    repeatBackBtn.setVisibility(View.VISIBLE);
                }
                if (order.addresses.size() > 1) {
                    getTripPath();
                }
                keepalive = false;
            }
            else {
                repeatBtn.setVisibility(View.GONE);
                repeatBackBtn.setVisibility(View.GONE);
            }
        }
        isRefreshing = false;
    }

    // запускаем анимацию нового типа
    private void startAnimationThread() {
        // Posts the first frame; each frame then posts the next until the flag is cleared.
        isAnimationRunning = true;
        choreographer.postFrameCallback(newAnimationCallback);
    }

    // останавливаем анимацию всех маркеров
    private void stopAnimationThread() {
        // останавливаем колбек анимации маркеров
        isAnimationRunning = false;
        // Removing the pending callback stops the loop even before the next frame reads the flag.
        choreographer.removeFrameCallback(newAnimationCallback);
    }

    /**
     * Drops the current animation map. Markers stay where the last frame left them, and the frame
     * callback skips marker work until animateMarkers is called again.
     */
    private void stopMarkersAnimation() {
        // окончание анимации
        animatedCarMarkers = null;
    }

    /**
     * Запускает анимацию перемещения маркеров (в потоке интерфейса)
     *
     * @param markers  - словарь маркеров с новыми координатами
     * @param duration - длительность анимации в мс
     */
    public void animateMarkers(final HashMap<Long, CarMarkerInfo> markers, long duration) {
        // расчет исходных данных для анимации - значения поворота и координаты
        for (final Long id : markers.keySet()) {
            // Prepares each marker for interpolation: markers with no marker object or no target
            // are skipped, and the start point is taken from the marker's current position. An
            // animation cut short by a new call therefore continues smoothly from wherever the
            // marker is.
            CarMarkerInfo animatedMarkerInfo = markers.get(id);
            if (animatedMarkerInfo == null || animatedMarkerInfo.marker == null) {
                continue; // нет данных или маркера
            }
            if (animatedMarkerInfo.end_lat == 0.0 && animatedMarkerInfo.end_lon == 0.0) {
                continue; // конечная точка не задана
            }
            animatedMarkerInfo.start_lat = animatedMarkerInfo.marker.getPosition().getLatitude();
            animatedMarkerInfo.start_lon = animatedMarkerInfo.marker.getPosition().getLongitude();
            // A move of less than 0.00001 degrees on both axes is dropped by clearing the target
            // to (0, 0), which the frame callback treats as no motion, so the marker does not
            // jitter or turn.
            if (Math.abs(animatedMarkerInfo.end_lat - animatedMarkerInfo.start_lat) < 0.00001 &&
                    Math.abs(animatedMarkerInfo.end_lon - animatedMarkerInfo.start_lon) < 0.00001) {
                // не меняем положение маркера, слишком близко
                animatedMarkerInfo.end_lon = 0.0;
                animatedMarkerInfo.end_lat = 0.0;
                continue;
            }
            // старый угол меняем, если был старый формат
            animatedMarkerInfo.startBearing = CarMarkerInfo.switchRotationType(animatedMarkerInfo.marker.getRotation());
            // расчет нового угла
            animatedMarkerInfo.toBearing = CarMarkerInfo.calc_bearing(
                    animatedMarkerInfo.start_lat, animatedMarkerInfo.start_lon,
                    animatedMarkerInfo.end_lat, animatedMarkerInfo.end_lon);
            // Picks the shorter way round. For example, start 350° and target 10° differ by 340,
            // so the target becomes 370° and the car turns 20° clockwise. Start 10° and target
            // 350° give -10°, a 20° turn the other way.
            if (Math.abs(animatedMarkerInfo.toBearing - animatedMarkerInfo.startBearing) > 180f) {
                if (animatedMarkerInfo.toBearing > 180f) {
                    animatedMarkerInfo.toBearing = animatedMarkerInfo.toBearing - 360f;
                } else {
                    animatedMarkerInfo.toBearing = animatedMarkerInfo.toBearing + 360f;
                }
            }
        }

        // Resetting the start time makes the next frame restart timing. Assigning the map last
        // replaces any running animation.
        animatedCarMarkersStartTime = 0;
        carMarkersAnimationDuration = duration;
        animatedCarMarkers = markers;
    }

    /**
     * driverPathLine is the route from the car to the pickup while a driver is on the way.
     * firstDriverLine is the arrowed segment joining the start of that route to the car.
     */
    Polyline driverPathLine = null;
    Polyline firstDriverLine = null;
    /**
     * route_progress counts how many routePoints are drawn. route_animation_start is a frame time
     * in nanoseconds, and 0 means it has not been scheduled.
     */
    int route_progress = 0;
    long route_animation_start = 0;
    /**
     * Clears every overlay and adds them back in drawing order: route, driver path, connector,
     * radar, nearby cars, driver car, then address pins on top. It also computes the box the
     * camera should show. While the camera is locked, a move to that box is scheduled 500 ms
     * later, and any previously scheduled move is cancelled.
     */
    private void toggleMapShow() {
        MainActivity act = (MainActivity) getActivity();
        osm.getOverlays().clear();
        List<OverlayItem> items = new ArrayList<>();
        // Starts with the extremes reversed so the first real point replaces them. Several checks
        // below also treat 0 as unset.
        double north = -80f;
        double south = 80f;
        double east = -180f;
        double west = 180f;

        if(routeLine != null) {
            if(order.status == Order.STATUS_IN_PROGRESS) {
                setRouteActiveStyle(routeLine.getOutlinePaint());
            }
            else {
                setRouteInactiveStyle(routeLine.getOutlinePaint());
            }
            osm.getOverlays().add(routeLine);
        }
        boolean is_taxi_exists = false;
        // A known car location seeds the camera box as a single point.
        if (order.taxiLocation.getLatitude() != 0.0) {
            north = south = order.taxiLocation.getLatitude();
            east = west = order.taxiLocation.getLongitude();
            is_taxi_exists = true;
        }
        // ближайшая к такси точка маршрута
        double nearest_lat = 0;
        double nearest_lon = 0;
        double nearest_dist = Double.MAX_VALUE;

        //точечки
        for (int i = 0; i < order.addresses.size(); i++) {
            final GeoPoint point = new GeoPoint(order.addresses.get(i).lat, order.addresses.get(i).lon);
            if (point.getLatitude() != 0) {
                // Before the trip starts, the box is reset to the pickup point alone, so the
                // camera centres on the pickup. After the trip, it grows to cover every stop.
                if (order.status < Order.STATUS_IN_PROGRESS && i == 0) {
                    north = south = point.getLatitude();
                    east = west = point.getLongitude();
                } else if(order.status > Order.STATUS_IN_PROGRESS) {
                    // Grows the box one point at a time. For example, stops at latitudes 55.70 and
                    // 55.75 give south 55.70 and north 55.75; a bound still equal to 0 is replaced
                    // outright.
                    if (north == 0 || point.getLatitude() > north) {
                        north = point.getLatitude();
                    }
                    if (south == 0 || point.getLatitude() < south) {
                        south = point.getLatitude();
                    }
                    if (east == 0 || point.getLongitude() > east) {
                        east = point.getLongitude();
                    }
                    if (west == 0 || point.getLongitude() < west) {
                        west = point.getLongitude();
                    }
                }
                // During the trip, finds the destination (index above 0) closest to the car, using
                // straight-line distance in degrees.
                if (is_taxi_exists && order.status == Order.STATUS_IN_PROGRESS) {
                    if (i > 0) {
                        double dist = Math.sqrt((point.getLatitude() - order.taxiLocation.getLatitude()) * (point.getLatitude() - order.taxiLocation.getLatitude()) +
                                (point.getLongitude() - order.taxiLocation.getLongitude()) * (point.getLongitude() - order.taxiLocation.getLongitude()));
                        if (dist < nearest_dist) {
                            nearest_dist = dist;
                            nearest_lat = point.getLatitude();
                            nearest_lon = point.getLongitude();
                        }
                    }
                }

                if (act != null) {
                    final OverlayItem overlayItem = new OverlayItem("", "", point);
                    // Stops 0 to 5 get numbered pins 1 to 6; later stops fall back to the first
                    // pin.
                    int drawable = R.drawable.ic_target_1;
                    switch (i) {
                        case 1:
                            drawable = R.drawable.ic_target_2;
                            break;
                        case 2:
                            drawable = R.drawable.ic_target_3;
                            break;
                        case 3:
                            drawable = R.drawable.ic_target_4;
                            break;
                        case 4:
                            drawable = R.drawable.ic_target_5;
                            break;
                        case 5:
                            drawable = R.drawable.ic_target_6;
                            break;
                    }
                    final Drawable icon = VectorDrawableCompat.create(act.getResources(), drawable, act.getTheme());
                    overlayItem.setMarker(icon);
                    overlayItem.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
                    items.add(overlayItem);
                }
            }
        }
        //отрезок от таксиLocation до ближайшей точки
        if (is_taxi_exists && order.status == Order.STATUS_IN_PROGRESS)
        {
            double lat = nearest_lat;
            double lng = nearest_lon;
            north=(order.taxiLocation.getLatitude() >  lat )?order.taxiLocation.getLatitude():lat;
            south=(order.taxiLocation.getLatitude() >  lat )?lat:order.taxiLocation.getLatitude();
            east=(order.taxiLocation.getLongitude() >  lng )?order.taxiLocation.getLongitude():lng;
            west=(order.taxiLocation.getLongitude() >  lng )?lng:order.taxiLocation.getLongitude();
        }
        if(driverPathLine!=null && firstDriverLine!=null)
        {
            osm.getOverlays().add(driverPathLine);
            osm.getOverlays().add(firstDriverLine);
        }
        if(searchOverlay != null) {
            osm.getOverlays().add(searchOverlay);
        }
        if (nearestDrivers != null) {
            for (Long id : nearestDrivers.drivers.keySet()) {
                if (nearestDrivers.drivers.get(id).marker != null) {
                    osm.getOverlays().add(nearestDrivers.drivers.get(id).marker);
                }
            }
        }
        if (car_marker != null) {
            osm.getOverlays().add(car_marker);
        }

        // первые 4 секунды после показа перемещаемся без анимации
        double zoom_level_limit;
        // Only whether the limit is positive is used. For the first 4000 ms after onResume the
        // camera jumps, and after that it animates.
        if (System.currentTimeMillis() > showTime + 4000)
            zoom_level_limit = 50;
        else
            zoom_level_limit = 0;
        final boolean is_delta_limit = zoom_level_limit > 0;

        if (isMapLocked) {
            // A box with no height or no width cannot be fitted, so the camera is centred on its
            // corner instead. For new orders the camera fits a box around the pickup whose width
            // is divided by cos(latitude) so that it is square on the ground; at latitude 60° the
            // width doubles.
            if(north == south || east == west){ /* точка или линия */
                zoomHandler.removeCallbacksAndMessages(null);
                final double finalNorth = north;
                final double finalEast = east;
                zoomHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Shifts the visual centre by a negative vertical offset of a quarter of
                        // the gap between the card's top and the map's bottom. For example, a 1600
                        // px map with the card at 1000 px gives -150.
                        osm.setMapCenterOffset(0, -(osm.getMeasuredHeight() - cvBG.getTop()) / 4);

                        if(order.status == Order.STATUS_NEW) {
                            /* поиск такси - около 1 км вокруг точки подачи */
                            double heightDegree = 0.008983152841195215;
                            double widthDegree = heightDegree / Math.cos(Math.toRadians(finalNorth));
                            BoundingBox bb = new BoundingBox(finalNorth + heightDegree, finalEast + widthDegree, finalNorth - heightDegree, finalEast - widthDegree);
                            osm.zoomToBoundingBox(bb, is_delta_limit);
                        } else
                        {
                            if(is_delta_limit)
                                mc.animateTo(new GeoPoint(finalNorth, finalEast));
                            else
                                mc.setCenter(new GeoPoint(finalNorth, finalEast));
                        }
                    }
                }, 500);
            }
            else{
                // Fits the box into the map less a margin of 200 px horizontally and 400 px plus
                // the card height vertically. For example, 1080 x 1920 with a 600 px card leaves
                // 880 x 920. A zoom above the maximum, or Double.MIN_VALUE, falls back to the
                // maximum, and the result is clamped to the map's range.
                BoundingBox bb = new BoundingBox(north, east, south, west);
                final int h = cvBG.getMeasuredHeight();
                double nz = MapView.getTileSystem().getBoundingBoxZoom(bb, osm.getMeasuredWidth() - 200, osm.getMeasuredHeight() - 400 - h);
                double nextZoom = nz > osm.getMaxZoomLevel() || nz == Double.MIN_VALUE ? osm.getMaxZoomLevel() : nz;
                final double finalNextZoom = Math.min(osm.getMaxZoomLevel(), Math.max(nextZoom, osm.getMinZoomLevel()));
                final GeoPoint finalCenterPoint = bb.getCenterWithDateLine();

                zoomHandler.removeCallbacksAndMessages(null);
                zoomHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Offsets the centre by half the card height so the fitted box is centred
                        // relative to the card.
                        osm.setMapCenterOffset(0, -h/2);
                        if (is_delta_limit) {
                            mc.animateTo(finalCenterPoint, finalNextZoom, 200L);
                        }
                        else {
                            mc.setCenter(finalCenterPoint);
                            mc.setZoom(finalNextZoom);
                        }
                    }
                }, 500);
            }
        }

        Context context = getContext();
        if (context != null) {
            // Pins are added last so they draw above everything else. The listener returns true
            // for taps and long presses, so those gestures are consumed and do nothing.
            ItemizedIconOverlay<OverlayItem> itemizedIconOverlay = new ItemizedIconOverlay<>(items, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
                @Override
                public boolean onItemSingleTapUp(int index, OverlayItem item) {
                    return true;
                }

                @Override
                public boolean onItemLongPress(int i, OverlayItem overlayItem) {
                    return true;
                }
            }, context);

            osm.getOverlays().add(itemizedIconOverlay);
        }
        osm.invalidate();
    }

    /**
     * Does nothing while the car location is (0, 0). The first call creates the flat marker at the
     * reported position and bearing and stores it under key 0. Later calls only set the new
     * target, so getOrder's next call to animateMarkers glides the car there. The icon is chosen
     * again on every call.
     */
    private void create_car_marker(MainActivity act) {
        VectorDrawableCompat icon;
        if(order.taxiLocation.getLatitude() == 0.0 && order.taxiLocation.getLongitude() == 0.0)
            return;
        if (car_marker == null) {
            car_marker = new Marker(osm);
            car_marker.setFlat(true);
            car_marker.setPosition(order.taxiLocation);
            car_marker.setRotation(CarMarkerInfo.switchRotationType(order.taxiBearing));
            car_marker.setAnchor(0.5f, 0.5f);
            car_marker_container.put(0L, new CarMarkerInfo(car_marker));
        }
        else {
            CarMarkerInfo info = car_marker_container.get(0L);
            if(info != null) {
                info.end_lat = order.taxiLocation.getLatitude();
                info.end_lon = order.taxiLocation.getLongitude();
            }
        }

        int drawable = R.drawable.ic_car2;
        // Maps the colour name reported for the car to a matching icon. Names not listed keep the
        // default car icon.
        switch (order.color) {
            case "бежевый": {
                drawable = R.drawable.ic_car_beige;
                break;
            }
            case "белый": {
                drawable = R.drawable.ic_car_white;
                break;
            }
            case "голубой": {
                drawable = R.drawable.ic_car_azure;
                break;
            }
            case "жёлтый": {
                drawable = R.drawable.ic_car_yellow;
                break;
            }
            case "зеленый": {
                drawable = R.drawable.ic_car_green;
                break;
            }
            case "золотистый": {
                drawable = R.drawable.ic_car_golden;
                break;
            }
            case "коричневый": {
                drawable = R.drawable.ic_car_brown;
                break;
            }
            case "красный": {
                drawable = R.drawable.ic_car_red;
                break;
            }
            case "оранжевый": {
                drawable = R.drawable.ic_car_orange;
                break;
            }
            case "светло-зеленый": {
                drawable = R.drawable.ic_car_light_green;
                break;
            }
            case "светло-красный": {
                drawable = R.drawable.ic_car_light_red;
                break;
            }
            case "светло-синий": {
                drawable = R.drawable.ic_car_light_blue;
                break;
            }
            case "серебристый": {
                drawable = R.drawable.ic_car_silver;
                break;
            }
            case "серый": {
                drawable = R.drawable.ic_car_gray;
                break;
            }
            case "сине-зеленый": {
                drawable = R.drawable.ic_car_blue_green;
                break;
            }
            case "синий": {
                drawable = R.drawable.ic_car_blue;
                break;
            }
            case "тёмно-бежевый": {
                drawable = R.drawable.ic_car_dark_beige;
                break;
            }
            case "тёмно-зеленый": {
                drawable = R.drawable.ic_car_dark_green;
                break;
            }
            case "тёмно-красный": {
                drawable = R.drawable.ic_car_dark_red;
                break;
            }
            case "тёмно-синий": {
                drawable = R.drawable.ic_car_dark_blue;
                break;
            }
            case "фиолетовый": {
                drawable = R.drawable.ic_car_purple;
                break;
            }
            case "чёрный": {
                drawable = R.drawable.ic_car_black;
                break;
            }
            case "розовый": {
                drawable = R.drawable.ic_car_pink;
                break;
            }
        }
        icon = VectorDrawableCompat.create(act.getResources(), drawable, act.getTheme());
        car_marker.setIcon(icon);
    }


    /**
     * Posts the order id with the first account's credentials and copies the first returned order
     * into the shared order. It then redraws, restarts the timer for active orders, updates the
     * car marker, driver path, radar and nearby drivers, starts marker animation, and requests a
     * new route only when the stops changed. A parse error or failed request shows an error only
     * if the order has never been displayed.
     */
    private void getOrder() {
        if (!keepalive) {
            return;
        }
        final MainActivity act = (MainActivity) getActivity();
        if(act == null)
            return;
        List<HttpRequest.KeyValuePair> data = new ArrayList<>(5);
        data.add(new HttpRequest.KeyValuePair("login", act.accounts.get(0).phone));
        data.add(new HttpRequest.KeyValuePair("dev_id",  MainActivity.getDevID(act)));
        data.add(new HttpRequest.KeyValuePair("key", act.accounts.get(0).key));
        data.add(new HttpRequest.KeyValuePair("id", String.valueOf(order_id)));
        data.add(new HttpRequest.KeyValuePair("lang", getString(R.string.lang)));

        new HttpRequest("https://" + MainActivity.host + "/ajax/get_current_orders.php", "POST", data, HttpRequest.RequestType.json, new HttpRequest.Callbacks() {
            @Override
            public void onJSONResult(JSONObject result) {
                // The spinner is hidden on every reply, whether successful or not.
                progress.setVisibility(View.GONE);
                if (result != null) {
                    try {
                        JSONArray items = new JSONArray(result.get("orders").toString());
                        if (items.length() > 1)
                        {
                            JSONObject order_obj = items.getJSONObject(0);
                            // Offset between the device clock and the server's timestamp. The
                            // server times below are shifted by it so they compare directly with
                            // System.currentTimeMillis(). Example: server 1000, device 1030 gives
                            // 30, so a create_time of 900 becomes 930.
                            long time_difference = System.currentTimeMillis() / 1000 - Long.parseLong(order_obj.getString("timestamp"));

                            order.id = Long.parseLong(order_obj.getString("id"));
                            order.city_id = order_obj.getLong("city_id");
                            order.status = Integer.parseInt(order_obj.getString("status"));
                            order.create_time = Long.parseLong(order_obj.getString("create_time")) + time_difference;
                            order.create_time2 = MainActivity.reformatDateTime(order_obj.getString("create_time2"));
                            order.order_time_str = MainActivity.reformatDateTime(order_obj.getString("order_time_str"));
                            order.find_driver_time = Float.parseFloat(order_obj.getString("find_driver_time"));
                            order.driver_receive_time = Long.parseLong(order_obj.getString("driver_receive_time")) + time_difference;
                            order.boarding_time = Integer.parseInt(order_obj.getString("boarding_time"));
                            order.free_waiting = Integer.parseInt(order_obj.getString("free_waiting"));
                            order.boarding_time2 = Long.parseLong(order_obj.getString("boarding_time2")) + time_difference;
                            order.boarding_time3 = Long.parseLong(order_obj.getString("boarding_time3")) + time_difference;
                            order.fix_price = Float.parseFloat(order_obj.getString("fix_price"));
                            order.total = Float.parseFloat(order_obj.getString("total"));
                            order.discount = Float.parseFloat(order_obj.getString("discount"));
                            order.marka = order_obj.getString("marka");
                            order.model = order_obj.getString("model");
                            order.nomer = order_obj.getString("nomer");
                            order.color = order_obj.getString("color");
                            // A location of (0, 0) is read elsewhere as "no car position".
                            order.taxiLocation = new GeoPoint(Double.parseDouble(order_obj.getString("last_lat")), Double.parseDouble(order_obj.getString("last_lon")));
                            if (order_obj.has("last_bearing")) {
                                order.taxiBearing = Float.parseFloat(order_obj.getString("last_bearing"));
                            }

                            // A vote of "negative" sets -1 and "positive" sets 1; any other value
                            // leaves the previous vote unchanged.
                            if(order_obj.has("feedback")) {
                                JSONObject feedback = order_obj.getJSONObject("feedback");
                                if(feedback.has("feedback")) {
                                    String fb = feedback.getString("feedback");
                                    if(fb.equals("negative")) {
                                        order.feedback.feedback = -1;
                                    }
                                    else if(fb.equals("positive")) {
                                        order.feedback.feedback = 1;
                                    }
                                }
                                if(feedback.has("text")) {
                                    order.feedback.info = feedback.getString("text");
                                }
                                if(feedback.has("bad_options")) {
                                    // Parses a comma-separated id list with empty pieces skipped.
                                    // For example, "2,,5" gives [2, 5]. A non-numeric piece throws
                                    // NumberFormatException, which the outer catch handles.
                                    String[] fails = feedback.getString("bad_options").split(",");
                                    ArrayList<Integer> fail_ints = new ArrayList<>();
                                    for(String fail : fails)
                                        if(!fail.isEmpty())
                                            fail_ints.add(Integer.parseInt(fail));
                                    order.feedback.fails = ArrayUtils.toPrimitiveArray(fail_ints);
                                }
                                if(feedback.has("ban_driver")) {
                                    order.feedback.ban_driver = feedback.getString("ban_driver").equals("1");
                                }
                            }
                            if(order_obj.has("rating")) {
                                order.rating = Integer.parseInt(order_obj.getString("rating"));
                            }
                            // Computed before the address parsing, from the freshly read status:
                            // complete, canceled and later statuses stop polling, except deferred
                            // orders.
                            boolean stop_refreshing = order.status >= Order.STATUS_COMPLETE && order.status != Order.STATUS_DEFERRED;
                            JSONArray addresses = new JSONArray(items.getJSONObject(0).get("addresses").toString());
                            if(order_obj.has("entrance")) {
                                order.entrance = order_obj.getString("entrance");
                            }
                            else {
                                order.entrance = "";
                            }
                            // The address list is cleared and refilled. Titles are passed through
                            // Html.fromHtml so that HTML entities from the server become plain
                            // text.
                            order.addresses.clear();
                            for (int i=0; i<addresses.length()-1; i++)
                            {
                                JSONObject address_obj = addresses.getJSONObject(i);
                                Address address = new Address(Html.fromHtml(address_obj.getString("address")).toString(), Float.parseFloat(address_obj.getString("lat")), Float.parseFloat(address_obj.getString("lon")), Address.CheckAddressResultCode.unknown, Address.Mode.address);
                                order.addresses.add(address);
                            }

                            JSONArray car_options = new JSONArray(items.getJSONObject(0).get("car_options").toString());
                            order.car_options.clear();
                            for (int i=0; i<car_options.length()-1; i++) {
                                JSONObject car_option = car_options.getJSONObject(i);
                                CarOption co = new CarOption(0, Html.fromHtml(car_option.getString("title")).toString(), "", 0, 0, false, CarOption.PaymentIcon.CASH);
                                order.car_options.add(co);
                            }

                            // Redraws first, then starts a fresh timer only for active orders. The
                            // old thread is interrupted, which ends it without a fetch, so only
                            // one timer cycle runs at a time.
                            refresh();
                            if (!stop_refreshing) {
                                if (refreshTimerThread != null && refreshTimerThread.isAlive()) {
                                    refreshTimerThread.interrupt();
                                }
                                refreshTimerThread = new RefreshTimerThread();
                                refreshTimerThread.start();
                            }

                            //отображаем позицию такси
                            if ((order.status == Order.STATUS_NEW) || (order.status >= Order.STATUS_COMPLETE)) {
                                car_marker = null;
                                car_marker_container.clear();
                            }
                            else {
                                if (order.status < Order.STATUS_COMPLETE) {
                                    create_car_marker(act);
                                }
                            }

                            //строим путь водителя
                            if(order.status == Order.STATUS_TAKEN) {
                                getDriverPath();
                            }
                            else
                            {
                                driverPathLine = null;
                                firstDriverLine= null;
                            }

                            //радар поиска и ближайшие водители
                            if(order.status == Order.STATUS_NEW) {
                                if (searchOverlay == null) {
                                    if ((order != null) && (order.addresses.size() > 0) && (order.addresses.get(0).lat != 0) && (order.addresses.get(0).lon != 0)) {
                                        searchOverlay = new CircleMapOverlay(new GeoPoint(order.addresses.get(0).lat, order.addresses.get(0).lon), 800f);
                                        toggleMapShow();
                                    }
                                }
                                if (nearestDrivers == null) {
                                    if (order.city_id != 0) {
                                        String login = null;
                                        String key = null;
                                        // With no stored account, the poller is created with null
                                        // login and key.
                                        if (act.accounts.size() > 0) {
                                            login = act.accounts.get(0).phone;
                                            key = act.accounts.get(0).key;
                                        }
                                        nearestDrivers = new NearestDrivers(act, ORDER_INFO_UPDATE_PERIOD, osm, login, key, MainActivity.getDevID(act), Long.toString(order.city_id), new NearestDrivers.NearestDriversCallbacks() {
                                            @Override
                                            public PointD getPosition() {
                                                if ((order != null) && (order.addresses.size() > 0) && (order.addresses.get(0).lat != 0) && (order.addresses.get(0).lon != 0)) {
                                                    return new PointD((double) order.addresses.get(0).lat, (double) order.addresses.get(0).lon);
                                                }
                                                return null;
                                            }

                                            @Override
                                            public void driversUpdated() {
                                                animateMarkers(nearestDrivers.drivers, ORDER_INFO_UPDATE_PERIOD + 1000);
                                            }

                                            @Override
                                            public void pauseAnimation() {
                                                stopMarkersAnimation();
                                            }
                                        });
                                    }
                                }
                                if (nearestDrivers != null) {
                                    if (!nearestDrivers.is_update_active()) {
                                        nearestDrivers.start_update();
                                    }
                                }
                            }
                            else
                            {
                                searchOverlay = null;
                                if (nearestDrivers != null) {
                                    nearestDrivers.stop_update();
                                    nearestDrivers = null;
                                }
                            }

                            //запуск анимации машинок
                            if (car_marker == null) {
                                if (nearestDrivers != null) {
                                    animateMarkers(nearestDrivers.drivers, ORDER_INFO_UPDATE_PERIOD + 1000);
                                }
                            } else {
                                animateMarkers(car_marker_container, ORDER_INFO_UPDATE_PERIOD + 1000);
                            }

                            // сравним прежний маршрут с текущим
                            boolean skip = order.addresses.size() == order.old_addresses.size();
                            if (skip) {
                                for (int i = 0; i < order.addresses.size(); i++) {
                                    if (!order.addresses.get(i).title.equals(order.old_addresses.get(i).title)) {
                                        skip = false;
                                        break;
                                    }
                                }
                            }

                            // рассчитываем маршрут только когда изменился адрес
                            if(!skip) {
                                getTripPath();
                            }

                            //копируем интересуемое
                            order.old_addresses.clear();
                            order.old_addresses.addAll(order.addresses);

                        }
                        loadingLL.setVisibility(View.GONE);
                        orderLL.setVisibility(View.VISIBLE);
                    } catch (NumberFormatException | JSONException e) {
                        e.printStackTrace();
                        // An error message appears only if the order has never been shown. After
                        // the first success, later failures keep the last data on screen.
                        if(orderLL.getVisibility() == View.GONE) {
                            noConnectionStr.setText(R.string.c_fa_unknown_error);
                            noConnectionStr.setVisibility(View.VISIBLE);
                        }
                    }
                }
                else {
                    if(orderLL.getVisibility() == View.GONE) {
                        noConnectionStr.setText(R.string.c_fa_unknown_error);
                        noConnectionStr.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onStringResult(String result) {

            }

            @Override
            public void onCheck(boolean result) {

            }

            @Override
            public void onError(String error) {
                progress.setVisibility(View.GONE);
                if(orderLL.getVisibility() == View.GONE) {
                    noConnectionStr.setText(R.string.c_fa_unknown_error);
                    noConnectionStr.setVisibility(View.VISIBLE);
                }
            }
        }).start();
    }


    /**
     * Requests a driving route from the car to the pickup. Coordinates are sent as
     * "lon,lat;lon,lat", for example "37.60,55.70;37.62,55.75". Leading route points behind the
     * car are trimmed, and the rest are drawn as a dashed line. It then adds an arrowed connector
     * from the route's start to the car and rebuilds the overlays.
     */
    private void getDriverPath()
    {

        if (!keepalive) {
            return;
        }
        final MainActivity act = (MainActivity) getActivity();
        if(act == null)
            return;
        if(order.addresses.size() > 0 && order.taxiLocation.getLongitude() != 0.0 && order.taxiLocation.getLatitude() != 0.0) {
            String coord = order.taxiLocation.getLongitude()+","+order.taxiLocation.getLatitude()+";";
            coord+=order.addresses.get(0).lon+","+order.addresses.get(0).lat;
            new HttpRequest("https://" + MainActivity.routeHost + "/route/v1/driving/" + coord+"?overview=full&geometries=geojson", "GET", null, HttpRequest.RequestType.json, new HttpRequest.Callbacks() {
                @Override
                public void onJSONResult(JSONObject result) {
                    // Replies that arrive after onPause or completion are ignored, so they cannot
                    // redraw the overlays of a screen that is no longer polling.
                    if (!keepalive) return;
                    if(result != null) {
                        try {
                            JSONArray routes = new JSONArray(result.get("routes").toString());
                            if (routes.length() > 0) {
                                JSONObject route = routes.getJSONObject(0);

                                if(route.has("geometry")) {
                                    JSONObject geometry = (JSONObject)route.get("geometry");
                                    if(geometry.has("coordinates")) {
                                        JSONArray coordinates = new JSONArray(geometry.get("coordinates").toString());
                                        driverPathLine = new Polyline(osm, true);
                                        driverPathLine.setGeodesic(true);
                                        List<GeoPoint> pathPoints = new ArrayList<>();

                                        for (int i = 0; i < coordinates.length(); i++) {
                                            JSONArray loc = coordinates.getJSONArray(i);
                                            if (loc.length() > 1) {

                                                // GeoJSON lists longitude first, so the two values
                                                // are swapped into GeoPoint's
                                                // latitude-then-longitude order.
                                                final GeoPoint point = new GeoPoint(Double.parseDouble(loc.get(1).toString()), Double.parseDouble(loc.get(0).toString()));
                                                pathPoints.add(point);
                                            }
                                        }
                                        GeoPoint last_car_point = new GeoPoint(car_marker.getPosition().getLatitude(),car_marker.getPosition().getLongitude());

                                        // Drops leading points that lie behind the car. For each
                                        // point it takes the angle between the bearing from the
                                        // car to the point and the bearing onward to the next
                                        // point. Over 90° means the point is behind; the first
                                        // point that is not ends the trimming. Example: bearings
                                        // 10° and 200° give 170° and the point is removed, while
                                        // 10° and 30° give 20° and trimming stops.
                                        int remove_index = 0;
                                        for(int i = 0;i<pathPoints.size()-1;i++) {
                                            double bearing_to   = CarMarkerInfo.calc_bearing(last_car_point.getLatitude(),last_car_point.getLongitude(),pathPoints.get(i).getLatitude(),pathPoints.get(i).getLongitude());
                                            double bearing_last = CarMarkerInfo.calc_bearing(pathPoints.get(i).getLatitude(),pathPoints.get(i).getLongitude(),pathPoints.get(i+1).getLatitude(),pathPoints.get(i+1).getLongitude());
                                            double bearing_1st_angle = 180-Math.abs((Math.abs((bearing_to -bearing_last ))-180));
                                            if(bearing_1st_angle > 90f) {
                                                remove_index++;
                                            }
                                            else
                                            {
                                                break;
                                            }
                                        }
                                        if(remove_index>0) {
                                            // Clearing the sublist view removes those points from
                                            // pathPoints itself.
                                            pathPoints.subList(0,remove_index).clear();
                                        }

                                        for(GeoPoint point: pathPoints)
                                        {
                                            driverPathLine.addPoint(point);
                                        }
                                        setDriverPathStyle(driverPathLine.getOutlinePaint());
                                        // The connector is rebuilt on each reply. The old one is
                                        // removed from the overlays first, so only one connector
                                        // is ever shown.
                                        if(car_marker != null) {
                                            if(firstDriverLine != null)
                                            {
                                                osm.getOverlays().remove(firstDriverLine);
                                            }
                                            firstDriverLine = new Polyline(osm, true);
                                            setDriverFirstPathStyle(firstDriverLine.getOutlinePaint());
                                            GeoPoint start = new GeoPoint(driverPathLine.getActualPoints().get(0).getLatitude(), driverPathLine.getActualPoints().get(0).getLongitude());
                                            firstDriverLine.addPoint(start); //первая точка остатка пути водителя
                                            firstDriverLine.addPoint(last_car_point);
                                        }
                                        toggleMapShow();
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onStringResult(String result) {

                }

                @Override
                public void onCheck(boolean result) {

                }

                @Override
                public void onError(String error) {

                }
            }).start();
        }
    }

    /**
     *
     * @param node_cnt : кол-во отображаемых точек маршрута
     */
    Polyline getRouteLine(int node_cnt) {
        // Returns a new line through the first node_cnt route points, so node_cnt must not exceed
        // routePoints.size(). A null info window means taps on the line open no popup.
        Polyline res = new Polyline(osm, true);
        res.setInfoWindow(null);
        res.setGeodesic(true);

        for (int i = 0; i < node_cnt; i++) {
            res.addPoint(routePoints.get(i));
        }

        return res;
    }

    /**
     * Requests a driving route through all stops in order and needs at least two of them. A reply
     * replaces routePoints and resets the drawing progress to 0, and the frame callback grows the
     * line from there. Finished orders get the whole line at once.
     */
    private void getTripPath()
    {

        if (!keepalive) {
            return;
        }
        final MainActivity act = (MainActivity) getActivity();
        if(act == null)
            return;

        if(order.addresses.size() > 1) {
            StringBuilder coord = new StringBuilder(order.addresses.get(0).lon + "," + order.addresses.get(0).lat);

            for (int i = 1; i < order.addresses.size(); i++) {
                coord.append(";").append(order.addresses.get(i).lon).append(",").append(order.addresses.get(i).lat);
            }

            new HttpRequest("https://" + MainActivity.routeHost + "/route/v1/driving/" + coord+"?overview=full&geometries=geojson", "GET", null, HttpRequest.RequestType.json, new HttpRequest.Callbacks() {
                @Override
                public void onJSONResult(JSONObject result) {
                    if (!keepalive) return;
                    if(result != null) {
                        try {
                            JSONArray routes = new JSONArray(result.get("routes").toString());
                            if (routes.length() > 0) {
                                JSONObject route = routes.getJSONObject(0);

                                if(route.has("geometry")) {
                                    JSONObject geometry = (JSONObject)route.get("geometry");
                                    if(geometry.has("coordinates")) {
                                        JSONArray coordinates = new JSONArray(geometry.get("coordinates").toString());
                                        routePoints = new ArrayList<>();
                                        route_progress = 0;

                                        for (int i = 0; i < coordinates.length(); i++) {
                                            JSONArray loc = coordinates.getJSONArray(i);
                                            if (loc.length() > 1) {

                                                final GeoPoint point = new GeoPoint(Double.parseDouble(loc.get(1).toString()), Double.parseDouble(loc.get(0).toString()));
                                                routePoints.add(point);
                                            }
                                        }

                                        // Finished orders skip the drawing animation: progress
                                        // jumps to the full length and the overlays are rebuilt to
                                        // show the complete route.
                                        if (order.status >= Order.STATUS_COMPLETE) {
                                            route_progress = routePoints.size();
                                            routeLine = getRouteLine(route_progress);
                                            toggleMapShow();
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onStringResult(String result) {

                }

                @Override
                public void onCheck(boolean result) {

                }

                @Override
                public void onError(String error) {

                }
            }).start();
        }
    }

    //стили маршрута и остатка пути водителя
    void setDriverPathStyle(Paint p)
    {
        // Opaque green, 15 px wide, drawn as dashes 35 px long with 20 px gaps.
        p.setColor(0xFF86B543);
        p.setAntiAlias(true);
        p.setStrokeWidth(15);
        p.setStyle(Paint.Style.STROKE);
        p.setPathEffect(new DashPathEffect(new float[] { 35, 20 }, 0));

    }

    void setDriverFirstPathStyle(Paint p)
    {
        // Same green, but drawn as a closed triangle stamped every 60 px and rotated along the
        // line. The triangle's tip is at negative x, so it points back toward the polyline's first
        // point, which is the start of the driver path.
        p.setColor(0xFF86B543);
        p.setAntiAlias(true);
        p.setStrokeWidth(20);
        p.setStyle(Paint.Style.STROKE);
        Path mPath=new Path();
        mPath.lineTo(10,-20);
        mPath.lineTo(-20,0);
        mPath.lineTo(10,20);
        mPath.close();
        p.setPathEffect(new PathDashPathEffect(mPath, 60,60, PathDashPathEffect.Style.ROTATE));
    }

    void setRouteInactiveStyle(Paint p)
    {
        // Canceled and not-yet-started routes use alpha 0x88 (about 53% opacity). The active style
        // below uses the same red at 0xAA (about 67%), so the trip in progress stands out.
        p.setColor(0x88D92B44);
        p.setAntiAlias(true);
        p.setStrokeWidth(20);
    }

    void setRouteActiveStyle(Paint p)
    {
        p.setColor(0xAAD92B44);
        p.setAntiAlias(true);
        p.setStrokeWidth(20);
    }
}
