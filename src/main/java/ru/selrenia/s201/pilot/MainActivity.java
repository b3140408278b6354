/*
 * Runs the main screen of a taxi-ordering client: it keeps the user's accounts, favourite routes
 * and a cached city catalogue in one SharedPreferences file, refreshes them from the server with
 * HttpRequest calls, and passes results to the main fragment and the side drawer. Deep links and
 * notification extras become either a saved draft order or a pending order id that onResume acts
 * on. Drawer items go through changeFragment, and the back button unwinds the fragment back stack
 * by its depth. Location comes from the fused provider when Google Play services is present,
 * otherwise from the platform GPS provider. Each fix is stored in currentCoords and passed to
 * every callback registered by key; onPause stops both sources and onResume restarts them.
 */
package ru.selrenia.s201.pilot;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.config.Configuration;

/**
 * One activity-level click handler serves the logout button, the add-phone button and the taxi
 * phone label; onClick tells them apart by view id.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request codes. ENABLE_GPS_ACTIVITY is used for the location settings screen and for the Play
     * services resolution dialog, and onRequestPermissionsResult also handles it. The other four
     * are permission request codes handled in onRequestPermissionsResult.
     */
    final static int ENABLE_GPS_ACTIVITY = 10;
    final static int LOCATION = 3;
    final static int LOCATION_COARSE = 4;
    final static int STORAGE_ADDRESS = 6;
    final static int STORAGE_ORDER = 7;
    /**
     * Base URL of the map tile server that checkOurTileServer probes; the result lands in
     * isOurTileServerAvailable.
     */
    static final String ourTileServer = "http://tiles.vendor.example/1/osm-map/";
    /**
     * Set from the "brand" field of a successful request_code answer during phone registration.
     */
    static String brand;
    /**
     * The three hosts are read from the application's manifest meta-data in onCreate. Every
     * request URL in this class is built by prefixing one of them.
     */
    static String host;
    static String routeHost;
    static String crashHost;
    /**
     * Assigned first thing in onCreate so static code elsewhere can read the package name without
     * a Context.
     */
    public static String packageName;
    static boolean isOurTileServerAvailable;
    /**
     * Listeners notified after account data changes, both after a successful get_accounting
     * refresh and after logout.
     */
    private final ArrayList<AccountInfoCallback> accountUpdateCallbacks = new ArrayList<>();
    public ActionBarDrawerToggle drawerToggle;
    ActionBar actionBar;
    DrawerListViewAdapter drawerListViewAdapter;
    TextView tvPhoneNumber;
    TextView tvBonuses;
    AppCompatImageButton bLogout;
    TextView tvAccount;
    Button bAddPhone;
    ListView mDrawerList;
    DrawerLayout mDrawerLayout;
    /**
     * Number of orders with a status below Order.STATUS_COMPLETE found by the last
     * checkForActiveOrders answer.
     */
    int activeOrdersCount;
    /**
     * Phone number as returned by the server in the request_code answer. The confirmation request
     * sends this value, not the raw text the user typed.
     */
    String last_reg_phone;
    Fragment_Rates fragment_rates;
    Fragment_Rules fragment_rules;
    Fragment_Payment fragment_payment;
    Fragment_Order fragment_order;
    Fragment_GetAddress fragment_get_address;
    /**
     * Only index 0 is ever used for login, key and display; the list is rebuilt from preferences
     * in onCreate.
     */
    ArrayList<LaTaxaAccount> accounts;
    ArrayList<Order> favorites;
    /**
     * The single preferences file ("SelreNia") that holds accounts, favourites, cities, the draft
     * order and the firebase token.
     */
    SharedPreferences sPref;
    /**
     * Program title shown in the About dialog; restored from the instance-state bundle, else from
     * preferences, else "---", and overwritten by get_cities.
     */
    String prog_title;
    String share_message;
    AlertDialog code_alert;
    ChoosePaymentCallback choosePaymentCallback;
    ProgressDialog pd_sendOrder;
    Button chooseAddressButton;
    TextView titleT;
    TextView tvOrderPrice, phoneStr, taxiTitleStr;
    View taxiInfoContainer;
    /**
     * Reset to false in onCreate and not changed again in this class.
     */
    boolean requestMyLocation;
    /**
     * Location listeners keyed by name. Registering under an existing key replaces the previous
     * callback, so each key has at most one receiver.
     */
    HashMap<String, LocationUpdates> locationUpdatesCallbacks = new HashMap<>();
    /**
     * True only while loc_listener is registered with the platform LocationManager.
     * removeLocationUpdates and onDestroy use it to decide whether removeUpdates is needed.
     */
    boolean isLocationUpdatesEnabled = false;

    /**
     * Filled from the driver_fails array of the get_cities answer and persisted by saveCities.
     * onCreate replaces it with the copy read back from preferences.
     */
    ArrayList<DriverFailReason> failReasons = new ArrayList<>(); // причины отмены водителем

    Fragment_Main fragment_main;
    FragmentManager fm;
    RelativeLayout rlActiveOrderFound;
    TextView tvActiveOrderFound;
    Button bCloseActiveOrderFound, bShowActiveOrderFound;
    /**
     * Id of the single active order shown in the banner, or "-1" when there are none or several.
     */
    String activeOrderId;
    /**
     * A notification extra sets these two fields in onCreate or onNewIntent; onResume then shows
     * the order and clears the flag.
     */
    boolean mustShowOrder = false;
    String orderIdToShow = "";
    boolean isOrderInfoShown = false;
    ProgressDialog pd;
    /**
     * Measured in seconds. It is the device clock minus the server's current_time, for example 5
     * when the device runs five seconds ahead, and 0 when the server sends no time.
     */
    long time_correction = 0; // разница между актульнным временем и заданным

    /**
     * A later call with the same key overwrites the earlier callback. removeLocationCallback with
     * that key stops delivery to it.
     */
    void addLocationCallback(String key, LocationUpdates callback) {
        locationUpdatesCallbacks.put(key, callback);
    }

    void removeLocationCallback(String key) {
        locationUpdatesCallbacks.remove(key);
    }

    /**
     * Forwards to the main fragment; it does nothing while that fragment has not been created.
     */
    public void specifiedOrderShown() {
        if (fragment_main != null) {
            fragment_main.specifiedOrderShown();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Order matters here. Preferences, hosts and the crash handler are set up before
     * super.onCreate, the theme is applied before super.onCreate, and views are looked up only
     * after setContentView. showHead must run before drawerToggle.syncState because it creates the
     * toggle.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Stored in a static field before any other work so static helpers can use it.
        packageName = getPackageName();

        accounts = new ArrayList<>();
        sPref = getSharedPreferences("SelreNia", MODE_PRIVATE);
        // A token is fetched only when none is stored. The listener saves it asynchronously, and
        // requestAccountInfo later sends whatever value is stored at that time, possibly still the
        // empty default.
        String firebase_token = sPref.getString("firebase_token", "");
        if (firebase_token == null || firebase_token.equals("")) {
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult instanceIdResult) {
                    String newToken = instanceIdResult.getToken();
                    SharedPreferences.Editor ed = sPref.edit();
                    ed.putString("firebase_token", newToken);
                    ed.apply();
                }
            });
        }

        // Rebuilds accounts from the indexed keys phone_i and key_i written by saveAccounts. A
        // missing accounts_count gives an empty list.
        for (int i = 0; i < sPref.getInt("accounts_count", 0); i++) {
            LaTaxaAccount acc = new LaTaxaAccount(sPref.getString("phone_" + i, ""), sPref.getString("key_" + i, ""),
                    getString(R.string.currency_rub));
            accounts.add(acc);
        }

        try {
            // The server hosts come from the application's meta-data bundle. If the package lookup
            // fails, all three stay unset.
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle = ai.metaData;
            host = (String) aBundle.get("host");
            routeHost = (String) aBundle.get("route_host");
            crashHost = (String) aBundle.get("crash_host");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Version code used by the crash handler. It stays "err" if the lookup fails; on API 28
        // and later the long version code is used.
        String version = "err";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                version = String.valueOf(pInfo.getLongVersionCode());
            } else {
                version = String.valueOf(pInfo.versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        // The default handler is process-wide and outlives this activity, so the instanceof check
        // keeps it from being wrapped again on every recreation.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) { // устанавливаем и инициализируем собственный обработчик ошибок
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler("http://" + crashHost + "/stack_trace/upload.php", version, host.trim(), ""));
        }

        // A deep link is parsed before any fragment exists. parseExternalOrder writes the draft
        // into preferences, and showNewOrder cannot switch tabs yet because fragment_main is still
        // null at this point.
        Intent intent = getIntent();
        if (intent != null) {
            Uri data = intent.getData();
            if (data != null) {
                if (parseExternalOrder(data)) {
                    showNewOrder();
                }
            }
        }

        // Applied before super.onCreate so the window and toolbar are inflated with the app theme.
        setTheme(R.style.AppTheme);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }

        // Allows vector drawables from resources to be used on older API levels.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.tbMain);

        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // Binds the drawer header views and builds drawerToggle, which the next line relies on.
        showHead(toolbar);

        drawerToggle.syncState();

        // Kept for the GPS fallback path, removeLocationUpdates and onDestroy.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        requestMyLocation = false;

        favorites = new ArrayList<>();
        // The main fragment is the first back stack entry ("newOrder"). onBackPressed treats a
        // depth of 1 as the root screen and finishes the activity there.
        fm = getSupportFragmentManager();
        fragment_main = new Fragment_Main();
        fm.beginTransaction().add(R.id.content_frame, fragment_main
        ).addToBackStack("newOrder").commit();

        // pd_sendOrder is non-cancelable, so the user cannot dismiss it while an order is being
        // sent.
        pd = new ProgressDialog(this);
        pd_sendOrder = new ProgressDialog(this);
        pd_sendOrder.setTitle(R.string.c_ma_new_order_dialog_title);
        pd_sendOrder.setMessage(getResources().getString(R.string.c_ma_new_order_dialog_message));
        pd_sendOrder.setCancelable(false);

        titleT = findViewById(R.id.title);
        tvOrderPrice = findViewById(R.id.tvOrderPrice);
        taxiTitleStr = findViewById(R.id.taxiTitleStr);
        phoneStr = findViewById(R.id.phoneStr);
        if (phoneStr != null) {
            phoneStr.setOnClickListener(this);
        }
        taxiInfoContainer = findViewById(R.id.llTaxiInfo);
        chooseAddressButton = findViewById(R.id.bOKAddress);

        // Only a fresh start (no saved state) reloads favourites from preferences and asks the
        // server for the city list. A recreated activity takes the two texts from the bundle and
        // keeps the cached cities.
        if (savedInstanceState != null) {
            prog_title = (String) savedInstanceState.get("prog_title");
            share_message = (String) savedInstanceState.get("share_msg");
        } else {
            prog_title = sPref.getString("prog_title", "---");
            share_message = sPref.getString("share_msg", getString(R.string.share_app_text));
            favorites.clear();
            // Favourites are rebuilt from indexed keys with only their address titles. Coordinates
            // are zero and the check result is unknown until an address is checked again.
            for (int i = 0; i < sPref.getInt("favorites_count", 0); i++) {
                Order order = new Order();
                order.id = sPref.getLong("favorite_" + i + "_id", 0);
                for (int a = 0; a < sPref.getInt("favorite_" + i + "_addresses_count", 0); a++) {
                    order.addresses.add(new Address(sPref.getString("favorite_" + i + "_address_" + a, ""),
                            0, 0,
                            Address.CheckAddressResultCode.unknown, Address.Mode.address));
                }
                favorites.add(order);
            }
            // загружаем список городов
            final List<HttpRequest.KeyValuePair> data = new ArrayList<HttpRequest.KeyValuePair>(2);
            data.add(new HttpRequest.KeyValuePair("app", "1"));

            String lang = getString(R.string.lang); // язык системы
            data.add(new HttpRequest.KeyValuePair("lang", lang));

            // get_cities returns the city catalogue, the texts, the driver fail reasons and the
            // server time. The whole answer is parsed and then saved together by saveCities.
            HttpRequest hr = new HttpRequest("https://" + host + "/ajax/get_cities.php", "POST", data, HttpRequest.RequestType.json,
                    new HttpRequest.Callbacks() {
                        @Override
                        public void onStringResult(String answer) {
                        }

                        @Override
                        public void onJSONResult(JSONObject answer) {
                            if (answer != null) {
                                try {
                                    long tnew = System.currentTimeMillis();
                                    // current_time is in seconds, so it is multiplied by 1000
                                    // before being compared with the device clock in milliseconds.
                                    // If it is missing, "now" is used and the correction comes out
                                    // 0.
                                    final long time = answer.has("current_time") ? answer.getLong("current_time") * 1000 : tnew;
                                    time_correction = (System.currentTimeMillis() - time) / 1000;
                                    final ArrayList<City> cities = new ArrayList<>();
                                    // prog_title and driver_fails are required. If either is
                                    // missing, a JSONException aborts the parse and nothing from
                                    // this answer is saved.
                                    prog_title = answer.get("prog_title").toString();
                                    if (answer.has("share_msg")) {
                                        share_message = answer.getString("share_msg");
                                    }

                                    // Entries without both id and title are skipped, so the stored
                                    // list may be shorter than the server array.
                                    JSONArray fails = answer.getJSONArray("driver_fails");
                                    failReasons.clear();
                                    for (int index = 0; index < fails.length(); index++) {
                                        JSONObject fail = fails.getJSONObject(index);
                                        if (fail.has("id") && fail.has("title")) {
                                            failReasons.add(new DriverFailReason(fail.getString("title"), fail.getInt("id")));
                                        }
                                    }

                                    JSONArray citiesAr = new JSONArray(answer.get("cities").toString());
                                    for (int i = 0; i < citiesAr.length() - 1; i++) {
                                        JSONObject city_obj = citiesAr.getJSONObject(i);
                                        JSONArray paymentTypesJSON = city_obj.getJSONArray("paymentTypes");
                                        // Payment types arrive as strings. Values other than CASH,
                                        // ACCOUNT and CARD are ignored, so a city may end up with
                                        // an empty set.
                                        EnumSet<City.PaymentTypes> pt = EnumSet.noneOf(City.PaymentTypes.class);
                                        for (int j = 0; j < paymentTypesJSON.length(); j++) {
                                            String paT = paymentTypesJSON.getString(j);
                                            switch (paT) {
                                                case "CASH":
                                                    pt.add(City.PaymentTypes.CASH);
                                                    break;
                                                case "ACCOUNT":
                                                    pt.add(City.PaymentTypes.ACCOUNT);
                                                    break;
                                                case "CARD":
                                                    pt.add(City.PaymentTypes.CARD);
                                                    break;
                                            }
                                        }
                                        Currency cur;
                                        // A missing currency field means RUR. A value that is not
                                        // a Currency constant makes valueOf throw, and the catch
                                        // maps it to UNKNOWN.
                                        if (city_obj.has("currency")) {
                                            try {
                                                cur = Currency.valueOf(city_obj.getString("currency"));
                                            } catch (Exception e) {
                                                cur = Currency.UNKNOWN;
                                            }
                                        } else {
                                            cur = Currency.RUR;
                                        }
                                        String default_city;
                                        try {
                                            default_city = city_obj.getString("default_city");
                                        } catch (Exception e) {
                                            default_city = "";
                                        }
                                        // These optional numeric fields arrive as strings and
                                        // default to 0 when absent. A present but malformed value
                                        // throws NumberFormatException, which ends parsing of the
                                        // whole answer.
                                        float welcomeBonuses = city_obj.has("welcome_bonuses") ? Float.parseFloat(city_obj.getString("welcome_bonuses")) : 0;
                                        float partnerBonuses = city_obj.has("partner_bonuses") ? Float.parseFloat(city_obj.getString("partner_bonuses")) : 0;
                                        int allowArbitraryAddresses = city_obj.has("allow_arbitrary_addresses") ? Integer.parseInt(city_obj.getString("allow_arbitrary_addresses")) : 0;
                                        City city = new City(Integer.parseInt(city_obj.getString("id")), city_obj.getString("title"), city_obj.getString("taxi_title"),
                                                city_obj.getString("short_taxi_title"),
                                                city_obj.getString("phone"), pt, cur, default_city, welcomeBonuses, partnerBonuses, allowArbitraryAddresses);
                                        // default_lon and default_lat are required; they become
                                        // the city centre persisted as center_lon and center_lat.
                                        city.center_lon = Float.parseFloat(city_obj.getString("default_lon"));
                                        city.center_lat = Float.parseFloat(city_obj.getString("default_lat"));
                                        JSONArray coJSON = new JSONArray(city_obj.get("car_options").toString());
                                        for (int j = 0; j < coJSON.length() - 1; j++) {
                                            JSONObject jCO = coJSON.getJSONObject(j);
                                            boolean isPayment = false;
                                            // is_payment is true only for the exact string "1".
                                            // payment_icon is an integer code mapped by
                                            // CarOption.iconFromInt and defaults to CASH when
                                            // absent.
                                            if (jCO.has("is_payment")) {
                                                String is_payment = jCO.getString("is_payment");
                                                isPayment = is_payment.equals("1");
                                            }
                                            String short_title = jCO.has("short_title") ? jCO.getString("short_title") : "";
                                            CarOption.PaymentIcon paymentIcon = CarOption.PaymentIcon.CASH;
                                            if (jCO.has("payment_icon")) {
                                                paymentIcon = CarOption.iconFromInt(Integer.parseInt(jCO.getString("payment_icon")));
                                            }
                                            CarOption co = new CarOption(Long.parseLong(jCO.getString("id")),
                                                    jCO.getString("title"),
                                                    short_title,
                                                    Float.parseFloat(jCO.getString("price_fix")),
                                                    Float.parseFloat(jCO.getString("price_percent")),
                                                    isPayment,
                                                    paymentIcon
                                            );
                                            city.car_options.add(co);
                                        }
                                        cities.add(city);
                                    }
                                    // Persists prog_title, share_message, failReasons and the
                                    // parsed cities in one editor commit.
                                    saveCities(cities);
                                    // The welcome offer is shown only to users without an account,
                                    // and only when the first city grants a positive welcome
                                    // bonus.
                                    if (accounts.size() == 0 && cities.size() > 0 && cities.get(0).welcome_bonuses > 0) {
                                        showWelcomeDialog(cities.get(0).welcome_bonuses);
                                    }
                                    // Lets the main fragment re-read the saved draft now that
                                    // fresh city data is stored.
                                    if (fragment_main != null) {
                                        fragment_main.reloadSavedOrderInfo();
                                    }
                                } catch (NumberFormatException | JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onCheck(boolean success) {
                        }

                        @Override
                        public void onError(String errorMessage) {
                            Log.d("SELRENIA", "get_cities error: " + errorMessage);
                        }
                    });
            hr.start();
        }

        // Replaces the list with the copy persisted by the previous saveCities. On a first run
        // this gives an empty list.
        failReasons = loadFailReasons(sPref);

        // getFavorites reads accounts.get(0), so it may only run when an account exists.
        if (accounts.size() != 0) {
            getFavorites(null);
        }

        // An orderId extra (from a notification) is not acted on here. onResume shows it once the
        // fragments are attached.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            String orderId = extras.getString("orderId"); // order id
            if (orderId != null) {
                orderIdToShow = orderId;
                mustShowOrder = true;
            }
        }

        rlActiveOrderFound = findViewById(R.id.rlActiveOrderFound);
        tvActiveOrderFound = findViewById(R.id.tvActiveOrderFoundText);
        bCloseActiveOrderFound = findViewById(R.id.bClose);
        bShowActiveOrderFound = findViewById(R.id.bShow);

        // Close hides the active-order banner. Show opens the order list at activeOrderId, which
        // is "-1" when several orders were found.
        if (bCloseActiveOrderFound != null) {
            bCloseActiveOrderFound.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    collapse(rlActiveOrderFound);
                }
            });
        }

        if (bShowActiveOrderFound != null) {
            bShowActiveOrderFound.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOrderFragment(activeOrderId);
                    collapse(rlActiveOrderFound);
                }
            });
        }

        // Does nothing without an account; otherwise it may expand the banner when the answer
        // arrives.
        checkForActiveOrders();

        // Points osmdroid's base path and tile cache at the app's internal files directory, and
        // sets the user agent it sends.
        File basePath = new File(getFilesDir(), "osmdroid");
        basePath.setWritable(true);
        Configuration.getInstance().setOsmdroidBasePath(basePath);
        Configuration.getInstance().setOsmdroidTileCache(new File(getFilesDir(), "osmdroid/tiles"));
        Configuration.getInstance().setUserAgentValue("org.osmdroid.library");

        FirebaseApp.initializeApp(this);

        // The result only updates the static isOurTileServerAvailable flag.
        checkOurTileServer();

        // May show a permission prompt or a GPS dialog right at startup.
        tryToEnablePreciseLocationUpdates();
    }

    /**
     * Reads the count and indexed keys written by saveCities. A missing count gives an empty list;
     * a missing entry becomes an empty title with id 0.
     */
    static ArrayList<DriverFailReason> loadFailReasons(SharedPreferences sPref) {
        ArrayList<DriverFailReason> failReasons = new ArrayList<>();
        int size = sPref.getInt("driver_fails_count", 0);
        for (int i = 0; i < size; i++) {
            failReasons.add(new DriverFailReason(sPref.getString("fail_reason_" + i + "_title", ""), sPref.getInt("fail_reason_" + i + "_id", 0)));
        }
        return failReasons;
    }

    /**
     * The amount is formatted with "0.##", so 50.0 shows as "50" and 12.5 as "12.5". The currency
     * symbol goes before the number for USD and after it for other currencies. It is omitted for
     * UNKNOWN, and the dialog is skipped when no cities are cached.
     */
    private void showWelcomeDialog(float amount) {
        DecimalFormat fmt = new DecimalFormat("0.##");
        ArrayList<City> cities = loadCities(sPref);
        if (cities.size() == 0) {
            return;
        }
        Currency curCur = getCurrentCityCurrency(cities, cities.get(0).id);
        String strCur = getCurrencyString(curCur, getResources());
        String strAmount = fmt.format(amount);
        if (curCur != Currency.UNKNOWN) {
            if (curCur == Currency.USD) {
                strAmount = strCur + " " + strAmount;
            } else {
                strAmount = strAmount + " " + strCur;
            }
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.welcome_title)
                .setMessage(Html.fromHtml(getString(R.string.welcom_message, strAmount)))
                .setPositiveButton(R.string.bAddPhoneNumber, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens phone registration. After confirmation it shows any granted bonus,
                        // refreshes the account and rebuilds the tabs and menu.
                        addPhone("", new OnPhoneNumberConfirmed() {
                            @Override
                            public void phoneConfirmed(String phone, String key, float bonuses, float totalBonuses) {
                                if (bonuses > 0) {
                                    showBonusesAddedDialog(bonuses, totalBonuses);
                                }
                                requestAccountInfo(null);
                                accountConfirmed();
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.later, null)
                .create().show();
    }

    /**
     * A deep link that arrives while the activity is running pops the back stack down to the main
     * fragment before switching to the new-order tab. An extras bundle without orderId sets
     * orderIdToShow to null and mustShowOrder to false.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            Uri data = intent.getData();
            if (data != null) {
                if (parseExternalOrder(data)) {
                    FragmentManager fm = getSupportFragmentManager();
                    while (fm.getBackStackEntryCount() > 1) {
                        getSupportFragmentManager().popBackStackImmediate();
                    }
                    showNewOrder();
                }
            }
            Bundle extras = intent.getExtras();
            if (extras != null) {
                orderIdToShow = extras.getString("orderId");
                mustShowOrder = orderIdToShow != null;
            }
        }
    }

    /**
     * Accepts only URIs whose host is "order" and copies just the seven known query parameters. It
     * returns true only when both pickup and drop-off are given, each either as a coordinate pair
     * or as address text, and then writes them into preferences as the draft order. For example,
     * pickup_address=X and dropoff_latitude/dropoff_longitude=55.7/37.6 give an address-mode
     * pickup and a coordinate-mode drop-off.
     */
    private boolean parseExternalOrder(Uri data) {
        boolean isFromOurs = false;
        String host = data.getHost();
        if (host != null) {
            if (host.equals("order")) {
                isFromOurs = true;
            }
        }
        if (isFromOurs) {
            Map<String, String> pairs = new HashMap<>();
            // Index map used below: 0 and 1 are pickup latitude and longitude, 2 is the pickup
            // address, 3 and 4 are drop-off latitude and longitude, 5 is the drop-off address, and
            // 6 is the external order id.
            String[] names = {"pickup_latitude", "pickup_longitude", "pickup_address", "dropoff_latitude", "dropoff_longitude", "dropoff_address", "order_id"};
            for (String name : data.getQueryParameterNames()) {
                boolean contains = false;
                for (String scan : names) {
                    if (scan.equals(name)) {
                        contains = true;
                        break;
                    }
                }
                if (contains) {
                    pairs.put(name, data.getQueryParameter(name));
                }
            }
            if (!pairs.isEmpty()) {
                Address.Mode mode = Address.Mode.address;
                float fromLon = 0, fromLat = 0;
                // Coordinate mode is chosen only when both values are present and parse as floats.
                // If either fails to parse, both reset to 0 and address mode stays.
                if (pairs.containsKey(names[0]) && pairs.containsKey(names[1])) {
                    String fl = pairs.get(names[1]),
                            fla = pairs.get(names[0]);
                    if (fla != null && fl != null) {
                        try {
                            fromLon = Float.parseFloat(fl);
                            fromLat = Float.parseFloat(fla);
                            mode = Address.Mode.coordinates;
                        } catch (Exception e) {
                            fromLon = 0;
                            fromLat = 0;
                        }
                    }
                }

                String fromAddr = "";
                if (pairs.containsKey(names[2])) {
                    fromAddr = pairs.get(names[2]);
                    if (fromAddr == null) {
                        fromAddr = "";
                    }
                }

                long cityId = 0;
                // определяем в каком городе находится указанный адрес
                ArrayList<City> citySet = loadCities(sPref);
                if (citySet.size() > 0) {
                    cityId = citySet.get(0).id; // по умолчанию выбираем первый город из списка
                }
                if (!fromAddr.equals("")) {
                    String[] addr = fromAddr.split(",");
                    if (addr.length > 0) {
                        for (City city : citySet) {
                            if (addr[0].toLowerCase().contains(city.title.toLowerCase())) {
                                cityId = city.id;
                                break;
                            }
                        }
                    }
                }

                // Zero coordinates count as absent, so a pickup at exactly 0,0 with no address
                // text rejects the link.
                if (fromLat == 0 && fromLon == 0 && fromAddr.equals("")) { // если не додет начальный адрес - выходим
                    return false;
                }

                Address.Mode mode2 = Address.Mode.address;
                float toLon = 0, toLat = 0;
                if (pairs.containsKey(names[3]) && pairs.containsKey(names[4])) {
                    String fl = pairs.get(names[4]),
                            fla = pairs.get(names[3]);
                    if (fla != null && fl != null) {
                        try {
                            toLon = Float.parseFloat(fl);
                            toLat = Float.parseFloat(fla);
                            mode2 = Address.Mode.coordinates;
                        } catch (Exception e) {
                            toLat = 0;
                            toLon = 0;
                        }
                    }
                }

                String toAddr = "";
                if (pairs.containsKey(names[5])) {
                    toAddr = pairs.get(names[5]);
                    if (toAddr == null) {
                        toAddr = "";
                    }
                }

                if (toLat == 0 && toLon == 0 && toAddr.equals("")) { // если не додет конечный адрес - выходим
                    return false;
                }

                // A missing or non-numeric order_id is stored as external id 0.
                int external_id = 0;
                if (pairs.containsKey(names[6])) {
                    String id = pairs.get(names[6]);
                    if (id != null) {
                        try {
                            external_id = Integer.parseInt(id);
                        } catch (NumberFormatException e) {
                            external_id = 0;
                        }
                    }
                }

                // Increments order_version by one. saveNewOrderAddresses increments it by two.
                long newOrderVersion = sPref.getLong("order_version", 0) + 1;
                SharedPreferences.Editor ed = sPref.edit();
                ed.putLong("order_version", newOrderVersion);

                ed.putLong("city_id", cityId);

                ed.putString("from", fromAddr);
                ed.putString("entrance", "");
                // A coordinate-mode point is stored as already checked (ok); address text is
                // stored as unknown so it is checked later.
                ed.putInt("from_result", mode == Address.Mode.coordinates ?
                        Address.CheckAddressResultCode.ok.getRawValue() : Address.CheckAddressResultCode.unknown.getRawValue());
                ed.putString("from_mode", mode.toString());
                ed.putFloat("from_lat", fromLat);
                ed.putFloat("from_lon", fromLon);

                // Always a single destination. Entrance and option choices are reset, and payment
                // is forced to cash.
                ed.putInt("toRacesCount", 1); // обычный маршрут
                ed.putString("toRaces_0", toAddr);
                ed.putInt("toRaces_results_0", mode2 == Address.Mode.coordinates ?
                        Address.CheckAddressResultCode.ok.getRawValue() : Address.CheckAddressResultCode.unknown.getRawValue());
                ed.putString("toRaces_mode_0", mode2.toString());
                ed.putFloat("toRaces_lat_0", toLat);
                ed.putFloat("toRaces_lon_0", toLon);

                ed.putString("paymentType", City.PaymentTypes.CASH.toString());

                // Putting null removes the key, as SharedPreferences.Editor defines, which clears
                // any previously selected options.
                ed.putString("selected_options", null);

                ed.putBoolean("newOrderSaved", true);

                // Always 1 here, because this block is reached only when the host matched.
                int external_service = isFromOurs ? 1 : 0;
                ed.putInt("external_service", external_service);
                ed.putInt("external_id", external_id);

                ed.apply();

                return true;
            }
        }
        return false;
    }

    /**
     * Refreshes balance, bonuses and cards every time the fragments resume, including after
     * returning from other apps.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        requestAccountInfo(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pops down to the main fragment first, so the orders tab is visible before
        // showOrderFragment selects it.
        if (mustShowOrder) {
            while (fm.getBackStackEntryCount() > 1) {
                fm.popBackStackImmediate();
            }
            showOrderFragment(orderIdToShow);
            mustShowOrder = false;
        }
        // Restarts location only if onPause actually stopped a running source.
        if (locationUpdatesPaused) {
            locationUpdatesPaused = false;
            tryToEnablePreciseLocationUpdates();
        }
    }

    /**
     * Set in onPause when a fused client or the platform listener was active, and consumed by
     * onResume.
     */
    boolean locationUpdatesPaused = false;

    @Override
    protected void onPause() {
        super.onPause();
        // Must be computed before removeLocationUpdates, which clears both fusedClient and
        // isLocationUpdatesEnabled.
        locationUpdatesPaused = fusedClient != null || isLocationUpdatesEnabled;
        removeLocationUpdates();
    }

    /**
     * Asks get_current_orders for all orders on page 0 and counts those with a status below
     * Order.STATUS_COMPLETE. One active order fills the banner with that order's id; several show
     * a plural text with id "-1". With none, the banner is left as it was. Network errors and JSON
     * errors are ignored.
     */
    void checkForActiveOrders() {
        if (accounts == null || accounts.size() <= 0) {
            return;
        }
        final String phone = accounts.get(0).phone;
        final String key = accounts.get(0).key;
        List<HttpRequest.KeyValuePair> data = new ArrayList<HttpRequest.KeyValuePair>(6);
        data.add(new HttpRequest.KeyValuePair("login", phone));
        data.add(new HttpRequest.KeyValuePair("dev_id", getDevID(this)));
        data.add(new HttpRequest.KeyValuePair("key", key));
        data.add(new HttpRequest.KeyValuePair("all", "1"));
        data.add(new HttpRequest.KeyValuePair("page", "0"));
        String lang = getString(R.string.lang); // язык системы
        data.add(new HttpRequest.KeyValuePair("lang", lang));
        HttpRequest hr = new HttpRequest("https://" + host + "/ajax/get_current_orders.php", "POST", data, HttpRequest.RequestType.json,
                new HttpRequest.Callbacks() {
                    @Override
                    public void onStringResult(String answer) {
                    }

                    @Override
                    public void onJSONResult(JSONObject answer) {
                        if (answer != null) {
                            try {
                                activeOrdersCount = 0;
                                activeOrderId = "-1";
                                JSONArray allOrdersAr = new JSONArray(answer.get("orders").toString());
                                for (int i = 0; i < allOrdersAr.length() - 1; i++) {
                                    JSONObject odr = allOrdersAr.getJSONObject(i);
                                    int st = Integer.parseInt(odr.getString("status"));
                                    if (st < Order.STATUS_COMPLETE) {
                                        activeOrdersCount++;
                                        activeOrderId = odr.getString("id");
                                    }
                                }
                                if (activeOrdersCount == 1) {
                                    tvActiveOrderFound.setText(R.string.am_active_order_found);
                                    expand(rlActiveOrderFound);
                                } else if (activeOrdersCount > 1) {
                                    activeOrderId = "-1";
                                    tvActiveOrderFound.setText(R.string.am_active_orders_found);
                                    expand(rlActiveOrderFound);
                                }
                            } catch (JSONException e) {
                            }
                        }
                    }

                    @Override
                    public void onCheck(boolean success) {
                    }

                    @Override
                    public void onError(String errorMessage) {
                    }
                });
        hr.start();
    }

    /**
     * Grows a hidden view from 1 px to its measured height, finishing at WRAP_CONTENT so later
     * content changes still resize it. The duration is twice the target height in dp, in
     * milliseconds: 120 px at density 2 is 60 dp, which gives 120 ms.
     */
    public static void expand(final View v) {
        v.measure(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        final int targetHeight = v.getMeasuredHeight();

        // A starting height of 1 instead of 0 keeps the view laid out as soon as it turns visible.
        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                v.getLayoutParams().height = interpolatedTime == 1
                        ? RelativeLayout.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density) * 2);
        v.startAnimation(a);
    }

    /**
     * Shrinks a view from its current measured height to nothing and sets it GONE on the last
     * frame. The duration is one millisecond per dp, so 120 px at density 2 takes 60 ms. The
     * reduced height stays in the layout params, and expand resets it.
     */
    public static void collapse(final View v) {
        final int initialHeight = v.getMeasuredHeight();
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    /**
     * Writes the count and the phone and key per index. Keys above the new count are left in
     * place, but readers stop at accounts_count.
     */
    public void saveAccounts() {
        SharedPreferences.Editor ed = sPref.edit();
        ed.putInt("accounts_count", accounts.size());
        for (int i = 0; i < accounts.size(); i++) {
            ed.putString("phone_" + i, accounts.get(i).phone);
            ed.putString("key_" + i, accounts.get(i).key);
        }
        ed.apply();
    }

    /**
     * The key layout written here is exactly what loadCities and loadFailReasons read back. A
     * field added on one side must be added on the other with the same key and a sensible default.
     */
    public void saveCities(ArrayList<City> citySet) {
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString("prog_title", prog_title);
        ed.putString("share_msg", share_message);

        ed.putInt("driver_fails_count", failReasons.size());
        for (int i = 0; i < failReasons.size(); i++) {
            DriverFailReason failReason = failReasons.get(i);
            ed.putString("fail_reason_" + i + "_title", failReason.title);
            ed.putInt("fail_reason_" + i + "_id", failReason.id);
        }

        ed.putInt("cities_count", citySet.size());
        for (int i = 0; i < citySet.size(); i++) {
            City city = citySet.get(i);
            ed.putLong("city_" + i + "_id", city.id);
            ed.putString("city_" + i + "_title", city.title);
            ed.putString("city_" + i + "_taxi_title", city.taxi_title);
            ed.putString("city_" + i + "_short_taxi_title", city.short_taxi_title);
            ed.putFloat("city_" + i + "_center_lat", city.center_lat);
            ed.putFloat("city_" + i + "_center_lon", city.center_lon);
            ed.putString("city_" + i + "_phone", city.phone);
            ed.putInt("city_" + i + "_car_options_count", city.car_options.size());
            for (int j = 0; j < city.car_options.size(); j++) {
                CarOption co = city.car_options.get(j);
                ed.putLong("city_" + i + "_car_option_" + j + "_extern_id", co.extern_id);
                ed.putString("city_" + i + "_car_option_" + j + "_title", co.title);
                ed.putString("city_" + i + "_car_option_" + j + "_short_title", co.short_title);
                ed.putFloat("city_" + i + "_car_option_" + j + "_price_fix", co.price_fix);
                ed.putFloat("city_" + i + "_car_option_" + j + "_price_percent", co.price_percent);
                ed.putBoolean("city_" + i + "_car_option_" + j + "_is_payment", co.is_payment);
                ed.putInt("city_" + i + "_car_option_" + j + "_payment_icon", co.paymentIcon.toInt());
            }
            ed.putBoolean("city_" + i + "_payment_cash", city.paymentTypes.contains(City.PaymentTypes.CASH));
            ed.putBoolean("city_" + i + "_payment_account", city.paymentTypes.contains(City.PaymentTypes.ACCOUNT));
            ed.putBoolean("city_" + i + "_payment_card", city.paymentTypes.contains(City.PaymentTypes.CARD));
            ed.putString("city_" + i + "_currency", city.currency.toString());
            ed.putString("city_" + i + "_default_city", city.default_city);
            ed.putFloat("city_" + i + "_welcome_bonuses", city.welcome_bonuses);
            ed.putFloat("city_" + i + "_partner_bonuses", city.partner_bonuses);
            ed.putInt("city_" + i + "_allow_arbitrary_addresses", city.allow_arbitrary_addresses);
        }
        ed.apply();
    }

    /**
     * Stores only each favourite's id and address titles. City id and entrance are not persisted
     * here, so they are lost across a fresh start until getFavorites runs again.
     */
    public void saveFavorites() {
        SharedPreferences.Editor ed = sPref.edit();
        ed.putInt("favorites_count", favorites.size());
        for (int i = 0; i < favorites.size(); i++) {
            ed.putLong("favorite_" + i + "_id", favorites.get(i).id);
            ed.putInt("favorite_" + i + "_addresses_count", favorites.get(i).addresses.size());
            for (int a = 0; a < favorites.get(i).addresses.size(); a++) {
                ed.putString("favorite_" + i + "_address_" + a, favorites.get(i).addresses.get(a).title);
            }
        }
        ed.apply();
    }

    /**
     * Called after a phone is confirmed: it rebuilds the main fragment's tabs and the drawer menu
     * so they reflect the logged-in state.
     */
    void accountConfirmed() {
        if (fragment_main != null) {
            fragment_main.refreshTabs();
        }
        updateMainMenu();
    }

    /**
     * Registration runs in two stages: this dialog sends the phone to request_code, then a second
     * dialog takes the SMS code and submits it to ConfirmPhoneRequest. The send button's listener
     * is attached in onShow, replacing the default one so the dialog stays open while the request
     * runs. _phone pre-fills the field when the dialog is reopened.
     */
    public void addPhone(final String _phone, final OnPhoneNumberConfirmed addPhoneCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        builder.setTitle(R.string.c_ma_add_phone_dialog_title);
        RelativeLayout view = (RelativeLayout) View.inflate(getBaseContext(), R.layout.input_phone, null);
        final TextInputEditText et = view.findViewById(R.id.phone);
        if (!_phone.equals("")) {
            et.setText(_phone);
            et.setSelection(_phone.length());
        }
        final TextInputLayout til = view.findViewById(R.id.tilPhoneNumber);
        final TextView tvAddPhoneInfo = view.findViewById(R.id.tvAddPhoneInfo);
        final ProgressBar pbAddPhone = view.findViewById(R.id.pbAddPhone);
        builder.setView(view);
        builder.setPositiveButton(R.string.send, null);
        builder.setNegativeButton(R.string.cancel, null);
        final AlertDialog d = builder.create();
        d.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
                if (b != null) {
                    b.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // Captured so the cancel and error paths can reopen this dialog with
                            // the same text.
                            String phone = et.getText() != null ? et.getText().toString() : "";
                            tvAddPhoneInfo.setVisibility(View.INVISIBLE);
                            til.setVisibility(View.INVISIBLE);
                            // The input and hint are hidden while the request runs, and both
                            // result callbacks show them again.
                            pbAddPhone.setVisibility(View.VISIBLE);
                            final List<HttpRequest.KeyValuePair> data = new ArrayList<>(4);
                            data.add(new HttpRequest.KeyValuePair("phone", et.getText().toString()));
                            data.add(new HttpRequest.KeyValuePair("dev_id", getDevID(MainActivity.this)));

                            String lang = MainActivity.this.getString(R.string.lang); // язык системы
                            data.add(new HttpRequest.KeyValuePair("lang", lang));

                            // The currently selected city id, or 0 when none has been chosen yet.
                            String cityIdStr = String.valueOf(sPref.getLong("city_id", 0));
                            data.add(new HttpRequest.KeyValuePair("city_id", cityIdStr));

                            HttpRequest hr = new HttpRequest("https://" + host + "/ajax/request_code.php", "POST", data,
                                    HttpRequest.RequestType.json,
                                    new HttpRequest.Callbacks() {
                                        @Override
                                        public void onJSONResult(JSONObject answer) {
                                            tvAddPhoneInfo.setVisibility(View.VISIBLE);
                                            til.setVisibility(View.VISIBLE);
                                            pbAddPhone.setVisibility(View.GONE);
                                            if (answer != null) {
                                                try {
                                                    // A positive result means an SMS code was sent. Any
                                                    // other value shows the server's error text under
                                                    // the phone field and keeps the dialog open.
                                                    int result = Integer.parseInt(answer.getString("result"));
                                                    if (result > 0) {
                                                        d.dismiss();
                                                        brand = answer.getString("brand");
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.MyAlertDialogStyle);
                                                        builder.setTitle(R.string.c_ma_enter_code_dialog_title);
                                                        // Cancelling the code dialog reopens the phone
                                                        // dialog only while there is still no account, so a
                                                        // user who already logged in can leave freely.
                                                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                            @Override
                                                            public void onCancel(DialogInterface dialog) {
                                                                if (accounts.size() == 0) {
                                                                    addPhone(phone, addPhoneCallback);
                                                                }
                                                            }
                                                        });
                                                        LinearLayout view = (LinearLayout) View.inflate(getBaseContext(),
                                                                R.layout.input_code, null);
                                                        TextView tvMsg = view.findViewById(R.id.codeMsg);
                                                        last_reg_phone = answer.getString("phone");
                                                        tvMsg.setText(
                                                                String.format(getResources().getString(R.string.c_ma_code_sent_to_number), last_reg_phone)
                                                        );
                                                        final TextInputLayout til = view.findViewById(R.id.tilCode);
                                                        // The server's negative codes -3, -2 and -1 map to
                                                        // specific messages; any other code shows a generic
                                                        // error.
                                                        final ConfirmPhoneRequest.ErrorCallback errorCallback = new ConfirmPhoneRequest.ErrorCallback() {
                                                            @Override
                                                            public void onError(int errorCode) {
                                                                switch (errorCode) {
                                                                    case -3:
                                                                        til.setError(getString(R.string.am_enter_code_err_3));
                                                                        break;
                                                                    case -2:
                                                                        til.setError(getString(R.string.am_enter_code_err_2));
                                                                        break;
                                                                    case -1:
                                                                        til.setError(getString(R.string.am_enter_code_err_1));
                                                                        break;
                                                                    default:
                                                                        til.setError(getString(R.string.c_cft_error_text));
                                                                }
                                                            }
                                                        };
                                                        EditText et = view.findViewById(R.id.code);
                                                        et.addTextChangedListener(new TextWatcher() {
                                                            @Override
                                                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                                            }

                                                            @Override
                                                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                                            }

                                                            @Override
                                                            public void afterTextChanged(Editable s) {
                                                                String code = s.toString();
                                                                // Every change that leaves four or more characters
                                                                // sends a new confirmation request, so typing a
                                                                // fifth digit sends a second one. Dropping below
                                                                // four clears the error.
                                                                if (code.length() >= 4) {
                                                                    // The referrer code, if one is stored, is sent along
                                                                    // with the confirmation; the empty default means
                                                                    // none.
                                                                    String referrer = sPref.getString("referrer", "");
                                                                    ConfirmPhoneRequest confirmPhoneRequest = new ConfirmPhoneRequest(MainActivity.this, last_reg_phone, code, referrer, getString(R.string.currency_rub), addPhoneCallback, errorCallback);
                                                                    confirmPhoneRequest.run();
                                                                } else {
                                                                    til.setError(null);
                                                                }
                                                            }
                                                        });
                                                        builder.setView(view);

                                                        code_alert = builder.show();
                                                    } else {
                                                        til.setError(answer.getString("error"));
                                                    }
                                                } catch (NumberFormatException | JSONException e) {
                                                    e.printStackTrace();
                                                    addPhone(phone, addPhoneCallback);
                                                }
                                            }
                                        }

                                        @Override
                                        public void onStringResult(String result) {
                                        }

                                        @Override
                                        public void onCheck(boolean success) {
                                        }

                                        @Override
                                        public void onError(String errorMessage) {
                                            tvAddPhoneInfo.setVisibility(View.VISIBLE);
                                            til.setVisibility(View.VISIBLE);
                                            pbAddPhone.setVisibility(View.GONE);
                                            til.setError(getString(R.string.c_ma_send_sms_error));
                                            Log.d("SELRENIA", "network error:" + errorMessage);
                                        }
                                    });
                            hr.start();
                        }
                    });
                }
            }
        });
        d.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bLogout:
                logout();
                break;
            case R.id.bAddPhoneNumber:
                addPhone("", new OnPhoneNumberConfirmed() {
                    @Override
                    public void phoneConfirmed(String phone, String key, float bonuses, float totalBonuses) {
                        if (bonuses > 0) {
                            showBonusesAddedDialog(bonuses, totalBonuses);
                        }
                        requestAccountInfo(null);
                        accountConfirmed();
                    }
                });
                break;
            // ACTION_DIAL opens the dialer with the shown number filled in; the user still has to
            // start the call.
            case R.id.phoneStr:
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + ((TextView) v).getText().toString()));
                startActivity(intent);
                break;
        }
    }

    /**
     * After confirmation, logout empties the in-memory lists and sets both counts to 0. It also
     * nulls every phone and key slot that existed, which removes those keys. Listeners and the
     * drawer menu are then refreshed. City data and the draft order are kept.
     */
    private void logout() {
        new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setTitle(R.string.am_logout_dialog_title)
                .setMessage(R.string.am_logout_dialog_text)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int prevAccountsSize = accounts.size();
                        accounts.clear();
                        favorites.clear();
                        SharedPreferences.Editor ed = sPref.edit();
                        ed.putInt("accounts_count", 0);
                        for (int i = 0; i < prevAccountsSize; i++) {
                            ed.putString("phone_" + i, null);
                            ed.putString("key_" + i, null);
                        }
                        ed.putInt("favorites_count", 0);
                        ed.apply();
                        updateAccountInfo();
                        for (AccountInfoCallback callback : accountUpdateCallbacks) {
                            callback.onAccountUpdate();
                        }
                        updateMainMenu();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }

    void addAccountUpdateCallback(AccountInfoCallback callback) {
        accountUpdateCallbacks.add(callback);
    }

    void removeAccountUpdateCallback(AccountInfoCallback callback) {
        accountUpdateCallbacks.remove(callback);
    }

    /**
     * Callers waiting for the account refresh in progress. isAccountInfoRequestRunning folds
     * concurrent calls into one network request.
     */
    ArrayList<AccountInfoRequested> accountInfoRequestCallbacks = new ArrayList<>();
    boolean isAccountInfoRequestRunning = false;

    /**
     * Without an account the callback fires at once and nothing is sent. Otherwise the callback is
     * queued, and if a request is already running it will be served when that request finishes.
     * Only the first caller starts get_accounting, which sends the city id (-1 when unset), the
     * login, device id, key, language and firebase token.
     */
    void requestAccountInfo(final AccountInfoRequested reqCallback) {
        if (accounts == null || accounts.size() <= 0) {
            if (reqCallback != null) {
                reqCallback.onResult();
            }
            return;
        }
        if (reqCallback != null) {
            accountInfoRequestCallbacks.add(reqCallback);
        }
        if (isAccountInfoRequestRunning) {
            return;
        }
        isAccountInfoRequestRunning = true;
        final List<HttpRequest.KeyValuePair> data = new ArrayList<>(5);
        data.add(new HttpRequest.KeyValuePair("city_id", Long.valueOf(sPref.getLong("city_id", -1)).toString()));
        data.add(new HttpRequest.KeyValuePair("login", accounts.get(0).phone));
        data.add(new HttpRequest.KeyValuePair("dev_id", getDevID(this)));
        data.add(new HttpRequest.KeyValuePair("key", accounts.get(0).key));

        String lang = getString(R.string.lang); // язык системы
        data.add(new HttpRequest.KeyValuePair("lang", lang));

        data.add(new HttpRequest.KeyValuePair("firebase_token", sPref.getString("firebase_token", "")));

        HttpRequest hr = new HttpRequest("https://" + host + "/ajax/get_accounting.php", "POST", data, HttpRequest.RequestType.json, new HttpRequest.Callbacks() {
            @Override
            public void onStringResult(String result) {
            }

            @Override
            public void onJSONResult(JSONObject answer) {
                if (answer != null) {
                    try {
                        float newBalance = Float.parseFloat(answer.getString("balance"));
                        float newBonuses = Float.parseFloat(answer.getString("bonuses"));
                        // The referral code is kept only when the server sends one;
                        // shareApplication builds its link from it.
                        if (answer.has("referal_code")) {
                            accounts.get(0).referrer = answer.getString("referal_code");
                        }
                        // Cards are rebuilt from scratch on each refresh, and entries without a
                        // binding_id are skipped.
                        accounts.get(0).cards.clear();
                        if (answer.has("cards")) {
                            JSONArray cardsJSON = answer.getJSONArray("cards");
                            for (int i = 0; i < cardsJSON.length(); i++) {
                                JSONObject cj = cardsJSON.getJSONObject(i);
                                if (!cj.has("binding_id")) {
                                    continue;
                                }
                                CardInfo ci = new CardInfo();
                                ci.id = cj.getString("binding_id");
                                ci.number = cj.getString("pan");
                                // expire is read as four digits of year followed by the month
                                // digits; the month part may have one or two digits.
                                String expire = cj.getString("expire");
                                ci.expireYear = Integer.parseInt(expire.substring(0, 4));
                                ci.expireMonth = Integer.parseInt(expire.substring(4));
                                ci.cardholder = cj.getString("cardholder");

                                Calendar calendar = Calendar.getInstance();
                                // Calendar.MONTH is zero-based, the expiry month is not
                                int month = calendar.get(Calendar.MONTH) + 1;
                                int year = calendar.get(Calendar.YEAR);
                                // A card counts as valid through its whole expiry month. It is
                                // expired only when the current year is later, or the year matches
                                // and the current month is past the expiry month.
                                if (year > ci.expireYear || (year == ci.expireYear && month > ci.expireMonth)) {
                                    ci.isExpired = true;
                                }

                                accounts.get(0).cards.add(ci);
                            }
                        }
                        accounts.get(0).account = newBalance;
                        accounts.get(0).bonuses = newBonuses;
                        updateAccountInfo();
                        for (AccountInfoCallback callback : accountUpdateCallbacks) {
                            callback.onAccountUpdate();
                        }
                    } catch (JSONException e) {
                    }
                }
                // Waiters are released whether or not parsing succeeded. The flag is cleared
                // afterwards so the next call starts a new request.
                for (AccountInfoRequested callback : accountInfoRequestCallbacks) {
                    callback.onResult();
                }
                accountInfoRequestCallbacks.clear();
                isAccountInfoRequestRunning = false;
            }

            @Override
            public void onCheck(boolean success) {
            }

            @Override
            public void onError(String errorMessage) {
                // On a network error the message is shown as a toast and waiters are released the
                // same way, so no caller is left pending.
                Toast.makeText(MainActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                for (AccountInfoRequested callback : accountInfoRequestCallbacks) {
                    callback.onResult();
                }
                accountInfoRequestCallbacks.clear();
                isAccountInfoRequestRunning = false;
            }
        });
        hr.start();
    }

    /**
     * With no account, the add-phone button shows and the other labels become INVISIBLE, which
     * keeps their layout space. With an account, the balance line is made visible only when the
     * balance is positive; otherwise its visibility is left as it was.
     */
    void updateAccountInfo() {
        if (accounts == null || accounts.size() == 0) {
            bAddPhone.setVisibility(View.VISIBLE);
            tvPhoneNumber.setVisibility(View.INVISIBLE);
            bLogout.setVisibility(View.INVISIBLE);
            tvBonuses.setVisibility(View.INVISIBLE);
            tvAccount.setVisibility(View.INVISIBLE);
        } else {
            bAddPhone.setVisibility(View.GONE);
            tvPhoneNumber.setVisibility(View.VISIBLE);
            bLogout.setVisibility(View.VISIBLE);
            tvBonuses.setVisibility(View.VISIBLE);
            tvBonuses.setText(getString(R.string.h_bonuses, accounts.get(0).getBonusesString(false)));
            tvPhoneNumber.setText(accounts.get(0).phone);
            if (accounts.get(0).account > 0) {
                tvAccount.setVisibility(View.VISIBLE);
                tvAccount.setText(getString(R.string.h_account, accounts.get(0).getAccountString(true)));
            }
        }
    }

    /**
     * Binds the drawer header views, fills them through updateAccountInfo, builds the drawer
     * toggle and the menu adapter, and routes menu clicks to changeFragment. The layout must
     * contain drawer_layout and left_drawer, since both are used without a null check after the
     * toggle is built.
     */
    public void showHead(Toolbar toolbar) {
        bAddPhone = findViewById(R.id.bAddPhoneNumber);
        bAddPhone.setOnClickListener(this);
        tvPhoneNumber = findViewById(R.id.tvUserPhone);
        if (tvPhoneNumber != null) {
            VectorDrawableCompat iconDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_account_circle, getTheme());
            tvPhoneNumber.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);
        }
        bLogout = findViewById(R.id.bLogout);

        if (bLogout != null) {
            bLogout.setOnClickListener(this);
        }

        tvBonuses = findViewById(R.id.tvBonuses);
        tvAccount = findViewById(R.id.tvAccount);

        updateAccountInfo();

        mDrawerLayout = findViewById(R.id.drawer_layout);
        if (mDrawerLayout != null) {
            mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        }
        // Opening the drawer refreshes balance and bonuses, so the header is current whenever it
        // becomes visible.
        drawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.d_open, R.string.d_close) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                requestAccountInfo(null);
            }
        };
        // When the drawer indicator is disabled (on pushed screens) the toolbar icon acts as back.
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                MainActivity.this.onBackPressed();
            }
        });
        mDrawerLayout.addDrawerListener(drawerToggle);

        mDrawerList = findViewById(R.id.left_drawer);
        updateMainMenu();
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                changeFragment(position);
            }
        });
    }

    /**
     * Tab 1 holds the orders list. Nothing happens if the main fragment is missing, has no tabs
     * yet, or is not attached.
     */
    void showOrderFragment(String orderId) {
        if (fragment_main != null && fragment_main.tabLayout != null) { // переключаемся на вкладку "Мои заказы"
            if (!fragment_main.isAdded()) {
                return;
            }
            TabLayout.Tab tab = fragment_main.tabLayout.getTabAt(1);
            if (tab != null) {
                tab.select();
            }
            fragment_main.showOrdersList(false, orderId);
        }
    }

    /**
     * Menu positions: 0 rates, 1 rules, 2 promo code, 3 About dialog, 4 share. Positions 0 and 1
     * first pop every entry above the main fragment and turn the drawer icon into a back arrow, so
     * the stack becomes the root plus the new screen and onBackPressed sees a depth of 2.
     */
    public void changeFragment(final int position) {
        if (position < 2) { // 0 или 1
            drawerToggle.setDrawerIndicatorEnabled(false);
            int oldStackSize = fm.getBackStackEntryCount();
            for (int i = 1; i < oldStackSize; i++) {
                int id = fm.getBackStackEntryAt(i).getId();
                fm.popBackStack(id, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
        switch (position) {
            case 0:
                if (fragment_rates == null) {
                    fragment_rates = new Fragment_Rates();
                }
                fm.beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out
                ).replace(R.id.content_frame, fragment_rates).addToBackStack("fragment_rates").commit();
                titleT.setText(R.string.am_rates);
                titleT.setVisibility(View.VISIBLE);
                taxiInfoContainer.setVisibility(View.GONE);
                break;
            case 1:
                if (fragment_rules == null) {
                    fragment_rules = new Fragment_Rules();
                }
                fm.beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out
                ).replace(R.id.content_frame, fragment_rules).addToBackStack("fragment_rules").commit();
                titleT.setText(R.string.am_rules);
                titleT.setVisibility(View.VISIBLE);
                taxiInfoContainer.setVisibility(View.GONE);
                break;
            case 2:
                activatePromo();
                break;
            case 3:
                // Shown as "?" if the package lookup fails.
                String version = "?";
                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        version = String.valueOf(pInfo.getLongVersionCode());
                    } else {
                        version = String.valueOf(pInfo.versionCode);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                }

                View v = View.inflate(this, R.layout.about_view, null);
                TextView tv = v.findViewById(R.id.textView);
                if (tv != null) {
                    // The host is shown with a leading "m." stripped, so a host beginning with
                    // that prefix loses its first two characters.
                    setTextViewHTML(tv, getString(R.string.app_about, prog_title, host.replaceAll("^m.", ""), version));

                    new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                            .setTitle(getResources().getString(R.string.am_about))
                            .setView(v)
                            .setNegativeButton(R.string.close, null)
                            .show();
                }
                break;
            case 4:
                shareApplication();
                break;
        }
    }

    /**
     * The referral dialog appears only when an account exists and the first cached city pays
     * partner bonuses. It shows the bonus amount in that city's currency and an editable message,
     * plus a link carrying the account's referral code. Otherwise a plain share with the default
     * message and the site root is sent.
     */
    private void shareApplication() { // реферальная система
        ArrayList<City> citySet = loadCities(sPref);
        if (citySet.size() > 0 && citySet.get(0).partner_bonuses > 0 && accounts.size() > 0) {
            DecimalFormat fmt = new DecimalFormat("0.##");

            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.share_dialog, null, false);
            if (dialogView == null) {
                return;
            }
            TextView tvDesc = dialogView.findViewById(R.id.tvDescription);
            if (tvDesc != null) {
                Currency curCur = getCurrentCityCurrency(citySet, citySet.get(0).id);
                String strCur = getCurrencyString(curCur, getResources());
                String strAmount = fmt.format(citySet.get(0).partner_bonuses);
                if (curCur != Currency.UNKNOWN) {
                    if (curCur == Currency.USD) {
                        strAmount = strCur + " " + strAmount;
                    } else {
                        strAmount = strAmount + " " + strCur;
                    }
                }
                tvDesc.setText(Html.fromHtml(getString(R.string.referrer_message, strAmount)));
            }
            final EditText edMsg = dialogView.findViewById(R.id.etMessage);
            if (edMsg != null) {
                edMsg.setText(share_message);
            }

            final String link = "http://" + host + "/?referrer=" + accounts.get(0).referrer;
            TextView tvLink = dialogView.findViewById(R.id.tvLink);
            if (tvLink != null) {
                tvLink.setText(Html.fromHtml("<ul>" + link + "</ul>"));
            }

            // Uses the framework AlertDialog rather than the androidx one used elsewhere; the
            // dialog content is the inflated share layout.
            new android.app.AlertDialog.Builder(this)
                    .setTitle(R.string.am_share_link)
                    .setView(dialogView)
                    .setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (edMsg != null) {
                                String message = edMsg.getText() + "\n" + link;
                                shareApplicationIntent(message);
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create().show();
        } else {
            shareApplicationIntent(share_message + "\n" + "http://" + host + "/");
        }
    }

    /**
     * Wraps the text in an ACTION_SEND chooser. Any exception from starting it is swallowed, so
     * nothing happens when no app can receive the share.
     */
    private void shareApplicationIntent(String message) {
        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_app_title)));
        } catch (Exception e) {
        }
    }

    /**
     * Without an account, phone registration runs first and this method calls itself again once
     * the phone is confirmed, by which time accounts is non-empty. With an account, it opens the
     * promo dialog, whose send button posts the code to activate_promo.
     */
    private void activatePromo() {
        if (accounts.size() == 0) {
            addPhone("", new OnPhoneNumberConfirmed() {
                @Override
                public void phoneConfirmed(String phone, String key, float bonuses, float totalBonuses) {
                    if (bonuses > 0) {
                        showBonusesAddedDialog(bonuses, totalBonuses);
                    }
                    requestAccountInfo(null);
                    accountConfirmed();
                    activatePromo(); // вызываем снова после подтверждения номера
                }
            });
            return;
        }

        View dialogView = View.inflate(this, R.layout.promo_code, null);
        final EditText etCode = dialogView.findViewById(R.id.etCode);
        final TextInputLayout tilCode = dialogView.findViewById(R.id.tilCode);

        final ProgressBar pbPromo = dialogView.findViewById(R.id.pbPromo);

        // If the layout lacks any of these views, the method returns without showing anything.
        if (etCode == null || tilCode == null || pbPromo == null) {
            return;
        }

        AlertDialog d = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setTitle(R.string.am_enter_promo)
                .setView(dialogView)
                .setPositiveButton(R.string.send, null)
                .setNegativeButton(R.string.close, null)
                .create();
        // The send listener is attached in onShow so a click does not close the dialog; only a
        // successful answer dismisses it.
        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                AlertDialog d = (AlertDialog) dialogInterface;
                Button bSend = d.getButton(AlertDialog.BUTTON_POSITIVE);
                bSend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tilCode.setVisibility(View.GONE);
                        tilCode.setError(null);
                        pbPromo.setVisibility(View.VISIBLE);

                        final List<HttpRequest.KeyValuePair> data = new ArrayList<>(5);
                        data.add(new HttpRequest.KeyValuePair("login", accounts.get(0).phone));
                        data.add(new HttpRequest.KeyValuePair("dev_id", getDevID(MainActivity.this)));
                        data.add(new HttpRequest.KeyValuePair("key", accounts.get(0).key));
                        data.add(new HttpRequest.KeyValuePair("code", etCode.getText().toString()));

                        String lang = getString(R.string.lang); // язык системы
                        data.add(new HttpRequest.KeyValuePair("lang", lang));

                        HttpRequest hr = new HttpRequest("https://" + host + "/ajax/activate_promo.php", "POST",
                                data, HttpRequest.RequestType.json,
                                new HttpRequest.Callbacks() {
                                    @Override
                                    public void onStringResult(String result) {
                                    }

                                    @Override
                                    public void onJSONResult(JSONObject answer) {
                                        pbPromo.setVisibility(View.GONE);
                                        tilCode.setVisibility(View.VISIBLE);
                                        try {
                                            // Result 1 means success; -1 to -10 map to specific
                                            // error strings. Any other value leaves no error
                                            // shown. A missing or non-numeric result shows the
                                            // message for -4.
                                            int result = Integer.parseInt(answer.getString("result"));
                                            switch (result) {
                                                case 1:
                                                    // bonuses_added and bonuses are optional. Either one
                                                    // defaults to 0 if missing or malformed, and the
                                                    // success dialog still appears.
                                                    float bonusesAdded = 0, bonuses = 0;
                                                    try {
                                                        bonusesAdded = Float.parseFloat(answer.getString("bonuses_added"));
                                                    } catch (Exception e) {
                                                        /* no-op */
                                                    }
                                                    try {
                                                        bonuses = Float.parseFloat(answer.getString("bonuses"));
                                                    } catch (Exception e) {
                                                        /* no-op */
                                                    }
                                                    dialogInterface.dismiss();
                                                    showBonusesAddedDialog(bonusesAdded, bonuses);
                                                    requestAccountInfo(null);
                                                    break;
                                                case -1:
                                                    tilCode.setError(getString(R.string.am_enter_promo_err_1));
                                                    break;
                                                case -2:
                                                    tilCode.setError(getString(R.string.am_enter_promo_err_2));
                                                    break;
                                                case -3:
                                                    tilCode.setError(getString(R.string.am_enter_promo_err_3));
                                                    break;
                                                case -4:
                                                    tilCode.setError(getString(R.string.am_enter_promo_err_4));
                                                    break;

                                                case -5:
                                                    tilCode.setError(getString(R.string.am_enter_promo_err_5));
                                                    break;
                                                case -6:
                                                    tilCode.setError(getString(R.string.am_enter_promo_err_6));
                                                    break;
                                                case -7:
                                                    tilCode.setError(getString(R.string.am_enter_promo_err_7));
                                                    break;
                                                case -8:
                                                    tilCode.setError(getString(R.string.am_enter_promo_err_8));
                                                    break;
                                                case -9:
                                                    tilCode.setError(getString(R.string.am_enter_promo_err_9));
                                                    break;
                                                case -10:
                                                    tilCode.setError(getString(R.string.am_enter_promo_err_10));
                                                    break;
                                            }
                                        } catch (JSONException | NumberFormatException e) {
                                            tilCode.setError(getString(R.string.am_enter_promo_err_4));
                                        }
                                    }

                                    @Override
                                    public void onCheck(boolean success) {
                                    }

                                    @Override
                                    public void onError(String errorMessage) {
                                        pbPromo.setVisibility(View.GONE);
                                        tilCode.setVisibility(View.VISIBLE);
                                        tilCode.setError(getString(R.string.c_fga_network_error));
                                    }
                                });
                        hr.start();
                    }
                });
            }
        });

        d.show();
    }

    /**
     * Shows the added and the resulting bonus totals in the dialog title, both formatted by
     * Service.formatPrice.
     */
    void showBonusesAddedDialog(float bonusesAdded, float bonuses) {
        new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setTitle(getString(R.string.am_enter_promo_ok, Service.formatPrice(bonusesAdded), Service.formatPrice(bonuses)))
                .setNegativeButton(R.string.fga_ok_btn, null)
                .create().show();
    }

    /**
     * Requires an account at index 0, which callers check first. Each favourite comes with up to
     * six address fields v1 to v6, and empty ones are skipped, so the address count varies per
     * favourite. The list is reversed, persisted with saveFavorites, and then cb runs. On a
     * network error cb also runs, without changes.
     */
    public void getFavorites(final onFavoritesUpdate cb) {
        final List<HttpRequest.KeyValuePair> data = new ArrayList<>(4);
        data.add(new HttpRequest.KeyValuePair("login", accounts.get(0).phone));
        data.add(new HttpRequest.KeyValuePair("dev_id", getDevID(this)));
        data.add(new HttpRequest.KeyValuePair("key", accounts.get(0).key));

        String lang = getString(R.string.lang); // язык системы
        data.add(new HttpRequest.KeyValuePair("lang", lang));

        HttpRequest hr = new HttpRequest("https://" + host + "/ajax/get_favorites.php", "POST", data,
                HttpRequest.RequestType.json,
                new HttpRequest.Callbacks() {
                    @Override
                    public void onStringResult(String result) {
                    }

                    @Override
                    public void onJSONResult(JSONObject answer) {
                        if (answer != null) {
                            try {
                                favorites.clear();
                                if (answer.get("favorites") == null) {
                                    return;
                                }
                                JSONArray favorites_ar = new JSONArray(answer.get("favorites").toString());
                                for (int i = 0; i < favorites_ar.length() - 1; i++) {
                                    JSONObject fav = favorites_ar.getJSONObject(i);
                                    Order order = new Order();
                                    order.id = Long.parseLong(fav.getString("id"));
                                    order.city_id = Long.parseLong(fav.getString("city_id"));
                                    if (!fav.getString("entrance").equals("")) {
                                        order.entrance = fav.getString("entrance");
                                    }
                                    if (!fav.getString("v1").equals("")) {
                                        order.addresses.add(new Address(fav.getString("v1"), 0, 0,
                                                Address.CheckAddressResultCode.unknown, Address.Mode.address));
                                    }
                                    if (!fav.getString("v2").equals("")) {
                                        order.addresses.add(new Address(fav.getString("v2"), 0, 0,
                                                Address.CheckAddressResultCode.unknown, Address.Mode.address));
                                    }
                                    if (!fav.getString("v3").equals("")) {
                                        order.addresses.add(new Address(fav.getString("v3"), 0, 0,
                                                Address.CheckAddressResultCode.unknown, Address.Mode.address));
                                    }
                                    if (!fav.getString("v4").equals("")) {
                                        order.addresses.add(new Address(fav.getString("v4"), 0, 0,
                                                Address.CheckAddressResultCode.unknown, Address.Mode.address));
                                    }
                                    if (!fav.getString("v5").equals("")) {
                                        order.addresses.add(new Address(fav.getString("v5"), 0, 0,
                                                Address.CheckAddressResultCode.unknown, Address.Mode.address));
                                    }
                                    if (!fav.getString("v6").equals("")) {
                                        order.addresses.add(new Address(fav.getString("v6"), 0, 0,
                                                Address.CheckAddressResultCode.unknown, Address.Mode.address));
                                    }
                                    favorites.add(order);
                                }
                                // Reversed before saving, so the stored and displayed order is the
                                // opposite of the server's array order.
                                Collections.reverse(favorites);
                                saveFavorites();
                            } catch (JSONException e) {
                            }
                            if (cb != null) {
                                cb.onComplete();
                            }
                        }
                    }

                    @Override
                    public void onCheck(boolean success) {
                    }

                    @Override
                    public void onError(String errorMessage) {
                        if (cb != null) {
                            cb.onComplete();
                        }
                    }
                });
        hr.start();
    }

    /**
     * Only the two texts are saved; on recreation onCreate takes them from this bundle instead of
     * preferences and skips the city request.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("prog_title", prog_title);
        outState.putString("share_msg", share_message);
        super.onSaveInstanceState(outState);
    }

    /**
     * The platform's ANDROID_ID for this device and app signing key, sent as dev_id with every
     * authenticated request.
     */
    public static String getDevID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Also removes the GPS listener and disconnects the Play services client, in case onPause has
     * not already stopped them.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isLocationUpdatesEnabled) {
            locationManager.removeUpdates(loc_listener);
        }
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
    }

    /**
     * Behaviour depends on back stack depth, with 0 treated as 1. An open drawer just closes.
     * Depth 1 finishes the activity. Otherwise the top entry is popped. Depth 3 returns to the
     * payment screen, retitles it and refreshes its list after account info arrives. Depth 2
     * returns to the main fragment and restores the taxi header. At depth 4 or more, leaving an
     * entry named "fragment_order" stops its keepalive. The drawer icon returns except at depth 3,
     * and the keyboard is hidden after any pop.
     */
    @Override
    public void onBackPressed() {
        int cntFirst = fm.getBackStackEntryCount();
        int cnt = cntFirst == 0 ? 1 : cntFirst;
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        } else if (cnt == 1) {
            finish();
        } else {
            // The name is read before popBackStack, so it belongs to the entry being removed.
            String fName = fm.getBackStackEntryAt(cnt - 1).getName();
            if (fName == null) {
                fName = "";
            }
            fm.popBackStack();
            if (cnt == 3) {
                titleT.setText(R.string.pd_payment_type_title);
                Log.d("SELRENIA", "Request account info");
                requestAccountInfo(new AccountInfoRequested() {
                    @Override
                    public void onResult() {
                        if (fragment_payment != null && fragment_payment.isAdded()) {
                            fragment_payment.refreshList();
                        }
                    }
                });
            } else {
                if (cnt == 2) {
                    titleT.setVisibility(View.GONE);
                    chooseAddressButton.setVisibility(View.GONE);
                    taxiInfoContainer.setVisibility(View.VISIBLE);
                } else if (fName.equals("fragment_order")) {
                    if (fragment_order != null) {
                        fragment_order.keepalive = false;
                    }
                    titleT.setVisibility(View.GONE);
                    chooseAddressButton.setVisibility(View.GONE);
                    taxiInfoContainer.setVisibility(View.VISIBLE);
                    if (fragment_main != null && fragment_main.pagesAdapter != null) {
                        fragment_main.pagesAdapter.notifyDataSetChanged();
                    }
                }
                drawerToggle.setDrawerIndicatorEnabled(true); // кнопка переключения ящика
            }

            // скрываем клавиатуру
            InputMethodManager inputMethodManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            View v = getCurrentFocus();
            if (v != null && inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }

    /**
     * Tab 0 is the new-order tab; it is selected only when it is not already current, so its
     * selection listeners do not fire again.
     */
    void showNewOrder() {
        if (fragment_main != null && fragment_main.tabLayout != null) { // переключаемся на вкладку "новый заказ"
            TabLayout.Tab tab = fragment_main.tabLayout.getTabAt(0);
            if (tab != null && !tab.isSelected()) {
                tab.select();
            }
        }
    }

    /**
     * A driver cancellation reason with its server id. toString returns just the title.
     */
    static class DriverFailReason {
        String title;
        int id;

        DriverFailReason(String title, int id) {
            this.title = title;
            this.id = id;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    /**
     * Sends the typed address to check_adres and gets back a result code and coordinates. If both
     * coordinates are 0, the map position passed in is used. The main fragment records the result
     * for slot pos. When the address screen f is given, its card animates into the panel rectangle
     * and back is pressed at the end of the animation to pop that screen. The new order is then
     * recalculated.
     */
    public void checkAddress(final long city_id, final String _addr, final int pos, final Fragment_GetAddress f,
                             final float mapLon, final float mapLat, final String entrance) {
        if (f != null) {
            f.addressATV.showLoadingIndicator();
        }
        final List<HttpRequest.KeyValuePair> data = new ArrayList<>(3);
        data.add(new HttpRequest.KeyValuePair("q", _addr));
        data.add(new HttpRequest.KeyValuePair("city_id", Long.valueOf(city_id).toString()));
        String lang = getString(R.string.lang); // язык системы
        data.add(new HttpRequest.KeyValuePair("lang", lang));
        HttpRequest hr = new HttpRequest("https://" + host + "/ajax/check_adres.php", "POST", data,
                HttpRequest.RequestType.json,
                new HttpRequest.Callbacks() {

                    @Override
                    public void onStringResult(String s) {
                    }

                    @Override
                    public void onJSONResult(JSONObject jsonObject) {
                        if (jsonObject != null) {
                            try {
                                int result = Integer.parseInt(jsonObject.getString("result"));
                                if (fragment_main != null) {
                                    float lon = Float.parseFloat(jsonObject.getString("lon")),
                                            lat = Float.parseFloat(jsonObject.getString("lat"));
                                    if (lon == 0 && lat == 0) {
                                        lon = mapLon;
                                        lat = mapLat;
                                    }
                                    fragment_main.onAddressCheckResult(pos, result, _addr, lat, lon, entrance);
                                }
                                if (f != null) {
                                    f.addressATV.hideLoadingIndicator();
                                    if (f.entranceCard != null) {
                                        f.entranceCard.setVisibility(View.GONE);
                                    }

                                    AnimationSet animSet = new AnimationSet(true);

                                    animSet.setInterpolator(new DecelerateInterpolator());
                                    // The card moves to panelPosLeft and panelPosTop and scales to
                                    // the panel's size relative to its own. A 1000 px wide card
                                    // and a 500 px panel give an x scale of 0.5.
                                    TranslateAnimation tAnim = new TranslateAnimation(0, f.panelPosLeft, 0, f.panelPosTop);
                                    animSet.addAnimation(tAnim);
                                    ScaleAnimation sAnim = new ScaleAnimation(1, f.panelWidth * 1.0F / f.cardView.getMeasuredWidth(),
                                            1, f.panelHeight * 1.0F / f.cardView.getMeasuredHeight());
                                    animSet.addAnimation(sAnim);
                                    animSet.setDuration(500);
                                    animSet.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            MainActivity.this.onBackPressed();
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {
                                        }
                                    });
                                    f.cardView.startAnimation(animSet);

                                    // The confirm button and the map controls fade out over the
                                    // same 500 ms as the card animation.
                                    AlphaAnimation hideAnimation = new AlphaAnimation(1, 0);
                                    hideAnimation.setDuration(500);
                                    chooseAddressButton.startAnimation(hideAnimation);
                                    ((View) f.fabMyLocation.getParent()).startAnimation(hideAnimation);
                                    ((View) f.bZoomIn.getParent()).startAnimation(hideAnimation);
                                    ((View) f.bZoomOut.getParent()).startAnimation(hideAnimation);
                                }
                                if (fragment_main != null && fragment_main.pagesAdapter != null) { // пересчитываем заказ
                                    Fragment_NewOrder fNewOrder = fragment_main.pagesAdapter.getFragment_NewOrder();
                                    if (fNewOrder != null) {
                                        fNewOrder.recalc();
                                    }
                                }
                            } catch (NumberFormatException | JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        if (f != null) {
                            f.addressATV.hideLoadingIndicator();
                        }
                    }

                    @Override
                    public void onCheck(boolean b) {
                    }
                });
        hr.start();
    }

    /**
     * Turns a favourite into the draft order: the first address becomes the pickup and the rest
     * become destinations. Three addresses give toRacesCount 2 with toRaces_0 and toRaces_1. The
     * order must have at least one address. Every point is stored as unchecked, details and
     * options are cleared, and order_version grows by two.
     */
    void saveNewOrderAddresses(Order order) {
        long newOrderVersion = sPref.getLong("order_version", 0) + 2;
        SharedPreferences.Editor ed = sPref.edit();
        ed.putLong("order_version", newOrderVersion);

        ed.putLong("city_id", order.city_id);

        ed.putString("from", order.addresses.get(0).title);
        ed.putString("entrance", order.entrance);
        ed.putInt("from_result", Address.CheckAddressResultCode.unknown.getRawValue());

        ed.putInt("toRacesCount", order.addresses.size() - 1); // кол-во промежуточных маршрутов
        for (int i = 1; i < order.addresses.size(); i++) {
            ed.putString("toRaces_" + (i - 1), order.addresses.get(i).title);
            ed.putInt("toRaces_results_" + (i - 1), Address.CheckAddressResultCode.unknown.getRawValue());
        }

        ed.putString("details", "");
        ed.putString("selected_options", null);

        ed.putBoolean("newOrderSaved", true);
        ed.apply();
    }

    /**
     * Returning from the location settings screen or the resolution dialog retries location setup,
     * whatever the result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ENABLE_GPS_ACTIVITY) {
            tryToEnablePreciseLocationUpdates();
        }
    }

    /**
     * An empty grantResults array (a cancelled request) is ignored for LOCATION and the storage
     * codes. A denial picks a message by shouldShowRequestPermissionRationale: false after a
     * denial means "don't ask again" was chosen, so the permanent-denial text is used. For
     * storage, the outcome goes to the address screen or the order screen depending on which one
     * asked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case LOCATION: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        tryToEnablePreciseLocationUpdates();
                    } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        Toast.makeText(this, getString(R.string.permission_location_denied_perm), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, getString(R.string.permission_location_denied), Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case STORAGE_ADDRESS:
            case STORAGE_ORDER:
                if (grantResults.length > 0) {
                    boolean permStatus = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (!permStatus) {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            Toast.makeText(this, getString(R.string.permission_storage_denied_perm), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(this, getString(R.string.permission_storage_denied), Toast.LENGTH_LONG).show();
                        }
                    }
                    if (requestCode == STORAGE_ADDRESS) {
                        if (fragment_get_address != null) {
                            fragment_get_address.setMapStatus(permStatus);
                        }
                    } else {
                        if (fragment_order != null) {
                            fragment_order.setMapStatus(permStatus);
                        }
                    }
                }
                break;
            case LOCATION_COARSE:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    tryToEnablePreciseLocationUpdates();
                }
                break;
            case ENABLE_GPS_ACTIVITY:
                tryToEnablePreciseLocationUpdates();
                break;
        }
    }

    /**
     * Replaces a URLSpan with a ClickableSpan over the same range and flags. "#rules" and "#tarif"
     * are in-app anchors that ask for confirmation and then open the rules (menu position 1) or
     * rates (position 0). Any other URL opens with ACTION_VIEW.
     */
    void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                if (span.getURL().equals("#rules")) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.MyAlertDialogStyle);
                    builder.setTitle(R.string.c_ma_check_rules_dialog_title)
                            .setMessage(R.string.c_ma_check_rules_dialog_message)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    MainActivity.this.changeFragment(1);
                                }
                            })
                            .setNegativeButton(R.string.no, null);
                    builder.show();
                } else if (span.getURL().equals("#tarif")) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.MyAlertDialogStyle);
                    builder.setTitle(R.string.c_ma_check_tariff_dialog_title)
                            .setMessage(R.string.c_ma_check_tariff_dialog_message)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    MainActivity.this.changeFragment(0);
                                }
                            })
                            .setNegativeButton(R.string.no, null);
                    builder.show();
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(span.getURL()));
                    startActivity(intent);
                }
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    /**
     * The legacy HTML mode is passed explicitly on API 24 and later. LinkMovementMethod is
     * required, or the clickable spans never receive taps.
     */
    void setTextViewHTML(TextView text, String html) {
        CharSequence sequence;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            sequence = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            sequence = Html.fromHtml(html);
        }
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Reads back what saveCities wrote. When a key is missing, cash payment defaults to enabled
     * and account and card to disabled, texts default to "---", and numbers default to 0. A stored
     * currency name that is not a Currency constant becomes UNKNOWN.
     */
    static ArrayList<City> loadCities(SharedPreferences sPref) {
        ArrayList<City> cities = new ArrayList<>();
        for (int i = 0; i < sPref.getInt("cities_count", 0); i++) {
            EnumSet<City.PaymentTypes> pt = EnumSet.noneOf(City.PaymentTypes.class);
            if (sPref.getBoolean("city_" + i + "_payment_cash", true)) {
                pt.add(City.PaymentTypes.CASH);
            }
            if (sPref.getBoolean("city_" + i + "_payment_account", false)) {
                pt.add(City.PaymentTypes.ACCOUNT);
            }
            if (sPref.getBoolean("city_" + i + "_payment_card", false)) {
                pt.add(City.PaymentTypes.CARD);
            }
            Currency cur;
            try {
                cur = Currency.valueOf(sPref.getString("city_" + i + "_currency", "RUB"));
            } catch (Exception e) {
                cur = Currency.UNKNOWN;
            }
            City city = new City(sPref.getLong("city_" + i + "_id", 0),
                    sPref.getString("city_" + i + "_title", "---"),
                    sPref.getString("city_" + i + "_taxi_title", "---"),
                    sPref.getString("city_" + i + "_short_taxi_title", "---"),
                    sPref.getString("city_" + i + "_phone", "---"), pt, cur,
                    sPref.getString("city_" + i + "_default_city", ""),
                    sPref.getFloat("city_" + i + "_welcome_bonuses", 0),
                    sPref.getFloat("city_" + i + "_partner_bonuses", 0),
                    sPref.getInt("city_" + i + "_allow_arbitrary_addresses", 0)
            );
            city.center_lat = sPref.getFloat("city_" + i + "_center_lat", 0.f);
            city.center_lon = sPref.getFloat("city_" + i + "_center_lon", 0.f);
            for (int j = 0; j < sPref.getInt("city_" + i + "_car_options_count", 0); j++) {
                CarOption co = new CarOption(sPref.getLong("city_" + i + "_car_option_" + j + "_extern_id", 0),
                        sPref.getString("city_" + i + "_car_option_" + j + "_title", ""),
                        sPref.getString("city_" + i + "_car_option_" + j + "_short_title", ""),
                        sPref.getFloat("city_" + i + "_car_option_" + j + "_price_fix", 0.f),
                        sPref.getFloat("city_" + i + "_car_option_" + j + "_price_percent", 0.f),
                        sPref.getBoolean("city_" + i + "_car_option_" + j + "_is_payment", false),
                        CarOption.iconFromInt(sPref.getInt("city_" + i + "_car_option_" + j + "_payment_icon", 0)));
                city.car_options.add(co);
            }
            cities.add(city);
        }
        return cities;
    }

    /**
     * Looks up the currency of the city stored under city_id, defaulting to id 0 when none is set.
     */
    static Currency getCurrentCityCurrency(SharedPreferences sPref) {
        long currentCity = sPref.getLong("city_id", 0);
        ArrayList<City> citySet = loadCities(sPref);
        return getCurrentCityCurrency(citySet, currentCity);
    }

    /**
     * Linear search by id; UNKNOWN when no city matches.
     */
    static Currency getCurrentCityCurrency(ArrayList<City> citySet, long city_id) {
        for (int i = 0; i < citySet.size(); i++) {
            if (citySet.get(i).id == city_id) {
                return citySet.get(i).currency;
            }
        }
        return Currency.UNKNOWN;
    }

    /**
     * RUR, USD and EUR map to their string resources; any other currency gives an empty string.
     */
    static String getCurrencyString(Currency currency, Resources res) {
        return currency == Currency.RUR ?
                res.getString(R.string.currency_rub) : (currency == Currency.USD ?
                res.getString(R.string.currency_usd) : (currency == Currency.EUR ?
                res.getString(R.string.currency_eur) : ""));
    }

    void cityChanged() {
        updateMainMenu();
    }

    /**
     * Builds a new drawer adapter each time, passing the selected city's currency and whether the
     * bonus-sharing entry applies. That needs an account and a positive partner bonus in the
     * selected city. An unknown city gives UNKNOWN and false.
     */
    private void updateMainMenu() {
        final long currentCity = sPref.getLong("city_id", 0);

        ArrayList<City> citySet = loadCities(sPref);

        Currency curCur = Currency.UNKNOWN;
        boolean hasPartnerBonuses = false;
        for (City city : citySet) {
            if (city.id == currentCity) {
                curCur = city.currency;
                hasPartnerBonuses = accounts.size() > 0 && city.partner_bonuses > 0;
                break;
            }
        }

        drawerListViewAdapter = new DrawerListViewAdapter(this, curCur, MainActivity.this, hasPartnerBonuses);
        mDrawerList.setAdapter(drawerListViewAdapter);
        drawerListViewAdapter.notifyDataSetChanged();
    }

    /**
     * Converts "year-month-day time" into "day.month.year time" and pads one-digit parts with a
     * zero, so "yyyy-m-d hh:mm" becomes "0d.0m.yyyy hh:mm". The time keeps its leading space. Text
     * without a space, or whose date part does not split into exactly three pieces, is returned
     * unchanged.
     */
    static String reformatDateTime(String src) {
        int space = src.indexOf(" ");
        if (space < 0) {
            return src;
        }
        String date = src.substring(0, space),
                time = src.substring(space);
        String[] dates = date.split("-");
        StringBuilder sb = new StringBuilder();
        if (dates.length == 3) {
            for (int i = 0; i < dates.length; i++) {
                if (dates[i].length() < 2) {
                    dates[i] = "0" + dates[i];
                }
            }
            sb.append(dates[2]).append(".").append(dates[1]).append(".").append(dates[0]).append(time);
        } else {
            sb.append(src);
        }
        return sb.toString();
    }

    static void checkOurTileServer() {
        // Requests the single zoom-0 tile as an image check. onCheck stores whether it loaded, and
        // any error counts as unavailable.
        HttpRequest hr = new HttpRequest(ourTileServer + "0/0/0.png", "GET", null, HttpRequest.RequestType.checkImage, new HttpRequest.Callbacks() {
            @Override
            public void onStringResult(String s) {
            }

            @Override
            public void onJSONResult(JSONObject jsonObject) {
            }

            @Override
            public void onCheck(boolean isAvailable) {
                isOurTileServerAvailable = isAvailable;
            }

            @Override
            public void onError(String errorMessage) {
                isOurTileServerAvailable = false;
            }
        });
        hr.start();
    }

    /**
     * Non-null exactly while fused updates are registered; removeLocationUpdates clears it.
     */
    FusedLocationProviderClient fusedClient = null;

    /**
     * Fused-provider callback: each batch's latest fix becomes currentCoords and goes to every
     * registered callback.
     */
    LocationCallback loc_callback = new LocationCallback() {
        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            super.onLocationAvailability(locationAvailability);
        }

        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult.getLastLocation() != null) {
                currentCoords = locationResult.getLastLocation();
                for (String key : locationUpdatesCallbacks.keySet()) {
                    LocationUpdates callback = locationUpdatesCallbacks.get(key);
                    if (callback != null) {
                        callback.onCoordinatesChanged(locationResult.getLastLocation());
                    }
                }
            }
        }
    };

    /**
     * Last known position from whichever source delivered last; it can be null before the first
     * fix or on the GPS fallback path.
     */
    Location currentCoords;
    /**
     * Static, so the permission dialog is requested at most once per process; later calls just
     * report false until the process restarts.
     */
    static boolean canAskForLocationPermissions = true;
    /**
     * Alternates: after the resolution dialog has been shown, the next failure is skipped silently
     * and re-arms the flag. The retry after a refused dialog therefore does not show it again
     * immediately.
     */
    boolean canAskForGPSEnable = true;

    /**
     * Returns true only when fine location is granted. Otherwise it asks once per process and
     * returns false, and the retry happens in onRequestPermissionsResult.
     */
    boolean requestLocationPermissionsIfNeeded() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (canAskForLocationPermissions) {
                canAskForLocationPermissions = false;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION);
            }
            return false;
        }
        return true;
    }

    /**
     * Built and connected once; later calls reuse it and go straight to requesting updates, while
     * the first call continues in onConnected.
     */
    private GoogleApiClient googleApiClient;

    /**
     * With Play services available, location goes through the fused provider after a settings
     * check. Without it, the device must have GPS hardware and the GPS provider enabled, else a
     * dialog explains or links to settings. In that case the last network fix is delivered first,
     * possibly null, and then the GPS listener is registered.
     */
    public void tryToEnablePreciseLocationUpdates() {
        if (!requestLocationPermissionsIfNeeded()) {
            return;
        }
        int ret = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        if (ret == ConnectionResult.SUCCESS) {
            // Устройство поддерживает Google Play

            if (googleApiClient == null) {
                googleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API)
                        .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                            @Override
                            public void onConnected(Bundle bundle) {
                                requestLocationUpdatesForApiClient();
                            }

                            @Override
                            public void onConnectionSuspended(int i) {

                            }
                        })
                        .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                            @Override
                            public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

                            }
                        })
                        .build();
                googleApiClient.connect();
            } else {
                requestLocationUpdatesForApiClient();
            }

        } else {
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) { // нет модуля GPS
                new AlertDialog.Builder(this)
                        .setTitle(R.string.c_ma_no_gps_present_title)
                        .setMessage(R.string.c_ma_no_gps_present_text)
                        .setPositiveButton(R.string.close, null)
                        .show();
            } else {
                LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (manager == null || !manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) { // gps выключен
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.MyAlertDialogStyle);
                    builder.setTitle(R.string.gps_disabled_title)
                            .setMessage(R.string.gps_disabled_text)
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.gps_enable_btn, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), ENABLE_GPS_ACTIVITY);
                                }
                            });
                    builder.show();
                } else {
                    currentCoords = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    for (String key : locationUpdatesCallbacks.keySet()) {
                        LocationUpdates callback = locationUpdatesCallbacks.get(key);
                        if (callback != null) {
                            callback.onCoordinatesChanged(currentCoords);
                        }
                    }

                    isLocationUpdatesEnabled = true;
                    // Updates are requested at least 30 ms apart and only after a move of 100 m or
                    // more.
                    manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30, 100, loc_listener);
                }
            }
        }
    }

    /**
     * Asks for balanced-power updates every 5 s, accepting them as often as every 0.5 s. The
     * location settings are checked first, and setAlwaysShow makes the fix-settings dialog appear
     * even when it could be skipped. On success, a last fix younger than 300000 ms (five minutes)
     * is delivered at once, then continuous updates start on the main looper.
     */
    void requestLocationUpdatesForApiClient() {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequest.setInterval(5000);
        locationRequest.setFastestInterval(500);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        builder.setAlwaysShow(true);

        Task<LocationSettingsResponse> result =
                LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());

        result.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                fusedClient = LocationServices.getFusedLocationProviderClient(MainActivity.this);
                fusedClient.getLastLocation()
                        .addOnSuccessListener(MainActivity.this, new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                if (location != null) {
                                    long diff = System.currentTimeMillis() - location.getTime();
                                    if (diff < 300000L) {
                                        currentCoords = location;
                                        for (String key : locationUpdatesCallbacks.keySet()) {
                                            LocationUpdates callback = locationUpdatesCallbacks.get(key);
                                            if (callback != null) {
                                                callback.onCoordinatesChanged(location);
                                            }
                                        }
                                    }
                                }
                            }
                        });

                fusedClient.requestLocationUpdates(locationRequest, loc_callback,
                        Looper.getMainLooper());
            }
        });

        result.addOnFailureListener(MainActivity.this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception ex) {
                ApiException apiException = (ApiException) ex;
                switch (apiException.getStatusCode()) {
                    // Only RESOLUTION_REQUIRED is handled: the system dialog is shown and its
                    // result comes back through onActivityResult with ENABLE_GPS_ACTIVITY. Other
                    // failures leave location off.
                    case CommonStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            if (!canAskForGPSEnable) {
                                canAskForGPSEnable = true;
                                return;
                            }
                            ResolvableApiException resolvable = (ResolvableApiException) apiException;
                            resolvable.startResolutionForResult(MainActivity.this,
                                    ENABLE_GPS_ACTIVITY);
                            canAskForGPSEnable = false;
                        } catch (IntentSender.SendIntentException e) {
                        }
                        break;
                }
            }
        });
    }

    /**
     * Stops both sources and resets their markers. A second call does nothing.
     */
    void removeLocationUpdates() {
        if (fusedClient != null) {
            fusedClient.removeLocationUpdates(loc_callback);
            fusedClient = null;
        }
        if (isLocationUpdatesEnabled) {
            locationManager.removeUpdates(loc_listener);
            isLocationUpdatesEnabled = false;
        }
    }

    LocationManager locationManager;
    /**
     * Platform GPS listener: each fix becomes currentCoords and is delivered to every registered
     * callback, the same as the fused path.
     */
    LocationListener loc_listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            currentCoords = location;
            for (String key : locationUpdatesCallbacks.keySet()) {
                LocationUpdates callback = locationUpdatesCallbacks.get(key);
                if (callback != null) {
                    callback.onCoordinatesChanged(location);
                }
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {
        }
    };

    /**
     * Called once favourites have been reloaded or the request failed.
     */
    interface onFavoritesUpdate {
        void onComplete();
    }

    interface AccountInfoCallback {
        void onAccountUpdate();
    }

    /**
     * Called once per requestAccountInfo call when the refresh completes, fails, or is skipped
     * because there is no account.
     */
    interface AccountInfoRequested {
        void onResult();
    }

    interface LocationUpdates {
        void onCoordinatesChanged(Location location);
    }

    interface OnPhoneNumberConfirmed {
        void phoneConfirmed(String phone, String key, float bonuses, float totalBonuses);
    }

    interface ChoosePaymentCallback {
        void onChoosed();
    }

    interface GetObjectAddressCallback {
        void onResult(String address);
    }

    /**
     * Reverse geocoding: the raw string body from get_address_by_lonlat goes to the callback, and
     * a network error gives null. The request object is returned to the caller after it has been
     * started.
     */
    HttpRequest getObjectAddress(Double lon, Double lat, long cityId, final GetObjectAddressCallback callback) {
        final List<HttpRequest.KeyValuePair> data = new ArrayList<>(4);
        data.add(new HttpRequest.KeyValuePair("lon", String.valueOf(lon)));
        data.add(new HttpRequest.KeyValuePair("lat", String.valueOf(lat)));
        data.add(new HttpRequest.KeyValuePair("city_id", String.valueOf(cityId)));
        String lang = getString(R.string.lang); // язык системы
        data.add(new HttpRequest.KeyValuePair("lang", lang));
        HttpRequest hr = new HttpRequest("https://" + host + "/ajax/get_address_by_lonlat.php", "POST", data,
                HttpRequest.RequestType.string,
                new HttpRequest.Callbacks() {

                    @Override
                    public void onStringResult(String result) {
                        callback.onResult(result);
                    }

                    @Override
                    public void onJSONResult(JSONObject jsonObject) {
                    }

                    @Override
                    public void onError(String errorMessage) {
                        callback.onResult(null);
                    }

                    @Override
                    public void onCheck(boolean b) {
                    }
                });
        hr.start();

        return hr;
    }
}
