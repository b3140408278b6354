/*
 * Lets the user choose an address in a city by typing with server suggestions or by dragging an
 * osmdroid map whose center is turned back into address text. onCreateView reads the fragment
 * arguments and fills the text field. It also sets up the entrance spinner, builds the map through
 * setMapStatus and, for position 0, starts a NearestDrivers poller whose car markers
 * animateMarkers moves. Typing goes through the TextWatcher to requestAutocomplete, and picking a
 * suggestion goes to checkEnteredAddress, which can move the map. Map scrolls go through updateMap
 * to the moveDelay debounce and then to getObjectAddress, which writes the text back. The flags
 * isTextEditingNow, canWatchForTextChanges and mustFollowMyCoordinates keep these paths and the
 * location updates from overwriting each other, and the confirm button passes the final choice to
 * MainActivity.checkAddress.
 */
package ru.selrenia.s201.pilot;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.github.jorgecastilloprz.FABProgressCircle;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Handles clicks for the confirm, my-location and zoom buttons and receives coordinates from
 * MainActivity through LocationUpdates. The GoogleApiClient callbacks it implements have empty
 * bodies here.
 */
public class Fragment_GetAddress extends Fragment implements View.OnClickListener,
        MainActivity.LocationUpdates,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener{
    /**
     * Both lon and lat come from the arguments; when both are zero the fragment falls back to
     * last_lon and last_lat.
     */
    private float lon; //сюда передаются координаты центра карты
    private float lat;
    /**
     * Read from the arguments with getInt; on the first page it changes when the typed text starts
     * with a known city title, and is then also saved to preferences.
     */
    private long city_id;//передается id города
    /**
     * Timestamp of the last programmatic map move; the scroll listener added in onResume ignores
     * scroll events within 400 ms of it, so the move does not trigger reverse geocoding.
     */
    private long disableMapUpdateCallbackTime;
    private FABProgressCircle progressCircle;
    private GoogleApiClient googleApiClient;
    private View fragmentView;
    /**
     * True from a tap on the my-location button until the next coordinate fix; it blocks repeated
     * taps and keeps the progress circle running.
     */
    private boolean searchingLocation = false;
    /**
     * Set to false only while getObjectAddress writes the geocoded text, so that setText does not
     * start a new autocomplete request.
     */
    private boolean canWatchForTextChanges = true; //не отслеживать события после перемещения карты
    /**
     * While true, map scrolls do not schedule reverse geocoding, so text the user is typing is not
     * replaced; a touch on the map, the my-location button and empty text clear it.
     */
    private boolean isTextEditingNow = true;
    /**
     * When true, updateMap re-centers the map on userLocation; a map touch, the zoom buttons and a
     * successful address check clear it.
     */
    private boolean mustFollowMyCoordinates = false;
    /**
     * Copied from the matching city in onCreateView: 1 opens the entrance dialog 500 ms after
     * creation, and 0 lets the address-check result show or hide that dialog.
     */
    public int allow_arbitrary_addresses = 0;
    private AddressAutocompleteAdapter autocompleteAdapter;
    AddressAutocompleteTextView addressATV;

    /**
     * Backing list handed to autocompleteAdapter; setNewItems replaces the suggestions shown in
     * the dropdown.
     */
    private final ArrayList<AddressResult> autocompleteResults = new ArrayList<>();

    /**
     * References to in-flight requests; each new request of a kind cancels the previous one, and
     * getObjectAddress cancels both.
     */
    private HttpRequest requestAutoComplete;
    private HttpRequest requestCheckAddress;

    private NearestDrivers nearestDrivers;

    /**
     * Turns user edits into city detection and suggestion requests.
     */
    private final TextWatcher autocompleteTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Set before the early returns, so even a short edit stops map movement from
            // overwriting the text.
            isTextEditingNow = true;
            // Text of one or two characters that is not blank is ignored; empty or whitespace-only
            // text still goes on. For example "ab" sends nothing, while "" sends an empty query.
            if (s.length() < 3 && !s.toString().trim().equals("")) return; //можно отследить если захотим
            // This is false while getObjectAddress sets the text, so a geocoded address does not
            // start a suggestion lookup.
            if (!canWatchForTextChanges) return;
            //пользователь меняет адрес
            if (pos==0) {
                //для первой страницы - пытаемся выставить новый город
                String[] parts = s.toString().split(",");
                // The part before the first comma is compared to each city title without case and
                // without trimming. The loop does not break, so the last matching city wins; for
                // example "town, main st" selects the city titled "Town".
                long newCity_id = city_id;
                if (parts.length>0) {
                    for (City city : cities) {
                        if (city.title.toLowerCase().equals(parts[0].toLowerCase())) {
                            newCity_id = city.id;
                        }
                    }
                }
                // The city is persisted and adopted only when it differs and the activity is still
                // attached, so the field and the stored value change together.
                if (newCity_id != city_id) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    if (mainActivity != null) {
                        SharedPreferences.Editor editor = mainActivity.sPref.edit();
                        editor.putLong("city_id", newCity_id);
                        editor.apply();
                        city_id = newCity_id;
                    }
                }
            }
            requestAutocomplete(s);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * The chosen suggestion's string form is validated by checkEnteredAddress, which may animate
     * the map to the found house.
     */
    private final AdapterView.OnItemClickListener autocompleteItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            String address = adapterView.getItemAtPosition(position).toString();
            //поиск введенного адреса
            checkEnteredAddress(address);
        }
    };

    /**
     * Last map center read by updateMap; getObjectAddress geocodes it and the NearestDrivers
     * callback reports it as the search position.
     */
    private GeoPoint center;
    /**
     * Time of the last map movement seen by updateMap, used by moveDelay to wait until movement
     * stops.
     */
    private long last_move = 0;
    private final Handler handler = new Handler();
    /**
     * Debounce for reverse geocoding: updateMap reposts this 200 ms after each move. When it runs
     * less than 200 ms after the latest move it waits another 200 ms; otherwise it geocodes the
     * center and restarts the driver poll. For example, a scroll at 0 ms runs this at 200 ms, and
     * the address is then fetched.
     */
    private final Runnable moveDelay = new Runnable() {
        @Override
        public void run() {
            // ждём, пока карта перестанет двигаться
            if (System.currentTimeMillis() - last_move < 200) {
                handler.postDelayed(this, 200);
            } else { //получаем адрес
                getObjectAddress();
                if (nearestDrivers != null) {
                    nearestDrivers.start_update();
                }
            }
        }
    };

    /**
     * Pending reverse-geocoding request; checkEnteredAddress and the my-location button cancel it
     * so a stale address does not replace the text.
     */
    private HttpRequest requestGetAddress=null;

    //****************************************** анимации для карты ******************************************
    // Class lifetime
    Handler carMarkersHandler = new Handler();
    /**
     * Frame runnable of the current car animation; animateMarkers replaces it and
     * stopMarkersAnimation removes it from carMarkersHandler.
     */
    Runnable markersRunnable = null;

    // период обновления положения ближайших машин
    public static final int NEARBY_CAR_UPDATE_PERIOD = 5000;

    // расположение и размер панели ввода в самом начале для анимации увеличения окон
    int panelPosLeft, panelPosTop, panelWidth, panelHeight;
    /**
     * Also picks the center marker icon in updateMap and the starting zoom in setMapStatus.
     */
    private int pos; //положение фрагмента, хранится в fragment.getArguments().getInt("position"); 0 - если с главной страницы

    ImageButton bZoomIn, bZoomOut;
    CardView cardView, entranceCard;
    ImageButton fabMyLocation;

    private Spinner spEntrances;
    private MapController mc;
    private MapView osm;
    private GeoPoint userLocation;
    /**
     * Key under which this fragment registers and removes its location callback in MainActivity.
     */
    private static final String fragmentName = "getAddress";
    /**
     * Whether the map is currently built and shown; setMapStatus compares against it and updates
     * it last.
     */
    private boolean canShowMap = false;
    private ArrayList<City> cities;
    /**
     * True unless the arguments carried a non-empty address; with an empty address the first map
     * move is not geocoded right away and later pages start at zoom 13.
     */
    private boolean isAddressEmpty;

    public Fragment_GetAddress() {
        // Required empty public constructor
    }

    /**
     * Hides the entrance card and restores the drawer indicator that onCreateView disabled.
     */
    @Override
    public void onDestroyView() {
        if (entranceCard != null) {
            entranceCard.setVisibility(View.GONE);
        }
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null)
            mainActivity.drawerToggle.setDrawerIndicatorEnabled(true);
        super.onDestroyView();
    }

    /**
     * Shows the map straight away by calling setMapStatus(true).
     */
    private void checkMapPermissions() {
        setMapStatus(true);
    }

    /**
     * Builds a new MapView inside the OSM frame or removes it, and shows or hides the progress
     * circle and zoom buttons to match. It needs fragmentView to be inflated, and it does nothing
     * when the value is unchanged, so a second call with true does not rebuild the map.
     */
    void setMapStatus(boolean newValue) {
        if (newValue == canShowMap) return; //ничего не поменялось
        FrameLayout frameLayout;
        if ((frameLayout = fragmentView.findViewById(R.id.OSM)) != null) {
            if (!newValue) {
                frameLayout.setVisibility(View.GONE);
                // Removing the views and clearing osm means later code has to check osm for null.
                frameLayout.removeAllViews();
                osm=null;
            } else {
                frameLayout.setVisibility(View.VISIBLE);
                osm = new MapView(getContext());
                final MapView.LayoutParams linearParams = new MapView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, null, 0, 0, 0);
                frameLayout.addView(osm, linearParams);
                // The tile source depends on MainActivity.isOurTileServerAvailable: either a
                // custom XY source with zoom 0 to 19 and 256-pixel PNG tiles, or the standard
                // MAPNIK tiles.
                if (MainActivity.isOurTileServerAvailable) {
                    final XYTileSource customTileSource = new XYTileSource("Taxomet", 0, 19, 256, ".png", new String[]{
                            "http://tiles.taxi-maps.example/1/osm-map/"});
                    osm.setTileSource(customTileSource);
                } else {
                    osm.setTileSource(TileSourceFactory.MAPNIK);
                }
                // The built-in zoom buttons are hidden; the fragment's own bZoomIn and bZoomOut
                // buttons replace them.
                osm.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
                osm.setTilesScaledToDpi(true);
                osm.setMultiTouchControls(true);
                osm.setUseDataConnection(true);
                // On finger down the map stops following the user and leaves editing mode, so the
                // drag that follows leads to reverse geocoding. Any pending suggestion request is
                // cancelled. Returning false lets the map still handle the gesture.
                osm.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            mustFollowMyCoordinates=false;
                            isTextEditingNow = false;
                            if (requestAutoComplete != null) {
                                requestAutoComplete.cancelRequest();
                                requestAutoComplete = null;
                            }
                        }
                        return false;
                    }
                });
                mc = (MapController) osm.getController();
                final GetAddressRelativeLayout getAddressRelativeLayout = fragmentView.findViewById(R.id.parentLayout);
                // SOFT_INPUT_ADJUST_RESIZE resizes the layout when the keyboard opens or closes.
                // The center read here is restored 500 ms later, after the resize has shifted the
                // map.
                getAddressRelativeLayout.setKeyboardStateListener(new GetAddressRelativeLayout.KeyboardStateListener() {
                    @Override
                    public void onKeyboardVisibilityChange(boolean keyboardVisible) {
                        final GeoPoint centerNow = (GeoPoint) osm.getMapCenter();
                        if (centerNow != null) {
                            // возвращаем центр карты после смены размеров окна
                            osm.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mc != null) {
                                            // The restore is skipped when the longitude is a
                                            // multiple of 180 or the latitude a multiple of 90.
                                            // For example, the (0, 0) placeholder center used when
                                            // no start point is known is not restored.
                                            if (centerNow.getLongitude() % 180.0 != 0.0 && centerNow.getLatitude() % 90.0 != 0.0)
                                                mc.setCenter(centerNow);
                                    }
                                }
                            }, 500);
                        }
                    }
                });
                GeoPoint startPoint;
                // Both coordinates must be non-zero to count as a known start point.
                if ((lon != 0) && (lat != 0)) {
                    startPoint = new GeoPoint(lat, lon);
                    // With no address, the start position counts as a programmatic move, so
                    // scrolls in the next 400 ms do not run updateMap.
                    if (isAddressEmpty) {
                        disableMapUpdateCallbackTime = System.currentTimeMillis();
                    }
                    // Later pages with no address start at zoom 13 and all other known points at
                    // zoom 17; an unknown point shows the world at zoom 3 around (0, 0).
                    if ((pos != 0) && (isAddressEmpty)) {
                        mc.setZoom(13);
                    } else {
                        mc.setZoom(17);
                    }
                } else {
                    startPoint = new GeoPoint(0.0, 0.0);
                    mc.setZoom(3);
                }
                mc.setCenter(startPoint);
            }
        }
        if (progressCircle != null) {
            if (newValue) {
                progressCircle.setVisibility(View.VISIBLE);
            } else {
                progressCircle.setVisibility(View.GONE);
            }
        }
        if (bZoomIn != null) {
            if (newValue) {
                bZoomIn.setVisibility(View.VISIBLE);
            } else {
                bZoomIn.setVisibility(View.GONE);
            }
        }
        if (bZoomOut != null) {
            if (newValue) {
                bZoomOut.setVisibility(View.VISIBLE);
            } else {
                bZoomOut.setVisibility(View.GONE);
            }
        }
        if (osm != null) {
            if (newValue) {
                osm.setVisibility(View.VISIBLE);
            } else {
                osm.setVisibility(View.GONE);
            }
        }
        // Updated only after the views are switched, so the early-return check sees the state that
        // is actually shown.
        canShowMap = newValue;
    }

    /**
     * Returns null when the activity, arguments or context are missing. The layout is inflated
     * only once and fragmentView is kept, so the listener setup inside that block runs once, while
     * the argument-driven state below is read on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final MainActivity mainActivity = (MainActivity) getActivity();

        if (mainActivity==null) return null;

        // The drawer indicator is turned back on in onDestroyView; the resize mode makes the
        // keyboard listener fire when the keyboard appears.
        mainActivity.drawerToggle.setDrawerIndicatorEnabled(false);
        mainActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        cities = MainActivity.loadCities(mainActivity.sPref);
        Bundle args = getArguments();
        if (args == null) return null;
        city_id = args.getInt("city_id");
        Context context = getContext();
        if (context == null) return null;

        String cityPrefix="";
        // Finds the city for city_id to copy its arbitrary-address flag and build a prefix. For
        // example, a default_city of "Town" gives the prefix "Town, " for the empty field.
        if (cities != null) {
            for (City city : cities) {
                if (city.id == city_id) {
                    allow_arbitrary_addresses = city.allow_arbitrary_addresses;
                    if (!city.default_city.trim().equals("")) {
                        cityPrefix = city.default_city + ", ";
                    }
                    break;
                }
            }
        }

        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.fragment_get_address, container, false);

            autocompleteAdapter = new AddressAutocompleteAdapter(context, R.layout.autocomplete_row, autocompleteResults);
            addressATV = fragmentView.findViewById(R.id.addressATV);
            ImageView clearButton = fragmentView.findViewById(R.id.clearButton);
            if (addressATV != null) {
                isAddressEmpty = true;
                final String previousValue = args.getString("address");

                // A non-empty previous address is shown and validated at once, which can move the
                // map and toggle the entrance dialog. Otherwise the field gets the city prefix and
                // suggestions for it are requested. The TextWatcher is attached only afterwards,
                // so these setText calls do not trigger it, and the request has to be made
                // explicitly.
                if (previousValue != null) {
                    if (!previousValue.equals("")) {
                        //вставляем откуда пришли
                        isAddressEmpty = false;
                        addressATV.setText(previousValue);
                        addressATV.dismissDropDown();
                        checkEnteredAddress(previousValue);
                    } else {
                        addressATV.setText(cityPrefix);
                        requestAutocomplete(cityPrefix);
                    }
                } else {
                    addressATV.setText(cityPrefix);
                    requestAutocomplete(cityPrefix);
                }

                addressATV.setLoadingIndicator(fragmentView.findViewById(R.id.progressLoading));
                addressATV.setAdapter(autocompleteAdapter);
                addressATV.setOnItemClickListener(autocompleteItemClickListener);
                addressATV.addTextChangedListener(autocompleteTextWatcher);
                addressATV.setFocusable(true);
                // Threshold 0 lets the dropdown open even for empty text.
                addressATV.setThreshold(0);
                addressATV.setFocusableInTouchMode(true);
                addressATV.setSelection(addressATV.getText().length());
                // The cursor move is posted so that it runs after the focus change has been
                // handled and lands at the end of the text.
                addressATV.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    addressATV.setSelection(addressATV.getText().length());
                                }
                            });
                        }
                    }
                });
                addressATV.requestFocus();
            }

            if (clearButton != null) {
                // Clearing the text fires the TextWatcher with an empty string, which requests
                // suggestions for an empty query; the keyboard is then shown for new input.
                clearButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (addressATV != null) {
                            addressATV.setText("");
                            addressATV.requestFocus();
                            addressATV.setSelection(0);
                            InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.showSoftInput(addressATV, 0);
                            }
                        }
                    }
                });
            }
            // The confirm button belongs to the activity, but its clicks come here; onClick
            // dispatches on the view id.
            mainActivity.chooseAddressButton.setOnClickListener(this);
            progressCircle = fragmentView.findViewById(R.id.fabLocationProgress);
            fabMyLocation = fragmentView.findViewById(R.id.fabMyLocation);
            if (fabMyLocation != null) {
                fabMyLocation.setOnClickListener(this);
            }
            if ((bZoomIn = fragmentView.findViewById(R.id.bZoomIn)) != null) {
                bZoomIn.setOnClickListener(this);
            }
            if ((bZoomOut = fragmentView.findViewById(R.id.bZoomOut)) != null) {
                bZoomOut.setOnClickListener(this);
            }

            cardView = fragmentView.findViewById(R.id.cvGetAddress);
            // Posted so the card is measured before the animation starts. The card grows and
            // slides from the panel rectangle to its full size. For example, a panel 300 px wide
            // and a card 900 px wide start at one third of the card's width. The buttons fade in
            // over the same 500 ms.
            cardView.post(new Runnable() {
                @Override
                public void run() {
                    AnimationSet set = new AnimationSet(true);
                    set.setInterpolator(new DecelerateInterpolator());
                    TranslateAnimation translateAnimation = new TranslateAnimation(panelPosLeft, 0, panelPosTop, 0);
                    ScaleAnimation scaleAnimation = new ScaleAnimation(1f * panelWidth / cardView.getMeasuredWidth(), 1,
                            1f*panelHeight / cardView.getMeasuredHeight(), 1);
                    set.addAnimation(translateAnimation);
                    set.addAnimation(scaleAnimation);
                    set.setDuration(500);
                    cardView.startAnimation(set);

                    AlphaAnimation alphaAnimation2 = new AlphaAnimation(0, 1);
                    alphaAnimation2.setDuration(500);
                    mainActivity.chooseAddressButton.startAnimation(alphaAnimation2);
                    ((View)fabMyLocation.getParent()).startAnimation(alphaAnimation2);
                    ((View)bZoomIn.getParent()).startAnimation(alphaAnimation2);
                    ((View)bZoomOut.getParent()).startAnimation(alphaAnimation2);

                }
            });

        }

        // When both coordinates are zero, the map starts at the last known point, and it follows
        // the user's location only if the field is still empty.
        lon = args.getFloat("lon");
        lat = args.getFloat("lat");
        if ((lat == 0) && (lon == 0)) {
            if (addressATV.getText().toString().equals("")) {
                mustFollowMyCoordinates=true;
            }
            lon = args.getFloat("last_lon");
            lat = args.getFloat("last_lat");
        }

        // With empty text, map moves may geocode right away instead of being treated as typing.
        if (addressATV.getText().toString().equals("")) isTextEditingNow = false;

        //анимация от такой конкретно кнопки
        panelPosLeft = args.getInt("eLeft", -1);
        panelPosTop = args.getInt("eTop", -1);
        panelWidth = args.getInt("eWidth", -1);
        panelHeight = args.getInt("eHeight", -1);
        pos = args.getInt("position");

        // Обработчики диалогового окна подъезда
        entranceCard = fragmentView.findViewById(R.id.cvEntrance);
        if (entranceCard != null) {
            entranceCard.setVisibility(View.GONE);

            // The list is the resource values plus a trailing custom option; the code below keeps
            // that option last and inserts new entries just before it.
            final ArrayList<String> entrances = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.entrance_values)));
            entrances.add(getString(R.string.ent_conf_option_yours));
            spEntrances = fragmentView.findViewById(R.id.spEntrance);
            final ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.spinner_item_entrance, entrances);
            spEntrances.setAdapter(adapter);

            // A previous entrance that is in the list is selected. One that is missing is inserted
            // before the custom option and selected at count - 2. For example, [1, 2, 3, custom]
            // becomes [1, 2, 3, 5A, custom], and index 3 selects "5A".
            String previousEntrance = args.getString("entrance", "");
            if (!previousEntrance.equals("")) {
                // Выбираем в спичке указанный подъезд
                boolean entrance_found = false;
                for (int i = 0; i < entrances.size(); ++i) {
                    String e = entrances.get(i);
                    if (e.equals(previousEntrance)) {
                        spEntrances.setSelection(i, true);
                        entrance_found = true;
                        break;
                    }
                }
                // Не нашли - добавлям к концу списка
                if (!entrance_found) {
                    adapter.insert(previousEntrance, adapter.getCount() - 1);
                    adapter.notifyDataSetChanged();
                    // Предпоследняя позиция - от последней настраиваемой
                    // Остается корректной после прибавления
                    spEntrances.setSelection(adapter.getCount() - 2, true);
                }
                // Если адрес не передан - открываем окно подъезда
                if (allow_arbitrary_addresses==0) {
                    String enteredAddress = args.getString("address");
                    if (enteredAddress == null || enteredAddress.equals(""))
                        toggleEntranceDialog(true);
                }
            }
            // Cities that allow arbitrary addresses always open the entrance dialog, after a 500
            // ms delay.
            if (allow_arbitrary_addresses == 1) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toggleEntranceDialog(true);
                    }
                }, 500);
            }
            final TextView customText = fragmentView.findViewById(R.id.tvEntrance);
            final Button bCustomEntranceSave = fragmentView.findViewById(R.id.bSaveCustomEntrance);
            if (bCustomEntranceSave!=null) {
                // Saving custom text selects an equal entry if one exists. Otherwise it inserts
                // the text before the custom option, selects it and hides the input. Empty input
                // is ignored.
                bCustomEntranceSave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (customText != null) {
                            String input = customText.getText().toString();
                            if (!input.equals("")) {
                                //Ищем такое же в списке и выбираем его
                                boolean found = false;
                                for (int i = 0; i < adapter.getCount(); i++) {
                                    String cur = adapter.getItem(i);
                                    if (cur != null) {
                                        if (cur.equals(input)) {
                                            spEntrances.setSelection(i, true);
                                            found = true;
                                            break;
                                        }
                                    }
                                }
                                // Если такой не нашли, то добавляем
                                if (!found) {
                                    adapter.insert(input, adapter.getCount() - 1);
                                    adapter.notifyDataSetChanged();
                                    spEntrances.setSelection(adapter.getCount() - 2, true);
                                    bCustomEntranceSave.setVisibility(View.GONE);
                                    customText.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                });
            }
            if ((customText!=null) && (bCustomEntranceSave != null)) {
                // Choosing the last item, the custom option, shows the text field and save button;
                // any other item hides them.
                spEntrances.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Для настраиваемого - показываем поле для его ввода
                        if (position == parent.getCount() - 1) {
                            bCustomEntranceSave.setVisibility(View.VISIBLE);
                            customText.setVisibility(View.VISIBLE);
                            customText.requestFocus();
                        } else {
                            bCustomEntranceSave.setVisibility(View.GONE);
                            customText.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
                bCustomEntranceSave.setVisibility(View.GONE);
                customText.setVisibility(View.GONE);
            }

        }
        // On a repeat onCreateView the map already exists and canShowMap is true, so this call
        // changes nothing.
        checkMapPermissions();
        // Only the first page tracks nearby cars. It sends the first account's phone and key, or
        // nulls when there is no account, together with the device id and city. The position
        // callback reads center, which updateMap sets before start_update is called in onResume
        // and moveDelay.
        if (pos == 0) {
            String phone=null, password=null;
            if (mainActivity.accounts.size()>0) {
                phone = mainActivity.accounts.get(0).phone;
                password = mainActivity.accounts.get(0).key;
            }
            nearestDrivers = new NearestDrivers(getActivity(), NEARBY_CAR_UPDATE_PERIOD, osm,
                    phone, password, MainActivity.getDevID(mainActivity), Long.toString(city_id),
                    new NearestDrivers.NearestDriversCallbacks() {
                @Override
                public PointD getPosition() {
                    return new PointD(center.getLatitude(), center.getLongitude());
                }

                @Override
                public void driversUpdated() {
                    // Every poll result is animated by animateMarkers; a paused poll stops the
                    // running frames.
                    animateMarkers(nearestDrivers.drivers);
                }

                @Override
                public void pauseAnimation() {
                    stopMarkersAnimation();
                }
            });
        }



        return fragmentView;
    }

    /**
     * Fades the entrance card in or out over 500 ms. When showing, it is made visible first so the
     * fade-in can be seen; when hiding, it stays visible until the fade ends and is then set to
     * GONE.
     */
    private void toggleEntranceDialog(final boolean show) {
        AlphaAnimation alphaAnimation;
        if (show) {
            alphaAnimation = new AlphaAnimation(0, 1);
            entranceCard.setVisibility(View.VISIBLE);
        }
        else
            alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(500);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                entranceCard.setVisibility(show ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        entranceCard.startAnimation(alphaAnimation);

    }

    /**
     * Cancels the previous suggestion request and POSTs the query, city and language, plus the
     * login, device id and key of the first account when one exists. The response is plain text
     * with one suggestion per line.
     */
    private void requestAutocomplete(CharSequence s) {
        if (requestAutoComplete != null) requestAutoComplete.cancelRequest();

        addressATV.showLoadingIndicator();

        List<HttpRequest.KeyValuePair> arguments = new ArrayList<>(3);
        arguments.add(new HttpRequest.KeyValuePair("q", s.toString()));
        arguments.add(new HttpRequest.KeyValuePair("city_id", ((Long) city_id).toString()));
        Context context = getContext();
        if (context == null) return;
        arguments.add(new HttpRequest.KeyValuePair("lang",
                context.getString(R.string.lang)));
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) return;
        if (mainActivity.accounts.size()>0) {
            arguments.add(new HttpRequest.KeyValuePair("login", mainActivity.accounts.get(0).phone));
            arguments.add(new HttpRequest.KeyValuePair("dev_id", MainActivity.getDevID(mainActivity)));
            arguments.add(new HttpRequest.KeyValuePair("key", mainActivity.accounts.get(0).key));
        }

        (requestAutoComplete = new HttpRequest("https://" + MainActivity.host + "/ajax/get_adres.php",
                "POST", arguments, HttpRequest.RequestType.string, new HttpRequest.Callbacks() {
                    @Override
                    public void onCheck(boolean result) {
                    }

                    @Override
                    public void onJSONResult(JSONObject result) {
                    }

                    @Override
                    public void onStringResult(String result) {

                        addressATV.hideLoadingIndicator();
                        String[] strings;
                        if (result != null) strings = result.split("\n");
                        else strings = null;

                        if (strings != null) {
                            // A single line equal to the current text means the address is already
                            // complete, so the dropdown is left alone.
                            if (strings.length==1 && strings[0].equals(addressATV.getText().toString())) {
                                //нет предложений, текущий адрес и так хороший
                            } else {
                                ArrayList<AddressResult> addressResults = new ArrayList<>();
                                if ((strings != null) && (strings.length > 0)) {
                                    for (String e : strings) {
                                        AddressResult addressResult = new AddressResult();
                                        // Each line is split on "|" into display and insert text.
                                        // For example, "Main st 1|Main st 1, Town" shows "Main st
                                        // 1" and has the insert text "Main st 1, Town"; a line
                                        // without "|" uses the same text for both, and a line with
                                        // a blank first field is skipped.
                                        String[] variables = e.split("\\|");
                                        if (!variables[0].trim().equals("")) {
                                            addressResult.showStr = variables[0];
                                            if (variables.length > 1)
                                                addressResult.setStr = variables[1];
                                            else
                                                addressResult.setStr = variables[0];
                                            addressResults.add(addressResult);
                                        }
                                    }
                                    autocompleteAdapter.setNewItems(addressResults);
                                    addressATV.showDropDown();
                                }
                            }
                        }
                        // Cleared once the response is handled, so later code does not cancel a
                        // finished request.
                        requestAutoComplete = null;
                    }

                    @Override
                    public void onError(final String result) {
                        addressATV.hideLoadingIndicator();
                        requestAutoComplete = null;
                    }
                })).start();
    }

    /**
     * Validates typed or chosen text on the server and reacts to the result code. It first cancels
     * any pending reverse geocoding, so a map-derived address cannot overwrite the text being
     * checked, and also any earlier check.
     */
    private void checkEnteredAddress(String s) {

        addressATV.showLoadingIndicator();
        if (requestGetAddress!=null) {
            requestGetAddress.cancelRequest();
            requestGetAddress=null;
        }
        if (requestCheckAddress!=null) {
            requestCheckAddress.cancelRequest();
        }
        List<HttpRequest.KeyValuePair> arguments = new ArrayList<>(3);
        arguments.add(new HttpRequest.KeyValuePair("q", s));
        arguments.add(new HttpRequest.KeyValuePair("city_id", ((Long) city_id).toString()));
        arguments.add(new HttpRequest.KeyValuePair("lang", getString(R.string.lang)));

        (requestCheckAddress = new HttpRequest("https://" + MainActivity.host + "/ajax/check_adres.php",
                "POST", arguments, HttpRequest.RequestType.json, new HttpRequest.Callbacks() {
                    @Override
                    public void onCheck(boolean result) {
                    }

                    @Override
                    public void onJSONResult(JSONObject result) {
                        addressATV.hideLoadingIndicator();
                        if (result != null) {
                            try {
                                float lon, lat;
                                // The parsed code is stored on the text view in its result field.
                                addressATV.result = Integer.parseInt(result.getString("result"));
                                // For error or inaccurate, ", " is appended and the cursor moved
                                // to the end so the user can add the missing city or house.
                                if (addressATV.result == Address.CheckAddressResultCode.error.getRawValue() || addressATV.result == Address.CheckAddressResultCode.inaccurate.getRawValue()) {
                                    //нет города или дома
                                    addressATV.append(", ");
                                    addressATV.setSelection(addressATV.getText().length());
                                } else {
                                    // For ok, the map animates to the returned coordinates and
                                    // stops following the user's location.
                                    if (addressATV.result == Address.CheckAddressResultCode.ok.getRawValue()) {
                                        //есть дом
                                        addressATV.dismissDropDown();
                                        lon = Float.parseFloat(result.getString("lon"));
                                        lat = Float.parseFloat(result.getString("lat"));
                                        GeoPoint geoPoint = new GeoPoint(lat, lon);
                                        mustFollowMyCoordinates = false;
                                        mc.animateTo(geoPoint);
                                    }
                                }
                                // Without arbitrary addresses, the entrance dialog is shown only
                                // on the first page and only for codes from ok to places
                                // inclusive; any other code hides it.
                                if (allow_arbitrary_addresses == 0)
                                    toggleEntranceDialog((pos == 0) && ((addressATV.result >= Address.CheckAddressResultCode.ok.getRawValue()) && (addressATV.result <= Address.CheckAddressResultCode.places.getRawValue())));
                            } catch (NumberFormatException | JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onStringResult(String result) {
                    }

                    @Override
                    public void onError(final String result) {
                        addressATV.hideLoadingIndicator();
                    }
                })).start();
    }

    /**
     * Adds a map listener on each resume; scrolls more than 400 ms after the last programmatic
     * move run updateMap, and zooms are ignored. It then registers for location updates, while a
     * search is running or on the first page, and feeds in the current fix right away. Half a
     * second later, if still resumed, it refreshes the map and restarts the driver poll.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (osm!=null) {
            osm.addMapListener(new MapListener() {
                @Override
                public boolean onScroll(ScrollEvent event) {
                    if (System.currentTimeMillis() - disableMapUpdateCallbackTime > 400) {
                        updateMap();
                    }
                    return false;
                }

                @Override
                public boolean onZoom(ZoomEvent event) {
                    return false;
                }
            });
        }

        // Unknown start coordinates mean the map should follow the user's position as soon as one
        // arrives.
        if ((lat==0) && (lon==0))
            mustFollowMyCoordinates=true;

        if (searchingLocation) {
            progressCircle.show();
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null) {
                mainActivity.addLocationCallback(fragmentName, this);
                if (mainActivity.currentCoords!=null) {
                    onCoordinatesChanged(mainActivity.currentCoords);
                    //улучшаем позицию
                }
            }
        } else {
            if (pos==0) {
                MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity != null) {
                    if (mainActivity.currentCoords != null) {
                        onCoordinatesChanged(mainActivity.currentCoords);
                    }
                    mainActivity.addLocationCallback(fragmentName, this);
                }
            }
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isResumed()) return; // paused before it came
                updateMap();
                if (nearestDrivers != null) {
                    //запускаем обновление машинок
                    nearestDrivers.start_update();
                }
            }
        }, 500);
    }

    /**
     * Needs osm to be non-null. It records the center and move time, and restarts the geocoding
     * debounce unless a suggestion is being applied or the user is typing. It then rebuilds every
     * overlay from scratch: car markers first, then the center marker whose icon depends on pos,
     * with positions 0 to 5 each getting their own icon and any other position a shared one.
     */
    private void updateMap() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) return;
        center = (GeoPoint) osm.getMapCenter();
        last_move = System.currentTimeMillis();
        handler.removeCallbacks(moveDelay);
        if ((!addressATV.isPerformingCompletion()) && (!isTextEditingNow)) {
            handler.postDelayed(moveDelay, 200);
        }

        // Clearing drops all overlays, so the car markers must be added back on every call.
        osm.getOverlays().clear();

        if (nearestDrivers != null) {
            for (Long key : nearestDrivers.drivers.keySet()) {
                if (nearestDrivers.drivers.get(key).marker != null)
                    osm.getOverlays().add(nearestDrivers.drivers.get(key).marker);
            }
        }

        OverlayItem overlayItem = new OverlayItem("Here", "Current Position", center);
        Drawable marker;
        switch (pos) {
            case 0: marker = VectorDrawableCompat.create(mainActivity.getResources(), R.drawable.ic_target_1, mainActivity.getTheme());
                break;
            case 1: marker = VectorDrawableCompat.create(mainActivity.getResources(), R.drawable.ic_target_2, mainActivity.getTheme());
                break;
            case 2: marker = VectorDrawableCompat.create(mainActivity.getResources(), R.drawable.ic_target_3, mainActivity.getTheme());
                break;
            case 3: marker = VectorDrawableCompat.create(mainActivity.getResources(), R.drawable.ic_target_4, mainActivity.getTheme());
                break;
            case 4: marker = VectorDrawableCompat.create(mainActivity.getResources(), R.drawable.ic_target_5, mainActivity.getTheme());
                break;
            case 5: marker = VectorDrawableCompat.create(mainActivity.getResources(), R.drawable.ic_target_6, mainActivity.getTheme());
                break;
            default:
                marker = VectorDrawableCompat.create(mainActivity.getResources(), R.drawable.ic_target_p, mainActivity.getTheme());
                break;
        }
        overlayItem.setMarker(marker);
        overlayItem.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
        ArrayList<OverlayItem> overlayItemArrayList = new ArrayList<>();
        overlayItemArrayList.add(overlayItem);
        Context context = getContext();
        if (context == null) return;
        ItemizedIconOverlay<OverlayItem> currentLocationOverlay = new ItemizedIconOverlay<>(
                overlayItemArrayList, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
            @Override
            public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
                return true;
            }

            @Override
            public boolean onItemLongPress(final int index, final OverlayItem item) {
                return true;
            }
        }, context);
        osm.getOverlays().add(currentLocationOverlay);
        // Follows the user only when their fix differs from the center by 0.00001 degrees or more
        // in either axis. The move is stamped so its scroll events are ignored, zoom goes to 17,
        // and center is set at once so later code sees the target.
        if (mustFollowMyCoordinates && mc!=null) {
            if (userLocation != null) {
                if (!((Math.abs(userLocation.getLatitude() - center.getLatitude()) < 0.00001) &&
                        (Math.abs(userLocation.getLongitude()-center.getLongitude()) < 0.00001))) {
                    disableMapUpdateCallbackTime = System.currentTimeMillis();
                    mc.animateTo(userLocation);
                    mc.zoomTo(17);
                    center = userLocation;
                }
            }
        }
        osm.invalidate();

    }

    /**
     * Undoes what onResume set up: the debounce, the driver poll, the marker frames and the
     * location callback. It also disconnects googleApiClient when one is set.
     */
    @Override
    public void onPause() {
        handler.removeCallbacks(moveDelay); // updateMap posts it again on resume
        if (nearestDrivers != null) nearestDrivers.stop_update();
        stopMarkersAnimation();
        MainActivity mainActivity = (MainActivity) getActivity();
        super.onPause();
        if (mainActivity != null)
            mainActivity.removeLocationCallback(fragmentName);
        if (googleApiClient != null) {
            googleApiClient.disconnect();
            googleApiClient = null;
        }
    }

    /**
     * Reverse-geocodes center through MainActivity. Pending check and suggestion requests are
     * cancelled first so their results cannot overwrite the geocoded text.
     */
    private void getObjectAddress() {
        final MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) return;
        if (requestCheckAddress != null) {
            requestCheckAddress.cancelRequest();
            requestCheckAddress = null;
        }
        if (requestAutoComplete != null) {
            requestAutoComplete.cancelRequest();
            requestAutoComplete = null;
        }
        addressATV.showLoadingIndicator();
        requestGetAddress = mainActivity.getObjectAddress(center.getLongitude(),
                center.getLatitude(), city_id, new MainActivity.GetObjectAddressCallback() {
            @Override
            public void onResult(String result) {
                requestGetAddress = null;
                // The result can arrive after the fragment is detached, and then the views must
                // not be touched.
                if (!isAdded()) return;
                addressATV.hideLoadingIndicator();
                // A null result means a network failure and shows a toast; an empty string leaves
                // the text unchanged.
                if (result != null) {
                    if (!result.equals("")) {
                        canWatchForTextChanges=false;
                        addressATV.setText(result);
                        addressATV.setSelection(result.length());
                        addressATV.dismissDropDown();
                        canWatchForTextChanges = true; //все хорошо, адрес получен
                    }
                } else {
                    try {
                        // Any exception from showing the toast is swallowed.
                        if (getActivity()!=null) Toast.makeText(getActivity(), getActivity().getString(R.string.c_fga_network_error), Toast.LENGTH_SHORT).show();
                    } catch (Exception ignored) {
                    }
                }
            }
        });
    }

    /**
     * Dispatches on the clicked view's id.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Sends the city, typed text, page position, map center ((0, 0) when there is no map) and
        // selected entrance to MainActivity.checkAddress, with this fragment as the last argument.
        if (id == R.id.bOKAddress) {
            final MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity == null) return;
            float lon=0,lat=0;
            if (osm!=null) {
                GeoPoint mapCenter = (GeoPoint) (osm.getMapCenter());
                lon = (float) mapCenter.getLongitude();
                lat = (float) mapCenter.getLatitude();
            }
            String address = addressATV.getText().toString();
            //проверяем корректность адреса
            mainActivity.checkAddress(city_id, address, pos, this, lon, lat, (String) spEntrances.getSelectedItem());

        } else if (id == R.id.fabMyLocation) {
            if (requestAutoComplete != null) {
                requestAutoComplete.cancelRequest();
                requestAutoComplete = null;
            }
            if (requestGetAddress != null) {
                requestGetAddress.cancelRequest();
                requestGetAddress = null;
            }
            if (searchingLocation) return;
            searchingLocation = true;
            mustFollowMyCoordinates=true;
            MainActivity.canAskForLocationPermissions=true;
            isTextEditingNow=false;
            progressCircle.show();
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null) {
                if (mainActivity.currentCoords!=null) {
                    onCoordinatesChanged(mainActivity.currentCoords);
                }
                mainActivity.canAskForGPSEnable = true;
                mainActivity.addLocationCallback(fragmentName, this);
                mainActivity.requestLocationPermissionsIfNeeded();
            }

        } else if (id == R.id.bZoomIn) {
            // Manual zoom stops following. Each zoom button is disabled at its limit, and the
            // other one is enabled again.
            mustFollowMyCoordinates = false;
            osm.getController().zoomIn();
            if (osm.getZoomLevelDouble() == osm.getMaxZoomLevel()) bZoomIn.setEnabled(false);
            bZoomOut.setEnabled(true);
        } else if (id == R.id.bZoomOut) {
            mustFollowMyCoordinates = false;
            osm.getController().zoomOut();
            if (osm.getZoomLevelDouble() == osm.getMinZoomLevel()) bZoomOut.setEnabled(false);
            bZoomIn.setEnabled(true);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Stores the fix and refreshes the map, which re-centers on it when following is on; the first
     * fix after a my-location tap ends the search and finishes the progress animation.
     */
    @Override
    public void onCoordinatesChanged(Location location) {
        userLocation = new GeoPoint(location);
        updateMap();
        if (searchingLocation) {
            searchingLocation=false;
            progressCircle.beginFinalAnimation();
        }
    }

    // останавливаем анимацию машинок
    void stopMarkersAnimation() {
        if (markersRunnable != null) carMarkersHandler.removeCallbacks(markersRunnable);
    }

    // анимированно перемещаем текущие машинки
    public void animateMarkers(final HashMap<Long, CarMarkerInfo> markers) {
        final long start = SystemClock.uptimeMillis();
        final Interpolator interpolator = new LinearInterpolator();

        for (Long key : markers.keySet()) {
            CarMarkerInfo markerInfo = markers.get(key);
            if ((markerInfo != null) && (markerInfo.marker != null) &&
                    !((markerInfo.end_lat == 0) && (markerInfo.end_lon == 0))
                    ) {
                markerInfo.start_lat = markerInfo.marker.getPosition().getLatitude();
                markerInfo.start_lon = markerInfo.marker.getPosition().getLongitude();

                if ((Math.abs(markerInfo.end_lat - markerInfo.start_lat) < 0.0001) &&
                        (Math.abs(markerInfo.end_lon - markerInfo.start_lon) < 0.0001)) {
                    markerInfo.end_lat = 0;
                    markerInfo.end_lon = 0;
                    continue;
                }
                markerInfo.startBearing = CarMarkerInfo.switchRotationType(markerInfo.marker.getRotation());
                markerInfo.toBearing = CarMarkerInfo.calc_bearing(
                        markerInfo.start_lat, markerInfo.start_lon, markerInfo.end_lat, markerInfo.end_lon);
                // The turn takes the shorter way round. For example, start 350 and target 10
                // differ by 340, so the target becomes 370 and the marker turns 20 degrees; start
                // 10 and target 350 give a target of -10.
                if (Math.abs(markerInfo.toBearing - markerInfo.startBearing) > 180) {
                    if (markerInfo.toBearing > 180) {
                        markerInfo.toBearing -= 360;
                    } else {
                        markerInfo.toBearing += 360;
                    }
                }
            }
        }

        // A frame every 20 ms moves each marker linearly over 6000 ms. Rotation finishes in the
        // first fifth of that time because tRotate = 5t; for example t = 0.1 gives the halfway
        // bearing. Adding 360 before % 360 keeps negative bearings in the 0 to 360 range.
        markersRunnable = new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                float t = interpolator.getInterpolation((float) elapsed / 6000f);

                for (Long key : markers.keySet()) {
                    CarMarkerInfo markerInfo = markers.get(key);
                    if ((markerInfo != null) && (!((markerInfo.end_lat == 0) && (markerInfo.end_lon == 0)))) {
                        double lng = t * markerInfo.end_lon + (1 - t) * markerInfo.start_lon;
                        double lat = t * markerInfo.end_lat + (1 - t) * markerInfo.start_lat;
                        markerInfo.marker.setPosition(new GeoPoint(lat, lng));
                        if (t<=0.2) {
                            //быстрее всего выставляем поворот
                            float tRotate = t * 5;
                            float bearing = (markerInfo.toBearing * tRotate + markerInfo.startBearing * (1 - tRotate) + 360) % 360;
                            markerInfo.marker.setRotation(CarMarkerInfo.switchRotationType(bearing));
                        }
                    }
                }

                osm.postInvalidate();

                // Frames stop once t reaches 1; until then each frame schedules the next.
                if (t < 1.0) {
                    // повторяем, пока анимация не закончилась
                    carMarkersHandler.postDelayed(this, 20);
                }
            }
        };
        carMarkersHandler.post(markersRunnable);

    }

}
