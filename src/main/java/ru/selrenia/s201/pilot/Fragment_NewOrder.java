/*
 * Builds and submits a new taxi order: one pickup field, up to five destination rows, a city
 * spinner, a trip time, ride options and a payment type. Address checks come back through
 * onAddressCheckResult, which calls recalc; recalc posts every checked point to the distance
 * endpoint, stores the server's fixed, preliminary and minimum prices with a checksum, and
 * recalcSumm turns them into the shown price by adding options, a payment option and a booking
 * surcharge. The form is written to the activity's SharedPreferences by saveNewOrder on pause and
 * read back by loadNewOrder on resume, guarded by an order_version number. Tapping send validates
 * the form, shows a confirmation summary and posts the order.
 */
package ru.selrenia.s201.pilot;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_NewOrder extends Fragment implements View.OnClickListener {
// ------------------------------------------- Описание локальных переменных --------------------------------------------
    private final static String fragmentName = "newOrder";
    /**
     * Root view, cached across onCreateView calls so destination rows and listeners attached to it
     * survive a view recreation; the click handlers also cast it to ScrollView, so the layout root
     * must be a ScrollView.
     */
    private View v;
    private LinearLayout llAddRace, llButtonsContainer;
    private TextView distStr, priceStr, disclaimerTV;
    private ProgressBar pb;
    private ImageButton addRaceBtn;
    private VectorDrawableCompat optsCheck, optsUnCheck;
    /**
     * Kept parallel to toRacesATV: index i in labelsTV, labelsLayouts and toRacesATV belongs to
     * the same destination row, so every add or remove must touch all three lists at the same
     * index.
     */
    private ArrayList<TextView> labelsTV, labelsLayouts;
    private Button optionsBtn, paymentBtn;
    /**
     * Pickup field; address-check and reverse-geocode callbacks address it as position 0, while
     * destination n is position n.
     */
    private AddressTextView fromATV;
    private TableLayout address_tbl;
    /**
     * Destination fields in display order; the field at list index i carries position i+1 (see
     * setPos), and that position is what Fragment_GetAddress and onAddressCheckResult use.
     */
    private ArrayList<AddressTextView> toRacesATV;
    private AlertDialog newOrderConfirmDialog;       // Диалог подтверждения заказа
    private Fragment_GetAddress fragment_get_address;     // Все что необходимо для компонента выбора адреса
    /**
     * Distance request in flight, or null; a new recalc cancels the old one first so an older
     * response cannot overwrite newer prices, and onPause cancels it too.
     */
    private HttpRequest requestDistance;
    /**
     * Booking-surcharge request in flight, or null; onResume only starts one when this is null,
     * and getDeferredIncrease cancels the previous one before starting.
     */
    private HttpRequest requestDeferredIncrease;
    /**
     * During recalc this counts destinations with result ok, then it is collapsed to a flag: 1
     * when every destination is exact, else 0, which is what recalcSumm tests.
     */
    private int exact_addresses;    // количество точных адресов (с домом)
    private CardView priceCard, dateTimeButtonContainer, optionsButtonContainer, paymentButtonContainer;
    private MainActivity mainAct;
    /**
     * The three prices and the total stay as strings exactly as the server sent them; "0" means
     * absent, and every use parses them with Float.parseFloat.
     */
    private String fix_price; // фиксированная цена
    private String pre_price; // предварительная цена
    private String min_price; // минимальная цена
    private String total;     // итоговая цена
    private float idle_speed; // скорость простоя
    private float idle_start_after_seconds; // простой начинается после (сек)
    private float opts_fix, opts_percent; // фиксированная цена опций и процентная цена опций
    /**
     * Filled only while the confirmation dialog is built (surcharge plus option and payment-option
     * amounts); updateConfirmationPrice adds it to the base total.
     */
    private float total_options; // сумма опций и надбавки за бронирование
    /**
     * Written only by recalcSumm; when it is 0 the price is shown with a "from" prefix in both the
     * form and the confirmation dialog.
     */
    private int price_type;  // тип цены 0 - предварительная цена 1 - точная цена
    /**
     * Sent unchanged as "sc" with the order, and reset to "" every time the price fields are
     * reset.
     */
    private String checksumm; // контрольная сумма расчета от сервера
    /**
     * dtYear == 0 means the ride is for now; dtMonth is 1-based, which is why every Calendar call
     * passes dtMonth - 1.
     */
    private int dtYear, dtMonth, dtDay, dtHour, dtMinute; // Время поездки
    private CarOptionsList selectedOptions;
    /**
     * Replaced by loadNewOrder with the list loaded from preferences, and the same list is added
     * to citiesAdapter, so indexes in both match.
     */
    private ArrayList<City> cities = new CitiesList();
    private Spinner city_spinner;

    /**
     * Taken from the distance response; recalcSumm reads it to choose between the zonal and the
     * distance rules.
     */
    private int is_zonal; // если is_zonal == 1 то заказ зоновый
    /**
     * -1 until the first city is applied; city_changed compares against it to skip work when the
     * city did not change and to avoid clearing the form on the very first city.
     */
    private long last_city_id = -1; // предыдущий id города
    private long city_id;
    /**
     * Value of "order_version" read when the form was loaded; saveNewOrder refuses to write when
     * preferences hold a higher version, so a stale form cannot overwrite a newer saved order.
     */
    private long orderVersion = 0;
    /**
     * Used for prices and distances so the decimal separator is a comma, which the ",00" stripping
     * in recalcSumm depends on.
     */
    private Locale ruLocale = new Locale("ru", "RU");
    private ArrayAdapter<City> citiesAdapter;
    /**
     * Index of the selected city in citiesAdapter, -1 until a city is selected; city_changed and
     * loadNewOrder use it to index cities, relying on both holding the same order.
     */
    private int selectedCityPos = -1;

    /**
     * Booking surcharge for a trip at a set time; only added to prices while dtYear != 0.
     */
    private float deferred_increase;
    /**
     * Server id of the surcharge; an empty value with a booked time makes the send path refetch
     * the surcharge instead of sending.
     */
    private String deferredIncreaseId = "";

    /**
     * Rebuilt by loadPaymentType from preferences; type CARD is only set together with a cardInfo,
     * and OPTION only with an optionId that exists in the current city.
     */
    private PaymentTypeListAdapter.PaymentInfo paymentInfo = new PaymentTypeListAdapter.PaymentInfo();
    /**
     * Bonus amount chosen in the confirmation dialog, recorded by updateConfirmationPrice and sent
     * as "bonuses".
     */
    private float bonuses_to_use;

    /**
     * Read from preferences in loadNewOrder and sent with the order; saveNewOrder writes both keys
     * back as 0, so a value survives only until the next save.
     */
    private int externalService;
    private int externalId;

// ------------------------------------------- Описание методов --------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The host must be MainActivity; the cast result is used by almost every method, including
        // icon creation right below, which is why it is set before super.onCreate.
        mainAct = (MainActivity) getActivity();

        // Создаем векторные указатели иконок
        optsCheck = VectorDrawableCompat.create(getResources(), R.drawable.ic_check_box, mainAct.getTheme());
        // Both icons are created once and reused by changeOptionsBtnIcon whenever the selected
        // options change.
        optsUnCheck = VectorDrawableCompat.create(getResources(), R.drawable.ic_check_box_blank, mainAct.getTheme());

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // The key matches the one used in getPickupByLocation; removing an absent callback is
        // expected here.
        mainAct.removeLocationCallback(fragmentName); // the location may not have come while the form was up
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A second call returns the existing view without rebinding, so rows and listeners added
        // earlier are kept; the caller's container is not used in that case.
        if(v != null) return v;
        v = inflater.inflate(R.layout.fragment_new_order, container, false);
        disclaimerTV = v.findViewById(R.id.disclaimerTV);
        // fno_disclaimer_1 is the same text recalc and recalcSumm fall back to whenever no price
        // can be computed.
        if(disclaimerTV != null) mainAct.setTextViewHTML(disclaimerTV, getResources().getString(R.string.fno_disclaimer_1));
        distStr = v.findViewById(R.id.distStr);
        priceStr = v.findViewById(R.id.priceStr);
        if(priceStr != null) {
            TextViewCompat.setAutoSizeTextTypeWithDefaults(priceStr, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        }
        pb = v.findViewById(R.id.progressBar1);
        if(pb != null) pb.setVisibility(View.GONE);
        // Tapping the price asks for confirmation and then calls changeFragment(0) on the
        // activity.
        priceStr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder adb = new AlertDialog.Builder(mainAct, R.style.MyAlertDialogStyle);
                adb.setTitle(R.string.c_ma_check_tariff_dialog_title)
                        .setMessage(R.string.c_ma_check_tariff_dialog_message)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                mainAct.changeFragment(0);
                            }
                        })
                        .setNegativeButton(R.string.no, null);
                adb.show();
            }
        });

        priceCard = v.findViewById(R.id.priceCard);
        Button sendOrderBtn = v.findViewById(R.id.sendOrderBtn);
        if(sendOrderBtn != null) sendOrderBtn.setOnClickListener(this);

        // Кнопка адреса
        fromATV = v.findViewById(R.id.from);
        // A swipe on the pickup restores the row's alpha after 200 ms with a one-second fade-in,
        // then offers to clear the address; clearing calls recalc so the price reflects the empty
        // pickup.
        fromATV.setOnSwipedListener(new AddressTextView.TouchGesture() {
            public void fling () {
                final View pv = (View)fromATV.getParent();

                // Нужно выключить alpha, чтобы прервать работу анимации
                pv.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pv.setAlpha(1);

                        // Включаем анимацию с начала
                        Animation animation = new AlphaAnimation(0.0f, 1.0f);
                        animation.setDuration(1000);
                        pv.startAnimation(animation);
                    }
                }, 200);

                AlertDialog.Builder adb = new AlertDialog.Builder(mainAct, R.style.MyAlertDialogStyle);
                adb.setTitle(R.string.c_ma_clear_field_dialog_title)
                        .setMessage(R.string.c_ma_clear_field_dialog_to_message)
                        .setNegativeButton(R.string.close, null)
                        .setPositiveButton(R.string.c_ma_clear_btn, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                fromATV.clearAddress();
                                recalc();
                            }
                        });
                adb.show();
            }

            // A tap opens Fragment_GetAddress for position 0, passing the current address,
            // entrance, coordinates and a reference location.
            public void click(){
                final Bundle bundle = new Bundle(); // контейнер для передачи данных в Fragment_GetAddress
                bundle.putInt("city_id", (int)city_id);
                bundle.putString("address", fromATV.getAddress());
                bundle.putString("entrance", fromATV.getEntrance());
                bundle.putInt("position", 0); // 0 - откуда
                bundle.putFloat("lon", fromATV.getLon()); // установленная долгота точки (для формы выбора адреса)
                bundle.putFloat("lat", fromATV.getLat()); // установленная широта точки (для формы выбора адреса)

                // Передаем местоположение клиента
                float last_lat = 0;
                // Reference location: device coordinates when known; if they are missing or
                // exactly 0,0 the selected city's center is used, and if the city is not in the
                // list 0,0 is sent. Example: currentCoords null gives 0,0, so a city with center
                // 56.1,47.2 sends those values.
                float last_lon = 0;
                if(mainAct.currentCoords != null) {
                    last_lat = (float)mainAct.currentCoords.getLatitude();
                    last_lon = (float)mainAct.currentCoords.getLongitude();
                }
                if(last_lat==0 && last_lon==0){ // если мы не смогли определить координаты подставим координаты центра текущего города
                    City city = null; // подставляем в качестве текущего местоположения координаты центра выбранного города
                    for(int i=0; i<cities.size(); i++) if(cities.get(i).id == city_id) { city = cities.get(i); break; }
                    if(city != null){
                        last_lon = city.center_lon;
                        last_lat = city.center_lat;
                        bundle.putFloat("last_lat", last_lat);
                        bundle.putFloat("last_lon", last_lon);
                    }else{
                        bundle.putFloat("last_lat", 0);
                        bundle.putFloat("last_lon", 0);
                    }
                }else{
                    bundle.putFloat("last_lat", last_lat); // последняя известная широта
                    bundle.putFloat("last_lon", last_lon); // последняя известная долгота
                }

                // АНИМАЦИЯ
                Rect r = new Rect();
                // offsetDescendantRectToMyCoords turns the field's local drawing rect into the
                // scroll view's coordinates, so eLeft and eTop are relative to the form's root,
                // scrolled content included.
                final int width = fromATV.getMeasuredWidth();
                final int height = fromATV.getMeasuredHeight();
                fromATV.getDrawingRect(r);
                ScrollView v = (ScrollView)Fragment_NewOrder.this.v;
                if (v != null){
                    v.offsetDescendantRectToMyCoords(fromATV, r);
                }
                bundle.putInt("eLeft", r.left);
                bundle.putInt("eTop", r.top);
                bundle.putInt("eWidth", width);
                bundle.putInt("eHeight", height);

                fragment_get_address = new Fragment_GetAddress();
                fragment_get_address.setArguments(bundle);
                // The picker is added on top with a back-stack entry rather than replacing this
                // fragment, so back returns to this form with its cached view intact.
                mainAct.fm.beginTransaction().add(R.id.content_frame, fragment_get_address).addToBackStack("fragment_get_address").show(fragment_get_address).commit();

                // Меняем кнопку навигации
                mainAct.chooseAddressButton.setVisibility(View.VISIBLE);
                mainAct.titleT.setText(R.string.c_ma_fragment_title_get_address);
                mainAct.titleT.setVisibility(View.VISIBLE);
                mainAct.taxiInfoContainer.setVisibility(View.GONE);
            }
        });

        fromATV.setAnimatedView((View)fromATV.getParent());
        // Focus opens the same picker with only city, address and position, without coordinates or
        // the animation rectangle.
        fromATV.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    Bundle bundle = new Bundle(); // контейнер для передачи данных в Fragment_GetAddress
                    bundle.putInt("city_id", (int)city_id);
                    bundle.putString("address", fromATV.getAddress());
                    bundle.putInt("position", 0); // 0 - откуда
                    fragment_get_address = new Fragment_GetAddress();
                    fragment_get_address.setArguments(bundle);
                    mainAct.fm.beginTransaction().add(R.id.content_frame, fragment_get_address).addToBackStack("fragment_get_address").show(fragment_get_address).commit();
                }
            }
        });

        // Кнопка выбора времени поездки
        Button bSetTime = v.findViewById(R.id.bSetTime);
        if(bSetTime != null) {
            bSetTime.setOnClickListener(this);
            VectorDrawableCompat dtCompat = VectorDrawableCompat.create(getResources(), R.drawable.ic_alarm, mainAct.getTheme());
            bSetTime.setCompoundDrawablesWithIntrinsicBounds(null, dtCompat, null, null);
        }

        address_tbl = v.findViewById(R.id.racesTable);

        // Кнопка опций
        optionsBtn = v.findViewById(R.id.bOptions);
        if(optionsBtn != null) {
            optionsBtn.setOnClickListener(this);
            VectorDrawableCompat optCompat = VectorDrawableCompat.create(getResources(), R.drawable.ic_check_box_blank, mainAct.getTheme());
            optionsBtn.setCompoundDrawablesWithIntrinsicBounds(null, optCompat, null, null);
        }

        // Кнопка способа оплаты
        paymentBtn = v.findViewById(R.id.bPayment);
        if(paymentBtn != null) {
            paymentBtn.setOnClickListener(this);
            VectorDrawableCompat paymentCompat = VectorDrawableCompat.create(getResources(), R.drawable.ic_payment_cash, mainAct.getTheme());
            paymentBtn.setCompoundDrawablesWithIntrinsicBounds(null, paymentCompat, null, null);
        }

        // Получаем контейнеры, для возможности анимации появления диалогов
        dateTimeButtonContainer = v.findViewById(R.id.cvDateTimeButtonContainer);
        optionsButtonContainer = v.findViewById(R.id.cvOptionsButtonContainer);
        paymentButtonContainer = v.findViewById(R.id.cvPaymentButtonContainer);
        llButtonsContainer = v.findViewById(R.id.llOptionsButtons);

        // Создаем массивы для размещения дополнительных объектов
        labelsTV = new ArrayList<>();
        // The three row lists are created once per view, together with v, so cached views keep
        // their rows.
        labelsLayouts = new ArrayList<>();
        toRacesATV = new ArrayList<>();

        // Same reset state that recalc and clearNewOrderForm apply; "0" prices make recalcSumm
        // show the taximeter text.
        fix_price = "0";
        pre_price = "0";
        min_price = "0";
        total = "0";
        exact_addresses = 0;
        idle_speed = 0;
        idle_start_after_seconds = 0;
        price_type = 0;
        checksumm = "";

        addRaceBtn = v.findViewById(R.id.addRaceBtn);
        if(addRaceBtn != null) addRaceBtn.setOnClickListener(this);

        llAddRace = v.findViewById(R.id.llAddRace); // контейнер для кнопки addRaceBtn

        // Опции
        selectedOptions = new CarOptionsList();

        // Список городов
        Context context = getContext();
        if(context != null) {
            // The adapter starts empty and is filled by loadNewOrder; with no context it stays
            // null and the spinner gets a null adapter.
            citiesAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, new ArrayList<City>());
            citiesAdapter.setDropDownViewResource(R.layout.spinner_selected_item);
        }

        city_spinner = v.findViewById(R.id.city_spinner);
        if(city_spinner != null) {
            city_spinner.setAdapter(citiesAdapter);
            // A selection stores the city id in preferences before setCity, because setCity
            // rereads preferences when city_id is 0; repeated selections of the same city stop
            // early in city_changed.
            city_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
                    selectedCityPos = position;
                    City city = (City) city_spinner.getSelectedItem();
                    city_id = city.id;

                    SharedPreferences.Editor ed = mainAct.sPref.edit();
                    ed.putLong("city_id", city_id); // запоминаем выбранный город
                    ed.apply();

                    setCity();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Скрываем заголовок и показываем кнопку вызова такси
        mainAct.titleT.setVisibility(View.GONE);                 // Скрываем заголовок панели
        // Shown here because the pickers opened from this form hide it.
        mainAct.taxiInfoContainer.setVisibility(View.VISIBLE);   // Кнопка "Вызвать такси"

        // Registered here and removed in onPause. Below, loadNewOrder returns false when no
        // destination row exists, and then one empty row is added.
        mainAct.addAccountUpdateCallback(accountChangedCallback);

        // Если есть сохраненный заказ загружаем его из настроек
        if(!loadNewOrder()){
            // Добавляем первый пункт выбор места назначения
            addRace();
        }

        // Refetches the surcharge only for a booked time and only when no surcharge request is
        // already running.
        if(dtYear != 0 && requestDeferredIncrease == null) getDeferredIncrease(false);

        // Set here and cleared in onPause, so payment choices made elsewhere reach this form only
        // while it is resumed.
        mainAct.choosePaymentCallback = choosePaymentCallback;
        loadPaymentType(mainAct.sPref);
    }

    /**
     * Fetches the booking surcharge for the current city and trip time. Id and amount are cleared
     * before sending, so an error or a response without both keys leaves them empty, which the
     * send path detects; on success both are stored and recalcSumm updates the price. showProgress
     * swaps the price card for the progress bar until the request ends.
     */
    private void getDeferredIncrease(final boolean showProgress){
        // get_increase_defer.php
        List<HttpRequest.KeyValuePair> getParams = new ArrayList<>(7);
        // Month is sent as stored, 1-based.
        getParams.add(new HttpRequest.KeyValuePair("city_id", String.valueOf(city_id)));
        getParams.add(new HttpRequest.KeyValuePair("year", String.valueOf(dtYear)));
        getParams.add(new HttpRequest.KeyValuePair("month", String.valueOf(dtMonth)));
        getParams.add(new HttpRequest.KeyValuePair("day", String.valueOf(dtDay)));
        getParams.add(new HttpRequest.KeyValuePair("hour", String.valueOf(dtHour)));
        getParams.add(new HttpRequest.KeyValuePair("minute", String.valueOf(dtMinute)));
        getParams.add(new HttpRequest.KeyValuePair("lang", getString(R.string.lang)));

        deferredIncreaseId = "";
        deferred_increase = 0.0f;

        // Cancelling first means only the latest trip time can set the surcharge.
        if(requestDeferredIncrease != null) requestDeferredIncrease.cancelRequest();
        if(showProgress) {
            pb.setVisibility(View.VISIBLE);
            priceCard.setVisibility(View.GONE);
        }
        requestDeferredIncrease = new HttpRequest("https://" + MainActivity.host + "/ajax/get_increase_defer.php", "POST", getParams, HttpRequest.RequestType.json, new HttpRequest.Callbacks() {
            @Override
            public void onStringResult(String result) {

            }

            @Override
            public void onJSONResult(JSONObject result) {
                if(showProgress) {
                    pb.setVisibility(View.GONE);
                    priceCard.setVisibility(View.VISIBLE);
                }
                requestDeferredIncrease = null;
                // If either key is missing nothing is stored and the price is not recalculated; a
                // JSONException falls back to no surcharge before recalcSumm.
                if(result.has("id") && result.has("increase_defer")){
                    try {
                        deferredIncreaseId = result.getString("id");
                        deferred_increase = Float.parseFloat(result.getString("increase_defer"));
                    }catch(JSONException e){
                        deferredIncreaseId = "";
                        deferred_increase = 0.0f;
                    }
                    recalcSumm();
                }
            }

            @Override
            public void onError(String errorMsg) {
                if(showProgress) {
                    pb.setVisibility(View.GONE);
                    priceCard.setVisibility(View.VISIBLE);
                }
                requestDeferredIncrease = null;
            }

            @Override
            public void onCheck(boolean message) {

            }
        });
        requestDeferredIncrease.start();
    }

    void recalc(){ // пересчитывает расстояние и сумму
        // Called from dialogs and network callbacks that can fire after the fragment is removed;
        // getString and getResources need an attached context.
        if(!isAdded()) return;

        // Prices are cleared before anything else so a stale price from an earlier route is never
        // shown while a new one is pending or when the route is incomplete.
        fix_price = "0";
        pre_price = "0";
        min_price = "0";
        total = "0";
        exact_addresses = 0;
        idle_speed = 0;
        idle_start_after_seconds = 0;
        price_type = 0;
        checksumm = "";

        priceStr.setText(R.string.c_ma_taximeter);

        // The pickup must be checked with a result other than unknown or error before any distance
        // is requested.
        if((fromATV.getResultCode() == Address.CheckAddressResultCode.unknown) || (fromATV.getResultCode() == Address.CheckAddressResultCode.error)) {
            distStr.setVisibility(View.GONE);
            mainAct.setTextViewHTML(disclaimerTV, getResources().getString(R.string.fno_disclaimer_1));
            return;
        }

        // Если все адреса назначения проверены, производим расчет расстояния
        int addresses_status_ok_count = 0;
        // Each destination: error stops at once; ok, inaccurate and places count as usable, and
        // only ok also counts as exact. Example: results ok, inaccurate, unknown give 2 usable of
        // 3, so the check below stops with no price.
        for(int i=0; i<toRacesATV.size(); i++){
            if(toRacesATV.get(i).getResultCode() == Address.CheckAddressResultCode.error) {
                mainAct.setTextViewHTML(disclaimerTV, getResources().getString(R.string.fno_disclaimer_1));
                return;
            }
            if((toRacesATV.get(i).getResultCode() == Address.CheckAddressResultCode.ok) || (toRacesATV.get(i).getResultCode() == Address.CheckAddressResultCode.inaccurate)|| toRacesATV.get(i).getResultCode() == Address.CheckAddressResultCode.places){
                if(toRacesATV.get(i).getResultCode() == Address.CheckAddressResultCode.ok){
                    exact_addresses++;
                }
                addresses_status_ok_count++;
            }
        }

        if(addresses_status_ok_count < toRacesATV.size()){ // если не все проверенные адреса имеет статус ok или неточный
            mainAct.setTextViewHTML(disclaimerTV, getResources().getString(R.string.fno_disclaimer_1));
            distStr.setVisibility(View.GONE);
            return;
        }

        // Example: two destinations both ok give exact_addresses 2 == 2, stored as 1; ok plus
        // inaccurate gives 1 of 2, stored as 0.
        if(exact_addresses == toRacesATV.size()){
            exact_addresses = 1;
        }else{
            exact_addresses = 0;
        }

        // The price card stays hidden and the progress bar shown until onJSONResult or onError.
        pb.setVisibility(View.VISIBLE);
        priceCard.setVisibility(View.GONE);
        disclaimerTV.setVisibility(View.GONE);

        // Account fields and the card binding id are sent only when an account exists; without one
        // the request carries only city, language and points.
        List<HttpRequest.KeyValuePair> getParams = new ArrayList<>(5);
        getParams.add(new HttpRequest.KeyValuePair("city_id", String.valueOf(city_id)));
        getParams.add(new HttpRequest.KeyValuePair("lang", getString(R.string.lang)));
        String idStr = "";
        if(mainAct.accounts.size() > 0) {
            getParams.add(new HttpRequest.KeyValuePair("login", mainAct.accounts.get(0).phone));
            getParams.add(new HttpRequest.KeyValuePair("dev_id", MainActivity.getDevID(mainAct)));
            getParams.add(new HttpRequest.KeyValuePair("key", mainAct.accounts.get(0).key));

            // Получаем id карты привязки, если она задействованна
            idStr = "";
            if(paymentInfo.cardInfo != null) idStr = paymentInfo.cardInfo.id;
            getParams.add(new HttpRequest.KeyValuePair("card_binding_id", idStr));
        }
        // Points go as to[] and lonlat[] pairs, pickup first, so the n-th entries of both arrays
        // describe the same point; coordinates are sent only in coordinates mode (or for an empty
        // pickup), otherwise an empty lonlat[] keeps the pairs aligned.
        getParams.add(new HttpRequest.KeyValuePair("to[]", fromATV.getAddress()));
        if((fromATV.getMode() == Address.Mode.coordinates) || (fromATV.getAddress().equals(""))) {
            getParams.add(new HttpRequest.KeyValuePair("lonlat[]", String.valueOf(fromATV.getLon()) + ";" + String.valueOf(fromATV.getLat())));
        } else {
            getParams.add(new HttpRequest.KeyValuePair("lonlat[]", ""));
        }
        // A destination with an empty address and not in coordinates mode adds neither entry, so
        // it is left out of the route entirely.
        for (int i = 0; i < toRacesATV.size(); i++) {
            AddressTextView toATV = toRacesATV.get(i);
            if((toATV.getMode() == Address.Mode.coordinates) || (!toATV.getAddress().equals(""))) {
                getParams.add(new HttpRequest.KeyValuePair("to[]", toATV.getAddress()));
                if((toATV.getMode() == Address.Mode.coordinates)) {
                    getParams.add(new HttpRequest.KeyValuePair("lonlat[]", String.valueOf(toATV.getLon()) + ";" + String.valueOf(toATV.getLat())));
                } else {
                    getParams.add(new HttpRequest.KeyValuePair("lonlat[]", ""));
                }
            }
        }

        // Replacing the request cancels the earlier one so only the latest route sets the prices.
        if(requestDistance != null) requestDistance.cancelRequest();
        requestDistance = new HttpRequest("https://" + MainActivity.host + "/ajax/get_distance.php", "POST", getParams, HttpRequest.RequestType.json, new HttpRequest.Callbacks() {
            @Override
            public void onStringResult(String result) {

            }

            @Override
            public void onJSONResult(JSONObject result) {
                requestDistance = null;
                pb.setVisibility(View.GONE);
                priceCard.setVisibility(View.VISIBLE);

                if (result != null) {
                    try {
                        // Shown distance is the total minus the suburban part, with the suburban
                        // part appended when nonzero. Example: distance 12.5 and distance_suburb
                        // 2.5 show "10,00 км " followed by the out-of-city text with "2,5".
                        double distance_orig = result.getDouble("distance");
                        double distance = distance_orig - result.getDouble("distance_suburb");
                        String distStrText = String.format(ruLocale, "%.2f", distance) + " км ";
                        if (result.getDouble("distance_suburb") != 0) {
                            distStrText += String.format(ruLocale, getString(R.string.c_ma_distance_out_of_city), result.getString("distance_suburb").replace(".", ","));
                        }
                        distStr.setText(distStrText);

                        // The distance line is hidden when the in-city part is zero or negative,
                        // even if a suburban part exists.
                        if (distance > 0) {
                            distStr.setVisibility(View.VISIBLE);
                        } else {
                            distStr.setVisibility(View.GONE);
                        }

                        // Any missing key throws JSONException and lands in the catch below, which
                        // shows the default disclaimer and keeps the zero prices.
                        fix_price = result.getString("fix_price");
                        pre_price = result.getString("pre_price");
                        min_price = result.getString("min_price");

                        // Обновляем количество доступных бонусов
                        if(result.has("bonuses")){
                            // Updates the first account's bonus balance; a value that does not
                            // parse is ignored and the old balance stays.
                            try {
                                mainAct.accounts.get(0).bonuses = Float.parseFloat(result.getString("bonuses"));
                            }catch(Exception e){
                            }
                        }

                        is_zonal = result.getInt("is_zonal");
                        idle_speed = Float.parseFloat(result.getString("idle_speed"));
                        idle_start_after_seconds = Float.parseFloat(result.getString("idle_start_after_seconds"));

                        // The checksum is stored with the prices it belongs to and sent later as
                        // "sc".
                        checksumm = result.getString("sc");

                        // recalcSumm runs only after every field above was read.
                        recalcSumm();
                    } catch (JSONException e) {
                        disclaimerTV.setVisibility(View.VISIBLE);
                        mainAct.setTextViewHTML(disclaimerTV, getResources().getString(R.string.fno_disclaimer_1));
                    }
                }else{
                    disclaimerTV.setVisibility(View.VISIBLE);
                    mainAct.setTextViewHTML(disclaimerTV, getResources().getString(R.string.fno_disclaimer_1));
                }
            }

            @Override
            public void onError(String errorMsg) {
                // An error after the fragment was removed is dropped; the request field is then
                // not cleared.
                if(!isAdded()) return;

                requestDistance = null;
                pb.setVisibility(View.GONE);
                priceCard.setVisibility(View.VISIBLE);

                disclaimerTV.setVisibility(View.VISIBLE);
                mainAct.setTextViewHTML(disclaimerTV, getResources().getString(R.string.fno_disclaimer_1));
            }

            @Override
            public void onCheck(boolean message) {

            }
        });
        requestDistance.start();
    }

    /**
     * Chooses the price type and the base total from the server prices, then renders the price
     * with options, payment option and surcharge. Exact pricing (type 1) needs a positive
     * fix_price and, for non-zonal tariffs, all destinations exact and no idle charging;
     * everything else is approximate.
     */
    private void recalcSumm(){
        price_type = 0;
        total = "0";

        // Example: zonal with fix_price "350" gives type 1; non-zonal with all destinations exact
        // but idle_speed 5 gives type 0.
        if(is_zonal == 1) {
            // Если зоновый тариф
            if (Float.parseFloat(fix_price) > 0) {
                price_type = 1;
            } else {
                price_type = 0;
            }
        }else{
            if(exact_addresses == 1) {
                if ((idle_speed == 0) && (idle_start_after_seconds == 0)) {
                    if (Float.parseFloat(fix_price) > 0) {
                        price_type = 1;
                    } else {
                        price_type = 0;
                    }
                } else {
                    price_type = 0; // При учете простоя цена предварительная
                }
            }else{
                price_type = 0; // Тариф приблизительный
            }
        }
        // Base total priority is fix_price, then pre_price, then min_price, else "0". Example:
        // "0", "420.5", "300" give total "420.5".
        if(Float.parseFloat(fix_price) > 0) {
            total = fix_price;
        }else{
            if(Float.parseFloat(pre_price) > 0){
                total = pre_price;
            }else{
                if(Float.parseFloat(min_price) > 0){
                    total = min_price;
                }else{
                    // Цена неизвестна — работаем по таксометру
                    total = "0";
                }
            }
        }

        // The fields above are updated even without a view; only the text changes need the
        // fragment attached.
        if(isAdded()) {
            String priceStrTxt;
            // A zero total shows the taximeter text and ignores options and surcharge.
            if (Float.parseFloat(total) == 0.00f) {
                priceStrTxt = getResources().getString(R.string.c_ma_taximeter);
                disclaimerTV.setVisibility(View.VISIBLE);
                mainAct.setTextViewHTML(disclaimerTV, getResources().getString(R.string.fno_disclaimer_1));
            } else {
                // Each option adds its fixed part plus a percentage of the base total, not of the
                // running price. Example: total 400 and an option of 50 plus 10% give 400 + 50 +
                // 40 = 490.
                float price = Float.parseFloat(total);
                for (int i = 0; i < selectedOptions.size(); i++) {
                    CarOption option = selectedOptions.get(i);
                    price += option.price_fix + Float.parseFloat(total) * option.price_percent / 100;
                }

                // A payment option is priced exactly like a ride option; if it is no longer in the
                // current city it adds nothing.
                if(paymentInfo.type == City.PaymentTypes.OPTION){
                    CarOption paymentOption = getOptionById(paymentInfo.optionId);
                    if(paymentOption != null) {
                        price += paymentOption.price_fix + Float.parseFloat(total) * paymentOption.price_percent / 100;
                    }
                }

                // The surcharge only counts for a booked time; for "now" any stored amount is
                // ignored.
                if(dtYear != 0){
                    price += deferred_increase;
                }

                // "%.2f " in the Russian locale then dropping ",00": 490.0 becomes "490,00 " and
                // then "490 ", while 490.5 stays "490,50 ".
                if (price_type == 1) {
                    priceStrTxt = String.format(ruLocale, "%.2f ", price).replace(",00", "")
                            + MainActivity.getCurrencyString(MainActivity.getCurrentCityCurrency(cities, city_id), getResources());
                    disclaimerTV.setVisibility(View.VISIBLE);
                    mainAct.setTextViewHTML(disclaimerTV, getResources().getString(R.string.fno_disclaimer_2));
                } else {
                    priceStrTxt = getResources().getString(R.string.from) + " " + String.format(ruLocale, "%.2f ", price).replace(",00", "")
                            + MainActivity.getCurrencyString(MainActivity.getCurrentCityCurrency(cities, city_id), getResources());
                    disclaimerTV.setVisibility(View.VISIBLE);
                    mainAct.setTextViewHTML(disclaimerTV, getResources().getString(R.string.fno_disclaimer_3));
                }
            }

            priceStr.setText(priceStrTxt);
        }
    }

    /**
     * Reuses the icons created in onCreate: checked when at least one option is selected.
     */
    private void changeOptionsBtnIcon(){
        VectorDrawableCompat optCompat;
        if(selectedOptions.size() > 0){
            optCompat = optsCheck;
        }else{
            optCompat = optsUnCheck;
        }

        optionsBtn.setCompoundDrawablesWithIntrinsicBounds(null, optCompat, null, null);
    }

    /**
     * Resets price fields and the trip time, then removes every destination row and clears the
     * pickup. With saveAddresses false it adds one empty row and asks for the pickup from the
     * device location; with true the caller re-adds rows itself, as loadNewOrder does.
     */
    private void clearNewOrderForm(boolean saveAddresses){
        // Сбрасываем сумму
        fix_price = "0";
        pre_price = "0";
        min_price = "0";
        total = "0";
        exact_addresses = 0;
        idle_speed = 0;
        idle_start_after_seconds = 0;
        price_type = 0;
        checksumm = "";

        // Only dtYear is reset, which already means "now"; the other date fields are overwritten
        // on the next loadRideDate.
        dtYear = 0;

        // Without an attached fragment only the fields above are reset and the rows stay.
        if(!isAdded()) return;

        // Удаляем все добавленные адреса
        TableLayout tl = v.findViewById(R.id.racesTable);
        // Setting a LayoutTransition animates the row removals below.
        LayoutTransition lt = new LayoutTransition();
        if(tl != null) {
            tl.setLayoutTransition(lt);
            int count = toRacesATV.size();
            // addRace inserts each row just before the table's last child, so the newest
            // destination sits at childCount - 2; i and j walk down together so the lists and the
            // table stay aligned. Example: 3 destinations and 5 children remove table indexes 3,
            // 2, 1.
            int j = address_tbl.getChildCount() - 2;
            for (int i = count - 1; i >= 0; i--) {
                toRacesATV.remove(i);

                labelsTV.remove(i);
                labelsLayouts.remove(i);

                tl.removeViewAt(j);
                j--;
            }
            // Creates the single empty destination that the clear below and the rest of the form
            // expect at index 0.
            if(!saveAddresses) addRace(); // при очистке формы добавляем один пустой пункт назначения
        }

        // The pickup is cleared in both modes; loadNewOrder restores it afterwards from
        // preferences.
        fromATV.clearAddress();

        if(!saveAddresses){
            // Index 0 exists because addRace ran just above; the pickup is then refilled from the
            // device location.
            toRacesATV.get(0).clearAddress();
            getPickupByLocation();
        }

        // Restores the meter text now, without waiting for recalc.
        priceStr.setText(R.string.c_ma_taximeter);  // Устанавливаем счетчик
        distStr.setVisibility(View.GONE);           // Убираем информацию о расстоянии

        selectedOptions.clear(); // Убираем выбор опций
        changeOptionsBtnIcon();  // Ставим кнопку не выбранных опций

        TextView tv_bSetTime = v.findViewById(R.id.bSetTime);
        if(tv_bSetTime != null) {
            tv_bSetTime.setText(R.string.fno_travel_date_text_now); // Устанавливаем время поездки на сейчас
            tv_bSetTime.requestLayout();
        }

        // Показываем текст дисклеймера
        disclaimerTV.setVisibility(View.VISIBLE);
        mainAct.setTextViewHTML(disclaimerTV, getResources().getString(R.string.fno_disclaimer_1));

        // Делаем кнопку добавления места назначения активной
        addRaceBtn.setEnabled(true);
    }

    /**
     * Fills the pickup from the device location: when a location is known it is reverse-geocoded
     * at once; otherwise a callback under fragmentName waits for the first non-null location, does
     * the same and unregisters itself.
     */
    private void getPickupByLocation(){
        final MainActivity act = (MainActivity) getActivity();
        if (act != null) {
            Location loc = act.currentCoords;
            if(loc != null){
                act.getObjectAddress(loc.getLongitude(), loc.getLatitude(), city_id, new MainActivity.GetObjectAddressCallback() {
                    @Override
                    public void onResult(String adr) {
                        // In this branch a null address leaves the field alone, an empty one
                        // clears its text, and only a non-empty one is checked as position 0,
                        // whose result comes back through onAddressCheckResult.
                        if(adr != null) fromATV.setAddress(adr);
                        if(adr != null && !adr.equals("")) act.checkAddress(city_id, adr, 0, null, (float)loc.getLongitude(), (float)loc.getLatitude(), "");
                    }
                });
            }else{
                // Если у нас не сработало получение местоположения, ждем обновления координат
                act.addLocationCallback(fragmentName, new MainActivity.LocationUpdates() {
                    @Override
                    public void onCoordinatesChanged(final Location loc) {
                        // The callback unregisters after the first non-null location even before
                        // the address lookup returns, so later location updates never overwrite a
                        // pickup the user may have typed.
                        if(loc != null) {
                            act.getObjectAddress(loc.getLongitude(), loc.getLatitude(), city_id, new MainActivity.GetObjectAddressCallback() {
                                @Override
                                public void onResult(String adr) {
                                    if ((adr != null) && (adr.length() > 0)) {
                                        // Unlike the direct branch, this path also stores the
                                        // coordinates on the field before the check.
                                        fromATV.setLat((float)loc.getLatitude());
                                        fromATV.setLon((float)loc.getLongitude());
                                        fromATV.setAddress(adr);
                                        act.checkAddress(city_id, adr, 0, null, (float)loc.getLongitude(), (float)loc.getLatitude(), "");
                                    }
                                }
                            });

                            // Убираем обратный вызов обновления местоположения
                            act.removeLocationCallback(fragmentName);
                        }
                    }
                });
            }
        }
    }

    /**
     * index 0 updates the pickup and reapplies the city; index n ≥ 1 updates destination n - 1.
     * The address is trimmed, an empty result resets the field, and recalc runs at the end in
     * every case.
     */
    void onAddressCheckResult(int index, int result, String address, float lat, float lon, String entrance){ // Вызывается из Activity при получении данных checkAddress
        if(fromATV == null) return;

        if (index == 0) {
            address = address.trim();

            // The check result is stored first; for an empty address clearAddress then resets the
            // field.
            fromATV.setCheckResult(Address.CheckAddressResultCode.valueOf(result));
            if(address.equals("")){
                // Сбрасываем состояние адреса
                fromATV.clearAddress();
            }else{
                fromATV.setLon(lon);
                fromATV.setLat(lat);
                fromATV.setEntrance(entrance);
                fromATV.setMode(Address.Mode.address);
            }
            fromATV.setAddress(address);

            // сбрасываем id города, чтобы подставился нужный
            city_id = 0;
            // With city_id 0, setCity rereads the saved "city_id" from preferences and reselects
            // it, which also refreshes the header.
            setCity();
        } else {
            // index ≤ size guarantees index - 1 is a valid row. Example: with 2 rows a result for
            // index 3 is dropped, but recalc still runs.
            if (toRacesATV.size() >= index) {
                address = address.trim();

                toRacesATV.get(index-1).setCheckResult(Address.CheckAddressResultCode.valueOf(result));
                if(address.equals("")){
                    // An empty destination is forced to unknown, which recalc treats as unchecked,
                    // so no price is requested.
                    toRacesATV.get(index-1).setCheckResult(Address.CheckAddressResultCode.unknown);
                }else {
                    if (toRacesATV.size() > index - 1) {
                        toRacesATV.get(index-1).setLon(lon);
                        toRacesATV.get(index-1).setLat(lat);
                        toRacesATV.get(index-1).setMode(Address.Mode.address);
                    }
                }
                toRacesATV.get(index-1).setAddress(address);
            }
        }

        // Runs even when the result was dropped, so the price always reflects the current field
        // states.
        recalc();
    }

    @Override
    public void onClick(View v) {
        // Single listener for the add-row, options, payment, time and send buttons, dispatched by
        // view id.
        switch (v.getId()) {
            case R.id.addRaceBtn: // Добавляем место назначения
                addRace();
                break;

            case R.id.bOptions: // Выбираем опции тарифа
                chooseOptions();
                break;

            case R.id.bPayment:
                choosePayment();
                break;

            case R.id.bSetTime: // Вызываем диалог выбора времени
                chooseTime();
                break;

            // Посылка заказа
            case R.id.sendOrderBtn:
                // Проверяем заполненность адреса отправки
                final String address = fromATV.getAddress().trim();
                // Send checks run in order: empty pickup, pickup with an error result when the
                // city forbids arbitrary addresses, no account, and booked time without a
                // surcharge id; each shows its message and returns without sending.
                if (address.equals("")) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(mainAct, R.style.MyAlertDialogStyle);
                    adb.setTitle(R.string.c_ma_empty_from_dialog_title)
                            .setMessage(R.string.c_ma_empty_from_dialog_message)
                            .setNegativeButton(R.string.close, null);
                    adb.show();
                    return;
                }
                // An error result is accepted when allow_arbitrary_addresses is nonzero (set from
                // the city in loadNewOrder).
                if (fromATV.getResultCode() == Address.CheckAddressResultCode.error && fromATV.allow_arbitrary_addresses == 0) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(mainAct, R.style.MyAlertDialogStyle);
                    adb.setTitle(R.string.c_ma_empty_from_dialog_title)
                            .setMessage(R.string.c_ma_wrong_from_dialog_title)
                            .setNegativeButton(R.string.close, null);
                    adb.show();
                    return;
                }
                // With no account the phone confirmation starts and the tap ends here; the order
                // is not sent after confirmation, so the user has to tap send again.
                if (mainAct.accounts.size() == 0) {
                    mainAct.addPhone("", new MainActivity.OnPhoneNumberConfirmed() {
                        @Override
                        public void phoneConfirmed(String phone, String key, float bonuses, float totalBonuses) {
                            if(bonuses > 0){
                                // Выводим диалоговое окно о начислении бонусов
                                mainAct.showBonusesAddedDialog(bonuses, totalBonuses);
                            }

                            mainAct.requestAccountInfo(null); // Обновляем данные учетной записи

                            mainAct.accountConfirmed(); // Обновить внешние данные
                        }
                    });
                    return;
                }

                // В случае если мы запрашивали увеличение при бронировании а запрос завершился ошибкой
                if((dtYear != 0) && deferredIncreaseId.equals("")){
                    getDeferredIncrease(true);
                    Toast.makeText(getContext(), getString(R.string.c_no_deferred_increase_error), Toast.LENGTH_LONG).show();
                    return;
                }

                // From here on at least one account exists, which the code below relies on for
                // accounts.get(0).
                final AlertDialog.Builder builder = new AlertDialog.Builder(mainAct, R.style.ConfirmationAlertDialogStyle);   // Готовим диалог подтверждения заказа

                LayoutInflater inflater = (LayoutInflater) mainAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The summary layout is inflated here and filled below before builder.show
                // attaches it to the dialog.
                ScrollView dView = (ScrollView) View.inflate(mainAct.getBaseContext(), R.layout.new_order_summary, null);

                builder.setTitle(R.string.c_ma_confirm_dialog_title);  // Заголовок диалога
                // Устанавливаем обработчик нажатий и обрабатываем заказ
                builder.setPositiveButton(R.string.c_ma_confirm_dialog_ok_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The progress dialog appears before the request is built; it is dismissed
                        // only in the request callbacks.
                        mainAct.pd_sendOrder.show();

                        // Скрываем диалог
                        newOrderConfirmDialog.cancel();

                        // Записываем заказ в БД сервера
                        List<HttpRequest.KeyValuePair> postParam = new ArrayList<>(18);

                        // Передаем данные учетной записи
                        postParam.add(new HttpRequest.KeyValuePair("login", mainAct.accounts.get(0).phone));
                        // Account fields come from the first account, present because of the check
                        // above.
                        postParam.add(new HttpRequest.KeyValuePair("city_id", String.valueOf(city_id)));
                        postParam.add(new HttpRequest.KeyValuePair("dev_id", MainActivity.getDevID(mainAct)));
                        postParam.add(new HttpRequest.KeyValuePair("key", mainAct.accounts.get(0).key));

                        // Without a context at this point the order is not sent.
                        Context context = getContext();
                        if(context == null) return;

                        postParam.add(new HttpRequest.KeyValuePair("lang", context.getString(R.string.lang)));

                        // Передаем токен push-уведомлений
                        String pushToken = mainAct.sPref.getString("firebase_token", "");
                        // An empty string is sent when no push token is stored.
                        postParam.add(new HttpRequest.KeyValuePair("push_token", pushToken));

                        // Передаем данные внешнего сервиса
                        postParam.add(new HttpRequest.KeyValuePair("external_service", String.valueOf(externalService)));
                        // Both values are those read by loadNewOrder, 0 by default.
                        postParam.add(new HttpRequest.KeyValuePair("external_id", String.valueOf(externalId)));

                        // Передаем адреса
                        postParam.add(new HttpRequest.KeyValuePair("entrance", fromATV.getEntrance()));
                        // Same pairing rule as in recalc: pickup first, then each non-empty
                        // destination, each to[] followed by one lonlat[].
                        postParam.add(new HttpRequest.KeyValuePair("to[]", fromATV.getAddress()));
                        if((fromATV.getMode() == Address.Mode.coordinates) || (fromATV.getAddress().equals(""))) {
                            postParam.add(new HttpRequest.KeyValuePair("lonlat[]", String.valueOf(fromATV.getLon()) + ";" + String.valueOf(fromATV.getLat())));
                        } else {
                            postParam.add(new HttpRequest.KeyValuePair("lonlat[]", ""));
                        }
                        for (int i = 0; i < toRacesATV.size(); i++) {
                            AddressTextView toATV = toRacesATV.get(i);
                            if((toATV.getMode() == Address.Mode.coordinates) || (!toATV.getAddress().equals(""))) {
                                postParam.add(new HttpRequest.KeyValuePair("to[]", toATV.getAddress()));
                                if((toATV.getMode() == Address.Mode.coordinates)) {
                                    postParam.add(new HttpRequest.KeyValuePair("lonlat[]", String.valueOf(toATV.getLon()) + ";" + String.valueOf(toATV.getLat())));
                                } else {
                                    postParam.add(new HttpRequest.KeyValuePair("lonlat[]", ""));
                                }
                            }
                        }

                        // A payment option is sent as CASH, and its option id is appended to
                        // car_option[] below.
                        if(paymentInfo.type != City.PaymentTypes.OPTION) {
                            postParam.add(new HttpRequest.KeyValuePair("payment_type", paymentInfo.type.toString()));
                        }else{
                            postParam.add(new HttpRequest.KeyValuePair("payment_type", City.PaymentTypes.CASH.toString()));
                        }

                        // Получаем id карты привязки, если она задействованна
                        String idStr = "";
                        // An empty string when no card is bound, matching the value recalc sends.
                        if(paymentInfo.cardInfo != null) idStr = paymentInfo.cardInfo.id;
                        postParam.add(new HttpRequest.KeyValuePair("card_binding_id", idStr));

                        // Locale.US fixes the separator to a dot: 12.5 bonuses are sent as
                        // "12.50", unlike the comma formatting used on screen.
                        postParam.add(new HttpRequest.KeyValuePair("bonuses", String.format(Locale.US, "%.2f", bonuses_to_use)));

                        // Если фиксированная цена, передаем ее
                        if (Float.parseFloat(fix_price) > 0)
                            postParam.add(new HttpRequest.KeyValuePair("fix_price", total));

                        // Передаем контрольную сумму расчета
                        postParam.add(new HttpRequest.KeyValuePair("sc", checksumm));

                        // Передаем время поездки в случае если она бронируется не на сейчас
                        postParam.add(new HttpRequest.KeyValuePair("year", String.valueOf(dtYear)));
                        // All five date fields are sent even for "now", when year is 0.
                        postParam.add(new HttpRequest.KeyValuePair("month", String.valueOf(dtMonth)));
                        postParam.add(new HttpRequest.KeyValuePair("day", String.valueOf(dtDay)));
                        postParam.add(new HttpRequest.KeyValuePair("hour", String.valueOf(dtHour)));
                        postParam.add(new HttpRequest.KeyValuePair("minute", String.valueOf(dtMinute)));

                        // Передаем идентификатор увеличения при бронировании если он имеется
                        postParam.add(new HttpRequest.KeyValuePair("increase_defer_id", deferredIncreaseId));

                        // Опции
                        int i = 0;
                        // Options are identified by extern_id, the same id getOptionById matches.
                        while (i< selectedOptions.size()) {
                            postParam.add(new HttpRequest.KeyValuePair("car_option[]", String.valueOf(selectedOptions.get(i).extern_id)));
                            i++;
                        }

                        if(paymentInfo.type == City.PaymentTypes.OPTION){
                            postParam.add(new HttpRequest.KeyValuePair("car_option[]", String.valueOf(paymentInfo.optionId)));
                        }

                        // The request is started without keeping a reference, so it is not
                        // cancelled on pause.
                        new HttpRequest("https://" + MainActivity.host + "/ajax/add_order.php", "POST", postParam, HttpRequest.RequestType.json, new HttpRequest.Callbacks() {
                            @Override
                            public void onStringResult(String result) {

                            }

                            @Override
                            public void onJSONResult(JSONObject result) {
                                // Dismissed first so both the error dialog and the order screen
                                // appear without it.
                                mainAct.pd_sendOrder.dismiss(); // Скрываем диалог отправки

                                // После каждого заказа загружаем аккаунт для получения новых бонусов
                                mainAct.requestAccountInfo(null);

                                // A null result only dismisses the progress dialog: the form stays
                                // filled and no message is shown.
                                if (result != null) {
                                    // Проверяем на наличие ошибки и выводим ее
                                    String errorStr = "";
                                    // A missing "error" key means success.
                                    try {
                                        errorStr = result.getString("error");
                                    } catch (JSONException e) {
                                        // Ошибки нет
                                    }
                                    if (!errorStr.equals("")) {
                                        AlertDialog.Builder adb = new AlertDialog.Builder(mainAct, R.style.MyAlertDialogStyle);
                                        // Server messages separate lines with "<br>", turned into
                                        // newlines for the plain-text dialog.
                                        adb.setTitle(R.string.error)
                                                .setMessage(errorStr.replace("<br>", "\n"))
                                                .setNegativeButton(R.string.close,
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int id) {
                                                            }
                                                        });
                                        adb.show();
                                    } else {
                                        String orderIdStr = "";

                                        // Сбрасываем форму, оставляя один пустой пункт назначения
                                        clearNewOrderForm(false);

                                        // Written after clearNewOrderForm so the cleared form and
                                        // these flags agree.
                                        SharedPreferences.Editor ed = mainAct.sPref.edit(); // делаем пометку о том, что нет активного заказа для восстановления
                                        ed.putBoolean("newOrderSaved", false);
                                        ed.putInt("dtYear", 0);
                                        ed.apply();

                                        try {
                                            orderIdStr = result.getString("order_id");
                                        } catch (JSONException e) {
                                        }
                                        // Переходим к экрану заказа
                                        mainAct.mDrawerList.setItemChecked(1, true);
                                        // orderIdStr stays "" when the response lacks order_id.
                                        mainAct.showOrderFragment(orderIdStr);
                                    }
                                }
                            }

                            @Override
                            public void onError(String errorMsg) {
                                mainAct.pd_sendOrder.dismiss();

                                AlertDialog.Builder adb = new AlertDialog.Builder(mainAct, R.style.MyAlertDialogStyle);

                                adb.setTitle(R.string.error)
                                        .setMessage(R.string.c_ma_place_order_error)
                                        .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
                                adb.show();
                            }

                            @Override
                            public void onCheck(boolean message) {

                            }
                        }).start();
                    }
                });

                // Отработка нажатия на кнопку отмены при подтверждении заказа
                builder.setNegativeButton(R.string.cancel, null);

                // Заполняем summary информацией
                // Время поездки
                CardView cvTripDate = dView.findViewById(R.id.cvTripDate);
                // Hidden for "now"; otherwise only the time is shown for today and the date is
                // prefixed for any other day. Example: dtHour 9 and dtMinute 5 give "09:05".
                if (cvTripDate != null) {
                    if (dtYear == 0) {
                        cvTripDate.setVisibility(View.GONE);
                    } else {
                        TextView tvCallDateTime = dView.findViewById(R.id.tvCallDateTime);
                        String timeStr = String.format(ruLocale, "%02d:%02d", dtHour, dtMinute);

                        Calendar calendar = Calendar.getInstance();
                        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), 0);

                        String dateTimeStr = "";
                        // Calendar months are 0-based, hence dtMonth - 1.
                        if ((calendar.get(Calendar.YEAR) != dtYear) || (calendar.get(Calendar.MONTH) != dtMonth - 1) || (calendar.get(Calendar.DAY_OF_MONTH) != dtDay)) {
                            dateTimeStr += String.format(ruLocale, "%02d.%02d.%04d ", dtDay, dtMonth, dtYear);
                        }
                        dateTimeStr += timeStr;

                        tvCallDateTime.setText(dateTimeStr);
                    }
                }

                // The inflater comes from the activity's system service; without it the address
                // list stays empty.
                if (inflater != null) {
                    LinearLayout llAddressesLayout = dView.findViewById(R.id.llAddressesLayout);
                    if (llAddressesLayout != null) {
                        // Всегда есть пункт отправления
                        View row = inflater.inflate(R.layout.addresses_row, llAddressesLayout, false);
                        // The pickup row goes first: SINGLE with no destinations, START otherwise.
                        if (row != null) {
                            final DestinationIndicatorView divIcon = row.findViewById(R.id.divIcon);
                            if(divIcon != null) {
                                if (toRacesATV.size() == 0) {
                                    divIcon.setType(DestinationIndicatorView.IndicatorType.SINGLE);
                                } else {
                                    divIcon.setType(DestinationIndicatorView.IndicatorType.START);
                                }
                            }

                            TextView tvAddress = row.findViewById(R.id.tvAddress);
                            if(tvAddress != null) tvAddress.setText(fromATV.getText());

                            llAddressesLayout.addView(row, 0);
                        }

                        // Tracks whether a destination row got the END marker; only the last list
                        // entry can get it.
                        boolean endAdded = false;

                        // Добавляем к summary адреса
                        for(int i = 0; i < toRacesATV.size(); i++) {
                            // Empty destinations are skipped but still take part in the index
                            // check, so a trailing empty row means no END marker.
                            if (!toRacesATV.get(i).getAddress().equals("")) {
                                row = inflater.inflate(R.layout.addresses_row, llAddressesLayout, false);
                                if (row != null) {
                                    final DestinationIndicatorView divIcon = row.findViewById(R.id.divIcon);
                                    if(divIcon != null) {
                                        if (i == toRacesATV.size() - 1) {
                                            divIcon.setType(DestinationIndicatorView.IndicatorType.END);
                                            endAdded = true;
                                        } else {
                                            divIcon.setType(DestinationIndicatorView.IndicatorType.MIDDLE);
                                        }
                                    }

                                    TextView tvAddress = row.findViewById(R.id.tvAddress);
                                    if(tvAddress != null) tvAddress.setText(toRacesATV.get(i).getAddress());

                                    // Rows are inserted at i + 1, right after the pickup and
                                    // earlier destinations.
                                    llAddressesLayout.addView(row, i + 1);
                                }
                            }
                        }

                        // Without an END row a "taximeter" endpoint is appended. Example:
                        // destinations "A" and "" give A as MIDDLE, skip the empty one, then add
                        // the taximeter row.
                        if (!endAdded){
                            row = inflater.inflate(R.layout.addresses_row, llAddressesLayout, false);
                            if (row != null) {
                                final DestinationIndicatorView divIcon = row.findViewById(R.id.divIcon);
                                if(divIcon != null) divIcon.setType(DestinationIndicatorView.IndicatorType.END);

                                TextView tvAddress = row.findViewById(R.id.tvAddress);
                                if(tvAddress != null) tvAddress.setText(R.string.c_ma_taximeter);

                                // Inserted before the layout's last child rather than appended.
                                llAddressesLayout.addView(row, llAddressesLayout.getChildCount() - 1);
                            }
                        }
                    }
                }

                // Расстояние
                TextView tvDistStr = dView.findViewById(R.id.distStr);
                // Copies the form's distance text; the whole distance line is hidden when the form
                // hides it.
                tvDistStr.setText(distStr.getText().toString());
                TextViewCompat.setAutoSizeTextTypeWithDefaults(tvDistStr, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);

                if (distStr.getVisibility() == View.GONE) {
                    dView.findViewById(R.id.llDist).setVisibility(View.GONE);
                }

                // Reset on every dialog build so the option sums do not accumulate across opened
                // dialogs.
                opts_percent = 0;
                opts_fix = 0;

                // Цена таксометра
                TextView tvDistPriceStr = dView.findViewById(R.id.tvDistPriceStr);
                // Base price line, with the "от " prefix for approximate prices.
                if (Float.parseFloat(total) > 0) {
                    tvDistPriceStr.setText((price_type == 0 ? "от " : "") + Service.formatPrice(Float.parseFloat(total)) + MainActivity.getCurrencyString(MainActivity.getCurrentCityCurrency(cities, city_id), getResources()));
                }else{
                    tvDistPriceStr.setText(R.string.c_ma_taximeter);
                }

                // Формируем строку прайс листа
                TableLayout tlTotalPrice = dView.findViewById(R.id.tlTotalPrice);

                // total_options gathers the surcharge, every option amount and the payment option,
                // to be added to the base total in updateConfirmationPrice.
                total_options = 0;
                if(dtYear != 0 && deferred_increase > 0){
                    total_options += deferred_increase;

                    TableRow tableRow = null;
                    if(inflater != null) tableRow = (TableRow) inflater.inflate(R.layout.summary_option_row, null);
                    final TableRow.LayoutParams ll = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                    if(tableRow != null) {
                        tableRow.setLayoutParams(ll);

                        TextView tvTitle = tableRow.findViewById(R.id.tvTitle);
                        TextView tvPrice = tableRow.findViewById(R.id.tvPrice);

                        tvTitle.setText(R.string.c_no_deferred_increase);
                        tvPrice.setText(String.format(ruLocale, "%.0f %s", deferred_increase, MainActivity.getCurrencyString(MainActivity.getCurrentCityCurrency(cities, city_id), getResources())));

                        // Price rows go before the table's last child.
                        tlTotalPrice.addView(tableRow, tlTotalPrice.getChildCount()-1);
                    }
                }

                // Option amounts use the same formula as recalcSumm: fixed part plus a percentage
                // of the base total.
                for(int i = 0; i < selectedOptions.size(); i++){
                    final CarOption option = selectedOptions.get(i);
                    float opt_price = option.price_fix + Float.parseFloat(total) * option.price_percent / 100;
                    total_options += opt_price;
                    TableRow tableRow = null;
                    if(inflater != null) tableRow = (TableRow)inflater.inflate(R.layout.summary_option_row, null);
                    final TableRow.LayoutParams ll = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                    if(tableRow != null) {
                        tableRow.setLayoutParams(ll);

                        TextView tvTitle = tableRow.findViewById(R.id.tvTitle);
                        TextView tvPrice = tableRow.findViewById(R.id.tvPrice);

                        tvTitle.setText(option.title);

                        // With no base price the row shows the percent and fixed parts instead of
                        // an amount, and both are summed into opts_percent and opts_fix. Example:
                        // 10% and 50 show "+10 %" followed by the formatted 50 and the currency.
                        if (Float.parseFloat(total) == 0.00f) {
                            String price_str = "";
                            if (option.price_percent != 0) {
                                price_str += String.format(ruLocale, "+%.0f %%", option.price_percent);
                                opts_percent += option.price_percent;
                            }

                            if (option.price_fix != 0) {
                                price_str += Service.formatPrice(option.price_fix) + " " + MainActivity.getCurrencyString(MainActivity.getCurrentCityCurrency(cities, city_id), getResources());
                                opts_fix += option.price_fix;
                            }

                            tvPrice.setText(price_str);
                        } else {
                            tvPrice.setText(Service.formatPrice(opt_price) + " " + MainActivity.getCurrencyString(MainActivity.getCurrentCityCurrency(cities, city_id), getResources()));
                        }

                        tlTotalPrice.addView(tableRow, tlTotalPrice.getChildCount()-1);
                    }
                }

                // The payment option is counted in all three sums but gets no row of its own.
                if(paymentInfo.type == City.PaymentTypes.OPTION){
                    CarOption paymentOption = getOptionById(paymentInfo.optionId);
                    if(paymentOption != null) {
                        opts_fix += paymentOption.price_fix;
                        opts_percent += paymentOption.price_percent;
                        total_options += paymentOption.price_fix + Float.parseFloat(total) * paymentOption.price_percent / 100;
                    }
                }

                // Прячем строку бонусов если бонусов нет
                TableRow bonusesRow = dView.findViewById(R.id.trBonusesRow);
                TextView tvBonusesAll = dView.findViewById(R.id.tvBonusesAll);
                // The bonus row is shown only when the first account has a positive balance.
                if(mainAct.accounts.get(0).bonuses > 0){
                    bonusesRow.setVisibility(View.VISIBLE);
                    tvBonusesAll.setText(getString(R.string.pd_bonuses_all, Service.formatPrice(mainAct.accounts.get(0).bonuses)));
                }else{
                    bonusesRow.setVisibility(View.GONE);
                }

                final TextView summaryPriceStr = dView.findViewById(R.id.tvPriceStr);
                final EditText etBonuses = dView.findViewById(R.id.etBonuses);
                // Each edit reprices the dialog: unparsable text counts as 0, and an amount above
                // the balance is clamped and shown in red. Example: balance 100 and typed 150 use
                // 100.
                etBonuses.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        float bonuses = 0.0f;
                        try {
                            bonuses = Float.parseFloat(s.toString());
                        }catch (Exception ignored){

                        }
                        if(bonuses > mainAct.accounts.get(0).bonuses){
                            bonuses = mainAct.accounts.get(0).bonuses;
                            etBonuses.setTextColor(Color.RED);
                        }else{
                            etBonuses.setTextColor(getResources().getColor(R.color.colorPrimary));
                        }

                        updateConfirmationPrice(summaryPriceStr, bonuses);
                    }
                });

                // Прячем строку тарифов если нет ни опций ни бонусов, так как в итоге она будет пустой
                if((selectedOptions.size() == 0) && mainAct.accounts.get(0).bonuses == 0){
                    // The tariff row is hidden when there are no options and no bonuses.
                    TableRow trTariffRow = dView.findViewById(R.id.trTariffRow);
                    trTariffRow.setVisibility(View.GONE);
                }

                // Итоговая цена
                if(summaryPriceStr != null) {
                    TextViewCompat.setAutoSizeTextTypeWithDefaults(summaryPriceStr, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);

                    // Initial call with 0 also resets bonuses_to_use, so a previous dialog's bonus
                    // amount is not sent.
                    updateConfirmationPrice(summaryPriceStr, 0);
                }

                // Способ оплаты
                TextView tvPaymentType = dView.findViewById(R.id.tvPaymentType);
                if(tvPaymentType != null){
                    Drawable drawablePayment = null;
                    String paymentString = "";

                    // Summary text and icon per payment type; CARD can use cardInfo because
                    // loadPaymentType only sets CARD together with a matching card.
                    switch (paymentInfo.type) {
                        case CASH:
                            paymentString = getString(R.string.pd_full_payment_type_cash);
                            drawablePayment = VectorDrawableCompat.create(getResources(), R.drawable.ic_payment_cash_summary, mainAct.getTheme());
                            break;
                        case ACCOUNT:
                            paymentString = getString(R.string.pd_full_payment_type_account);
                            drawablePayment = VectorDrawableCompat.create(getResources(), R.drawable.ic_payment_account_summary, mainAct.getTheme());
                            break;
                        case CARD:
                            paymentString = getString(R.string.pd_full_payment_type_card, paymentInfo.cardInfo.number);
                            drawablePayment = VectorDrawableCompat.create(getResources(), R.drawable.ic_payment_card_summary, mainAct.getTheme());
                            break;
                        case OPTION:
                            CarOption paymentOption = getOptionById(paymentInfo.optionId);

                            if(paymentOption != null){
                                paymentString = paymentOption.title;

                                // A fixed price is shown in preference to a percentage, with "+"
                                // for positive values; negative values keep their own minus sign.
                                if (paymentOption.price_fix != 0) {
                                    String pricePrefix = "";
                                    if (paymentOption.price_fix > 0) {
                                        pricePrefix = "+";
                                    }
                                    paymentString += " (" + pricePrefix + Service.formatPrice(paymentOption.price_fix) + MainActivity.getCurrencyString(MainActivity.getCurrentCityCurrency(cities, city_id), getResources()) + ")";
                                } else if (paymentOption.price_percent != 0) {
                                    String pricePrefix = "";
                                    if (paymentOption.price_percent > 0) {
                                        pricePrefix = "+";
                                    }
                                    paymentString += " (" + pricePrefix + Service.formatPrice(paymentOption.price_percent) + "%)";
                                }

                                switch (paymentOption.paymentIcon) {
                                    case CASH:
                                        drawablePayment = VectorDrawableCompat.create(getResources(), R.drawable.ic_payment_cash_summary, mainAct.getTheme());
                                        break;
                                    case ACCOUNT:
                                        drawablePayment = VectorDrawableCompat.create(getResources(), R.drawable.ic_payment_account_summary, mainAct.getTheme());
                                        break;
                                    case CARD:
                                        drawablePayment = VectorDrawableCompat.create(getResources(), R.drawable.ic_payment_card_summary, mainAct.getTheme());
                                        break;
                                    case SBERBANK:
                                        drawablePayment = VectorDrawableCompat.create(getResources(), R.drawable.ic_payment_sber_summary, mainAct.getTheme());
                                        break;
                                    default:
                                        drawablePayment = VectorDrawableCompat.create(getResources(), R.drawable.ic_payment_cash_summary, mainAct.getTheme());
                                        break;
                                }
                            }else{
                                // A payment option missing from the current city is shown as cash.
                                paymentString = getString(R.string.pd_full_payment_type_cash);
                                drawablePayment = VectorDrawableCompat.create(getResources(), R.drawable.ic_payment_cash_summary, mainAct.getTheme());
                            }
                            break;
                        default:
                            drawablePayment = VectorDrawableCompat.create(getResources(), R.drawable.ic_payment_cash_summary, mainAct.getTheme());
                            break;
                    }

                    tvPaymentType.setCompoundDrawablesWithIntrinsicBounds(drawablePayment, null, null, null);
                    tvPaymentType.setText(paymentString);
                }

                builder.setView(dView);                 // Устанавливаем вид диалога
                // The dialog is kept so the confirm handler can cancel it before sending.
                newOrderConfirmDialog = builder.show(); // Показываем диалог
                break;
        }
    }

    /**
     * Renders the dialog's final price after bonuses and records them in bonuses_to_use.
     */
    private void updateConfirmationPrice(TextView summaryPriceStr, float substract){
        bonuses_to_use = substract;

        String priceTxt;

        // With no base price the text is the taximeter label plus the option percentage and the
        // fixed option sum less bonuses, floored at 0. Example: opts_fix 50 and 20 bonuses add 30;
        // with 50 bonuses the fixed part is left out.
        if(Float.parseFloat(total) == 0.0f){
            priceTxt = getResources().getString(R.string.c_ma_taximeter);

            // Добавляем процент опций, если он есть
            if(opts_percent != 0){
                priceTxt += String.format(ruLocale, " + %.0f%%", opts_percent);
            }

            // Вычитаем цену бонусов из фиксированной цены опций
            if(opts_fix != substract){
                float price_fix = opts_fix - substract;
                if(price_fix < 0) price_fix = 0;
                priceTxt += Service.formatPrice(price_fix) + MainActivity.getCurrencyString(MainActivity.getCurrentCityCurrency(cities, city_id), getResources());
            }
        }else {
            // With a base price: total plus total_options minus bonuses, floored at 0. Example:
            // 400 + 90 - 100 gives 390, shown as "от 390" plus currency when approximate.
            String prefStr = "";
            if (price_type == 0) prefStr = "от ";
            float price = Float.parseFloat(total) + total_options;

            // Вычитаем бонусы из цены
            price -= substract;
            if(price < 0) price = 0;

            priceTxt = prefStr + Service.formatPrice(price) + MainActivity.getCurrencyString(MainActivity.getCurrentCityCurrency(cities, city_id), getResources());
        }

        summaryPriceStr.setText(priceTxt);
    }

    /**
     * Appends one destination row and wires its swipe, tap and focus handlers. The row is inserted
     * before the table's last child and the new field gets position size + 1; the three parallel
     * lists grow together, connector backgrounds are updated and the add button is disabled at
     * five rows. Returns the new field, or null when the limit is reached, the view is not built
     * yet or no inflater is available.
     */
    AddressTextView addRace() {
        // toRacesATV is null until onCreateView has run.
        if(toRacesATV == null) return null;

        // At five rows a dialog explains the limit and nothing is added.
        if(toRacesATV.size() >= 5){
            AlertDialog.Builder adb = new AlertDialog.Builder(mainAct, R.style.MyAlertDialogStyle);
            adb.setTitle(getResources().getString(R.string.am_error))
                    .setMessage(R.string.c_ma_to_many_races)
                    .setNegativeButton(R.string.close, null);
            adb.show();

            return null;
        }

        LayoutInflater inflater = (LayoutInflater) mainAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if(inflater == null) return null;

        // Inflated with address_tbl as parent only for layout params; the row is added explicitly
        // below.
        TableRow row = (TableRow) inflater.inflate(R.layout.to_row, address_tbl, false);
        row.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

        final AddressTextView toATV = row.findViewById(R.id.toATV);
        // Position is fixed at creation; deletions renumber the remaining rows.
        toATV.setPos(toRacesATV.size()+1);
        toATV.setAnimatedView((View)toATV.getParent());
        toATV.setOnSwipedListener(new AddressTextView.TouchGesture() {
            public void fling () {
                final View pv = (View)toATV.getParent();

                // With a single destination a swipe offers to clear the field instead of deleting
                // the row, so at least one row always remains.
                if(toRacesATV.size() < 2) {
                    // Нужно выключить alpha, чтобы прервать работу анимации
                    pv.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pv.setAlpha(1);

                            // Включаем анимацию с начала
                            Animation animation = new AlphaAnimation(0.0f, 1.0f);
                            animation.setDuration(1000);
                            pv.startAnimation(animation);
                        }
                    }, 200);


                    AlertDialog.Builder adb = new AlertDialog.Builder(mainAct, R.style.MyAlertDialogStyle);
                    adb.setTitle(R.string.c_ma_clear_field_dialog_title)
                            .setMessage(R.string.c_ma_clear_field_dialog_to_message)
                            .setNegativeButton(R.string.close, null)
                            .setPositiveButton(R.string.c_ma_clear_btn, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    toATV.clearAddress();
                                    recalc();
                                }
                            });
                    adb.show();
                }else{
                    // With more than one destination the add button fades out while the delete
                    // confirmation is shown; both dialog buttons fade it back in.
                    llAddRace.setAlpha(0);
                    Animation llanimation = new AlphaAnimation(1.0f, 0.0f);
                    llanimation.setDuration(200);
                    llAddRace.startAnimation(llanimation);

                    AlertDialog.Builder adb = new AlertDialog.Builder(mainAct, R.style.MyAlertDialogStyle);
                    adb.setTitle(R.string.confirmation)
                            .setMessage(R.string.c_ma_delete_race)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // The row is removed from the three lists at its position - 1
                                    // before the table is updated, keeping them aligned.
                                    toRacesATV.remove(toATV.getPos()-1);
                                    labelsTV.remove(toATV.getPos()-1);
                                    labelsLayouts.remove(toATV.getPos()-1);

                                    TableLayout tl = v.findViewById(R.id.racesTable);
                                    if(tl != null) {
                                        tl.removeView(row);
                                        // Remaining rows are renumbered from 1 and their labels
                                        // recomputed from a fixed character offset.
                                        for (int i = 0; i < toRacesATV.size(); i++) {
                                            toRacesATV.get(i).setPos(i+1);

                                            TextView labelTV = labelsTV.get(i);
                                            labelTV.setText(Character.toString((char) (i + 1041)));
                                        }

                                        // After a deletion there are at most four rows, so adding
                                        // is allowed again.
                                        addRaceBtn.setEnabled(true);

                                        // Последний пункт рисуем с пунктирной связью
                                        labelsLayouts.get(labelsLayouts.size()-1).setBackgroundResource(R.drawable.connection_dotted);

                                        recalc();

                                        llAddRace.setAlpha(1);
                                        Animation llanimation = new AlphaAnimation(0.0f, 1.0f);
                                        llanimation.setDuration(500);
                                        llanimation.setStartOffset(500);
                                        llAddRace.startAnimation(llanimation);
                                    }
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Нужно выключить alpha, чтобы прервать работу анимации
                                    pv.setAlpha(1);

                                    // Включаем анимацию с начала
                                    Animation animation = new AlphaAnimation(0.0f, 1.0f);
                                    animation.setDuration(500);
                                    pv.startAnimation(animation);

                                    llAddRace.setAlpha(1);
                                    Animation llanimation = new AlphaAnimation(0.0f, 1.0f);
                                    llanimation.setDuration(500);
                                    llAddRace.startAnimation(llanimation);
                                }
                            }).setCancelable(false);
                    // Not cancelable, so one of the two buttons always runs and restores the faded
                    // views.
                    adb.show();
                }
            }

            // Tap on a destination opens the picker at this row's position; the reference location
            // is always the city center here, never the device location.
            public void click(){
                final Bundle bundle = new Bundle(); // контейнер для передачи данных в Fragment_GetAddress
                bundle.putInt("city_id", (int)city_id);
                bundle.putString("address", toATV.getAddress());
                bundle.putInt("position", toATV.getPos()); // номер пункта
                bundle.putFloat("lon", toATV.getLon()); // установленная долгота точки (для формы выбора адреса)
                bundle.putFloat("lat", toATV.getLat()); // установленная широта точки (для формы выбора адреса)

                // If the city is not found, 0,0 is sent.
                City city = null; // подставляем в качестве текущего местоположения координаты центра выбранного города
                for(int i=0; i<cities.size(); i++) if(cities.get(i).id == city_id) { city = cities.get(i); break; }
                if(city != null){
                    bundle.putFloat("last_lon", city.center_lon);
                    bundle.putFloat("last_lat", city.center_lat);
                }else{
                    bundle.putFloat("last_lon", 0);
                    bundle.putFloat("last_lat", 0);
                }

                // АНИМАЦИЯ
                Rect r = new Rect();
                final int width = toATV.getMeasuredWidth();
                final int height = toATV.getMeasuredHeight();
                toATV.getDrawingRect(r);
                ScrollView v = (ScrollView) Fragment_NewOrder.this.v;
                if (v != null) {
                    v.offsetDescendantRectToMyCoords(toATV, r);
                }
                bundle.putInt("eLeft", r.left);
                bundle.putInt("eTop", r.top);
                bundle.putInt("eWidth", width);
                bundle.putInt("eHeight", height);

                fragment_get_address = new Fragment_GetAddress();
                fragment_get_address.setArguments(bundle);
                // Opens with fade animations; otherwise it matches the pickup picker transaction.
                mainAct.fm.beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out).add(R.id.content_frame, fragment_get_address).addToBackStack("fragment_get_address").commit();

                // Меняем кнопку навигации
                mainAct.chooseAddressButton.setVisibility(View.VISIBLE);
                mainAct.titleT.setText("Выбор адреса");
                mainAct.titleT.setVisibility(View.VISIBLE);
                mainAct.taxiInfoContainer.setVisibility(View.GONE);
            }
        });
        toATV.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus opens the picker with the field's current text and then forces the soft
                // keyboard.
                if(hasFocus){
                    Bundle bundle = new Bundle(); // контейнер для передачи данных в Fragment_GetAddress
                    bundle.putInt("city_id", (int)city_id);
                    bundle.putString("address", toATV.getText().toString());
                    bundle.putInt("position", toATV.getPos()); // номер пункта
                    fragment_get_address = new Fragment_GetAddress();
                    fragment_get_address.setArguments(bundle);
                    mainAct.fm.beginTransaction().add(R.id.content_frame, fragment_get_address).addToBackStack("fragment_get_address").commit();

                    InputMethodManager imm = (InputMethodManager)mainAct.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(imm != null) imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            }
        });

        final TextView toLabel = row.findViewById(R.id.toLabel);
        if(toLabel != null) {
            Context context = getContext();
            if (context != null) {
                // The label is the first character of first_char shifted by the new position.
                // Example: the third row adds 3 to that character's code.
                toLabel.setText(Character.toString((char) ((context.getString(R.string.first_char).charAt(0) + toRacesATV.size() + 1))));
            }
        }

        TextView labelLayout = row.findViewById(R.id.connect2);
        // Inserted before the table's last child, the same slot clearNewOrderForm counts from.
        int index = address_tbl.getChildCount()-1;
        address_tbl.addView(row, index);

        // Added to all three lists at the same index, after the row is in the table.
        toRacesATV.add(toATV);
        labelsTV.add(toLabel);
        labelsLayouts.add(labelLayout);

        // The previous last row gets a solid connector, and the new last row the dotted one.
        if(labelsLayouts.size() > 1) {
            labelsLayouts.get(labelsLayouts.size() - 2).setBackgroundResource(R.drawable.connection3);
        }
        labelsLayouts.get(labelsLayouts.size()-1).setBackgroundResource(R.drawable.connection_dotted);

        // The button is disabled exactly at the five-row limit checked above.
        if(toRacesATV.size() == 5){ // ограничение количества адресов назначения
            addRaceBtn.setEnabled(false);
        }else{
            addRaceBtn.setEnabled(true);
        }

        return toATV;
    }

    /**
     * Notification from the date-time and options pickers that they wrote a new selection to
     * preferences.
     */
    interface Callbacks {
        void selectionChanged();
    }

    /**
     * Opens the date-time picker over the form. The picker writes the time to preferences; the
     * callback rereads it and either fetches the surcharge for a booked time or drops it and
     * reprices for "now".
     */
    private void chooseTime(){ // открывает выбор даты и времени поездки
        Fragment_GetDateTime fragment_get_dt = new Fragment_GetDateTime();
        fragment_get_dt.callback = new Callbacks() {
            @Override
            public void selectionChanged() {
                SharedPreferences settings = mainAct.sPref;
                loadRideDate(settings);

                if(dtYear != 0) getDeferredIncrease(false);
                else { // "now": no surcharge for a booked time
                    if(requestDeferredIncrease != null) requestDeferredIncrease.cancelRequest();
                    deferredIncreaseId = "";
                    deferred_increase = 0.0f;
                    recalcSumm();
                }
            }
        };

        Bundle bundle = new Bundle();
        // The button's origin is its container's offset plus the button row's offset, both
        // relative to their parents.
        bundle.putInt("eLeft", dateTimeButtonContainer.getLeft() + llButtonsContainer.getLeft());
        bundle.putInt("eTop", dateTimeButtonContainer.getTop() + llButtonsContainer.getTop());
        bundle.putInt("eWidth", dateTimeButtonContainer.getWidth());
        bundle.putInt("eHeight", dateTimeButtonContainer.getHeight());
        fragment_get_dt.setArguments(bundle);
        mainAct.fm.beginTransaction().add(R.id.content_frame, fragment_get_dt).addToBackStack("fragment_datetime").commit();

        mainAct.titleT.setText(R.string.c_ma_travel_date_dialog_title);
        mainAct.titleT.setVisibility(View.VISIBLE);

        // Drawer indicator and call-taxi panel are hidden while the picker is shown.
        mainAct.drawerToggle.setDrawerIndicatorEnabled(false); // скрываем кнопку бокового меню
        mainAct.taxiInfoContainer.setVisibility(View.GONE); // Скрываем кнопку вызова такси
    }

    /**
     * Reads the trip time from preferences and resets it to "now" when it is not in the future,
     * then updates the time button's text.
     */
    private void loadRideDate(SharedPreferences settings){
        dtYear = settings.getInt("dtYear", 0);
        dtMonth = settings.getInt("dtMonth", 0);
        dtDay = settings.getInt("dtDay", 0);
        dtHour = settings.getInt("dtHour", 0);
        dtMinute = settings.getInt("dtMinute", 0);

        // Если время поездки уже наступило, сбрасываем его
        Calendar calendar = Calendar.getInstance();
        // Seconds are zeroed and the same Calendar is reused for the trip time, so only the minute
        // fields decide the comparison.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), 0);
        long currentTime = calendar.getTimeInMillis();

        // A stored dtYear of 0 gives a time far in the past, so it stays 0.
        calendar.set(dtYear, dtMonth-1, dtDay, dtHour, dtMinute);
        long travelTime = calendar.getTimeInMillis();

        // Equal times also count as passed. Example: a trip set for 10:00 read at 10:00 becomes
        // "now".
        if(currentTime >= travelTime){
            dtYear = 0;
        }

        TextView tv_bSetTime = v.findViewById(R.id.bSetTime);
        if(tv_bSetTime != null) {
            if (dtYear != 0) {
                // Same text rule as the confirmation dialog, but formatted with the default
                // locale.
                String timeStr = String.format(Locale.getDefault(), "%02d:%02d", dtHour, dtMinute);

                calendar = Calendar.getInstance();
                String dateTimeStr = "";
                if ((calendar.get(Calendar.YEAR) != dtYear) || (calendar.get(Calendar.MONTH) != dtMonth - 1) || (calendar.get(Calendar.DAY_OF_MONTH) != dtDay)) {
                    dateTimeStr += String.format(Locale.getDefault(), "%02d.%02d.%04d ", dtDay, dtMonth, dtYear);
                }
                dateTimeStr += timeStr;

                tv_bSetTime.setText(dateTimeStr);
                tv_bSetTime.requestLayout();
            } else {
                tv_bSetTime.setText(R.string.fno_travel_date_text_now);
                tv_bSetTime.requestLayout();
            }
        }
    }

    /**
     * Opens the options picker with the selected city, when any city is loaded, and the button's
     * origin; the callback reloads the saved options and reprices without a new distance request.
     */
    private void chooseOptions(){
        // контейнер для передачи данных в Fragment_RideOptions
        Bundle bundle = new Bundle();
        if(citiesAdapter.getCount() > 0) {
            bundle.putSerializable("city", (City) city_spinner.getSelectedItem());
        }
        bundle.putInt("eLeft", optionsButtonContainer.getLeft()+llButtonsContainer.getLeft());
        bundle.putInt("eTop", optionsButtonContainer.getTop()+llButtonsContainer.getTop());
        bundle.putInt("eWidth", optionsButtonContainer.getWidth());
        bundle.putInt("eHeight", optionsButtonContainer.getHeight());

        Fragment_RideOptions fragment_ride_options = new Fragment_RideOptions();
        fragment_ride_options.setArguments(bundle);
        fragment_ride_options.callback = new Callbacks() {
            @Override
            public void selectionChanged() {
                // Загружаем выбранные опции
                SharedPreferences settings = mainAct.sPref;
                loadOptions(settings);
                recalcSumm(); // поскольку клиент мог добавить опции - пересчитываем итоговую сумму
            }
        };
        // Added over the form with a back-stack entry, like the other pickers.
        mainAct.fm.beginTransaction().add(R.id.content_frame, fragment_ride_options).addToBackStack("fragment_ride_options").commit();

        // Скрываем верхнюю панель
        mainAct.titleT.setText(R.string.c_ma_options_dialog_title);
        mainAct.titleT.setVisibility(View.VISIBLE);
        mainAct.taxiInfoContainer.setVisibility(View.GONE);

        // Скрываем кнопку бургера
        mainAct.drawerToggle.setDrawerIndicatorEnabled(false);
    }

    /**
     * Opens the payment picker held by the activity, created once and reused; its result arrives
     * through choosePaymentCallback, which is only set while this form is resumed.
     */
    private void choosePayment(){
        if(mainAct.fragment_payment == null) mainAct.fragment_payment = new Fragment_Payment();

        Bundle bundle = new Bundle();
        bundle.putInt("eLeft", paymentButtonContainer.getLeft()+llButtonsContainer.getLeft());
        bundle.putInt("eTop", paymentButtonContainer.getTop()+llButtonsContainer.getTop());
        bundle.putInt("eWidth", paymentButtonContainer.getWidth());
        bundle.putInt("eHeight", paymentButtonContainer.getHeight());

        // Передаем позицию кнопки для анимации появления
        mainAct.fragment_payment.setArguments(bundle);

        // The same fragment instance gets new arguments on every open.
        mainAct.fm.beginTransaction().add(R.id.content_frame, mainAct.fragment_payment).addToBackStack("fragment_payment").commit();

        // Скрываем верхнюю панель
        mainAct.titleT.setText(R.string.pd_payment_type_title);
        mainAct.titleT.setVisibility(View.VISIBLE);
        mainAct.taxiInfoContainer.setVisibility(View.GONE);

        // Скрываем кнопку бургера
        mainAct.drawerToggle.setDrawerIndicatorEnabled(false);
    }

    /**
     * Unregisters the callbacks set in onResume, cancels only the distance request and saves the
     * form; a running surcharge request is left to finish.
     */
    @Override
    public void onPause() {
        super.onPause();

        mainAct.removeAccountUpdateCallback(accountChangedCallback);
        mainAct.choosePaymentCallback = null;

        if(requestDistance != null) {
            requestDistance.cancelRequest();
            requestDistance = null;
        }
        saveNewOrder();
    }

    /**
     * Saved here as well as in onPause; the order_version guard applies to both.
     */
    @Override
    public void onSaveInstanceState(Bundle outState){
        saveNewOrder();
        super.onSaveInstanceState(outState);
    }

    /**
     * Writes the pickup, non-empty destinations, disclaimer text and options to preferences and
     * marks an order as saved.
     */
    private void saveNewOrder(){ // сохраняет адреса откуда и куда в настройки
        if(mainAct == null || mainAct.sPref == null) return;
        // A stored version newer than the one this form loaded means another screen saved a newer
        // order, so this form writes nothing.
        if(mainAct.sPref.getLong("order_version", 0) > orderVersion) return;

        SharedPreferences.Editor ed = mainAct.sPref.edit(); // записываем данные заказа

        // FROM Adress
        ed.putString("from", fromATV.getAddress()); // запоминаем введенные данные
        // Result code and mode are stored so loadNewOrder can decide whether to recheck or
        // reverse-geocode.
        ed.putString("entrance", fromATV.getEntrance());
        ed.putInt("from_result", fromATV.getResultCode().getRawValue());
        ed.putString("from_mode", fromATV.getMode().toString());
        ed.putFloat("from_lat", fromATV.getLat());
        ed.putFloat("from_lon", fromATV.getLon());

        // TO RACES
        int c = 0;
        // Keys use the row index i; rows that are empty and not in coordinates mode write nothing
        // and are not counted.
        for (int i = 0; i < toRacesATV.size(); i++) {
            AddressTextView toATV = toRacesATV.get(i);
            if((toATV.getMode() == Address.Mode.coordinates) || (!toATV.getAddress().equals(""))) {
                ed.putString("toRaces_" + i, toATV.getAddress()); // запоминаем введенные данные
                ed.putInt("toRaces_results_" + i, toATV.getResultCode().getRawValue());
                ed.putString("toRaces_mode_" + i, toATV.getMode().toString());
                ed.putFloat("toRaces_lat_" + i, toATV.getLat());
                ed.putFloat("toRaces_lon_" + i, toATV.getLon());
                c++;
            }
        }
        ed.putInt("toRacesCount", c);

        // DETAILS
        ed.putString("details", disclaimerTV.getText().toString());

        // Options are stored as JSON, read back by loadOptions.
        ed.putString("selected_options", new Gson().toJson(selectedOptions));

        // loadNewOrder restores the form only while this flag is true; a successful order sets it
        // to false.
        ed.putBoolean("newOrderSaved", true);

        // External service values are saved as 0, so they apply only to the order built after the
        // load that read them.
        ed.putInt("external_service", 0);
        ed.putInt("external_id", 0);

        ed.apply();
    }

    /**
     * Reloads cities, city, external service values and, when a saved order exists, the whole
     * form, rechecking each address. Without a saved order the form is cleared to one empty row.
     * recalc runs either way, and the result is true when at least one destination row exists.
     */
    boolean loadNewOrder(){
        if(mainAct == null || mainAct.sPref == null) return false;

        SharedPreferences sPref = mainAct.sPref;

        // Cities go into both the field and the adapter in the same order, so a spinner position
        // also indexes cities.
        cities.clear();
        citiesAdapter.clear();
        cities = MainActivity.loadCities(sPref);
        citiesAdapter.addAll(cities);

        // Remembered so saveNewOrder can detect a newer saved order.
        orderVersion = sPref.getLong("order_version", 0);

        externalService = sPref.getInt("external_service", 0);
        externalId = sPref.getInt("external_id", 0);

        // -1 means no city was ever saved; then no city is applied here.
        city_id = sPref.getLong("city_id", -1); // получаем сохраненный ранее id города
        if(city_id != -1) setCity();

        // Передаем в fromATV информацию о возможности ручного ввода адреса
        if(cities.size() > 0 && selectedCityPos >= 0) {
            // Tells the pickup field whether the city accepts addresses that failed the check; the
            // send path reads this flag.
            fromATV.allow_arbitrary_addresses = cities.get(selectedCityPos).allow_arbitrary_addresses;
            fromATV.invalidate();
        }

        if(sPref.getBoolean("newOrderSaved", false)) {
            // Восстанавливаем поездку
            clearNewOrderForm(true);

            // Rows are cleared with saveAddresses true, so the date, options and addresses
            // restored below fill an empty table.
            loadRideDate(sPref); // Восстанавливаем дату поездки
            loadOptions(sPref); // Восстанавливаем опции

            // Restores the text saved from disclaimerTV.
            disclaimerTV.setText(sPref.getString("details", "")); // DETAILS

            // FROM
            String from = sPref.getString("from", ""); // получаем сохраненный адрес
            String entrance = sPref.getString("entrance", "");
            float lat = sPref.getFloat("from_lat", 0);
            float lon = sPref.getFloat("from_lon", 0);

            fromATV.setAddress(from);
            fromATV.setEntrance(entrance);

            // Missing keys fall back to unknown and address mode.
            Address.CheckAddressResultCode code = Address.CheckAddressResultCode.valueOf(sPref.getInt("from_result", Address.CheckAddressResultCode.unknown.getRawValue()));
            fromATV.setCheckResult(code);

            String mode = sPref.getString("from_mode", "address");
            fromATV.setMode(Address.Mode.valueOf(mode));

            fromATV.setLat(lat);
            fromATV.setLon(lon);

            // Coordinate points are reverse-geocoded; an empty pickup is filled from the device
            // location; other pickups are rechecked with their saved coordinates.
            if (fromATV.getMode() == Address.Mode.coordinates) {
                getAddressByCoordinates(0, lat, lon);
            }else{
                if (from == null || from.equals("")) {
                    getPickupByLocation();
                }else{
                    mainAct.checkAddress(city_id, from, 0, null, lon, lat, entrance);
                }
            }

            // TO RACES
            int c = sPref.getInt("toRacesCount", 0);
            // Each saved destination gets a new row, and its check or lookup uses position i + 1.
            for(int i=0; i<c; i++){
                String toRacesAddress = sPref.getString("toRaces_"+i, ""); // получаем сохраненный адрес
                AddressTextView toATV = addRace();
                toATV.setAddress(toRacesAddress);

                Address.CheckAddressResultCode toCode = Address.CheckAddressResultCode.valueOf(sPref.getInt("toRaces_results_"+i, Address.CheckAddressResultCode.unknown.getRawValue()));
                toATV.setCheckResult(toCode);

                String toMode = sPref.getString("toRaces_mode_"+i, "address");
                toATV.setMode(Address.Mode.valueOf(toMode));

                float toLat = sPref.getFloat("toRaces_lat_"+i, 0);
                float toLon = sPref.getFloat("toRaces_lon_"+i, 0);

                toATV.setLat(toLat);
                toATV.setLon(toLon);

                if (toATV.getMode() == Address.Mode.coordinates) {
                    getAddressByCoordinates(i+1, toLat, toLon);
                }else{
                    if(!toRacesAddress.equals("")) mainAct.checkAddress(city_id, toRacesAddress, i+1, null, toLon, toLat, "");
                }
            }

            loadPaymentType(sPref);
            changeOptionsBtnIcon();
        }else{
            // Не восстанавливаем заказ
            clearNewOrderForm(false);
        }

        // Recomputes from the restored check results without waiting for the rechecks, which call
        // recalc again as they arrive.
        recalc();

        // false makes onResume add an empty destination row.
        return toRacesATV.size() > 0;
    }

    /**
     * Turns a point into an address for the pickup (pos 0) or destination pos. A non-empty reply
     * switches the field to address mode with result ok; empty replies and errors leave it
     * unchanged.
     */
    private void getAddressByCoordinates(final int pos, float lat, float lon){
        List<HttpRequest.KeyValuePair> getParam = new ArrayList<>(4);
        getParam.add(new HttpRequest.KeyValuePair("lon", String.valueOf(lon)));
        getParam.add(new HttpRequest.KeyValuePair("lat", String.valueOf(lat)));
        getParam.add(new HttpRequest.KeyValuePair("city_id", String.valueOf(city_id)));
        getParam.add(new HttpRequest.KeyValuePair("lang", getString(R.string.lang)));
        // The reply is plain text, so only onStringResult acts.
        HttpRequest request = new HttpRequest("https://" + MainActivity.host + "/ajax/get_address_by_lonlat.php", "POST", getParam, HttpRequest.RequestType.string, new HttpRequest.Callbacks() {
            @Override
            public void onStringResult(String result) {
                if(result != null && !result.equals("")){
                    if(pos == 0){
                        fromATV.setAddress(result);
                        fromATV.setMode(Address.Mode.address);
                        fromATV.setCheckResult(Address.CheckAddressResultCode.ok);
                    }else{
                        // Rows removed while the request was running make pos out of range, and
                        // the reply is dropped.
                        if(pos <= toRacesATV.size()) {
                            toRacesATV.get(pos - 1).setAddress(result);
                            toRacesATV.get(pos - 1).setMode(Address.Mode.address);
                            toRacesATV.get(pos - 1).setCheckResult(Address.CheckAddressResultCode.ok);
                        }
                    }
                }
            }

            @Override
            public void onJSONResult(JSONObject result) {

            }

            @Override
            public void onError(String errorMsg) {

            }

            @Override
            public void onCheck(boolean message) {

            }
        });
        request.start();
    }

    /**
     * Rebuilds paymentInfo from preferences and updates the payment button. It starts from cash
     * and only switches to CARD or OPTION when the saved card or option still exists. Example: a
     * saved card id not among the first account's cards leaves cash.
     */
    private void loadPaymentType(SharedPreferences sPref){
        if(!isAdded()) return;

        // Способ оплаты
        String enumPaymentType = sPref.getString("paymentType", City.PaymentTypes.CASH.name());
        // Reset first so an old card or option never survives a failed match.
        paymentInfo.type = City.PaymentTypes.CASH;
        paymentInfo.optionId = 0;
        paymentInfo.cardInfo = null;

        CarOption.PaymentIcon paymentIcon = CarOption.PaymentIcon.CASH;
        String paymentTitle = "";
        switch(enumPaymentType){

            // Оплата наличными
            case "CASH":
                paymentInfo.type = City.PaymentTypes.CASH;
                break;


            // Оплата с баланса
            case "ACCOUNT":
                paymentInfo.type = City.PaymentTypes.ACCOUNT;
                break;

            // Оплата картой
            case "CARD":
                String cardId = sPref.getString("paymentCardId", "");
                // Cards are looked up only on the first account; with no account the type stays
                // cash.
                if(mainAct.accounts.size() > 0) {
                    for(CardInfo cardInfo : mainAct.accounts.get(0).cards){
                        if(cardInfo.id.equals(cardId)){
                            paymentInfo.type = City.PaymentTypes.CARD;
                            paymentInfo.cardInfo = cardInfo;

                            paymentTitle = cardInfo.number;
                            break;
                        }
                    }
                }
                break;

            case "OPTION":
                long paymentOptionId = sPref.getLong("paymentOptionId", 0);
                // The option must exist in the current city's options, as returned by
                // getOptionById.
                CarOption option = getOptionById(paymentOptionId);
                if(option != null) {
                    paymentInfo.type = City.PaymentTypes.OPTION;
                    paymentInfo.optionId = paymentOptionId;

                    paymentTitle = option.short_title;
                    paymentIcon = option.paymentIcon;
                }
                break;
        }

        // Title and icon default to empty and cash when no card or option matched.
        changePaymentButton(paymentInfo.type, paymentTitle, paymentIcon);
    }

    /**
     * Replaces the selected options with the saved list; with no saved string the current
     * selection is kept, and JSON that parses to null gives an empty list.
     */
    private void loadOptions(SharedPreferences sPref){
        String optionsString = sPref.getString("selected_options", null);
        if(optionsString != null) {
            selectedOptions = new Gson().fromJson(optionsString, CarOptionsList.class);
            if(selectedOptions == null) selectedOptions = new CarOptionsList();
            changeOptionsBtnIcon();
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState){
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Sets the payment button's text and icon; CARD and OPTION use the caller's title, and an
     * option's icon comes from its paymentIcon.
     */
    private void changePaymentButton(City.PaymentTypes paymentType, String paymentTitle, CarOption.PaymentIcon paymentIcon){
        Drawable drawablePayment = null;
        String paymentString = "";

        switch (paymentType){
            case CASH:
                paymentString = getString(R.string.pd_payment_type_cash);
                drawablePayment = VectorDrawableCompat.create(getResources(), R.drawable.ic_payment_cash, mainAct.getTheme());
                break;
            case ACCOUNT:
                paymentString = getString(R.string.pd_payment_type_account);
                drawablePayment = VectorDrawableCompat.create(getResources(), R.drawable.ic_payment_account, mainAct.getTheme());
                break;
            case CARD:
                paymentString = paymentTitle;
                drawablePayment = VectorDrawableCompat.create(getResources(), R.drawable.ic_payment_card, mainAct.getTheme());
                break;
            case OPTION:
                paymentString = paymentTitle;
                switch (paymentIcon) {
                    case CASH:
                        drawablePayment = VectorDrawableCompat.create(getResources(), R.drawable.ic_payment_cash, mainAct.getTheme());
                        break;
                    case ACCOUNT:
                        drawablePayment = VectorDrawableCompat.create(getResources(), R.drawable.ic_payment_account, mainAct.getTheme());
                        break;
                    case CARD:
                        drawablePayment = VectorDrawableCompat.create(getResources(), R.drawable.ic_payment_card, mainAct.getTheme());
                        break;
                    case SBERBANK:
                        drawablePayment = VectorDrawableCompat.create(getResources(), R.drawable.ic_payment_sber, mainAct.getTheme());
                        break;
                    default:
                        drawablePayment = VectorDrawableCompat.create(getResources(), R.drawable.ic_payment_cash, mainAct.getTheme());
                        break;
                }
                break;
            default:
                paymentString = getString(R.string.pd_payment_type_cash);
                drawablePayment = VectorDrawableCompat.create(getResources(), R.drawable.ic_payment_cash, mainAct.getTheme());
                break;
        }

        paymentBtn.setText(paymentString);
        paymentBtn.setCompoundDrawablesWithIntrinsicBounds(null, drawablePayment, null, null);
    }

    /**
     * Applies a new city: clears the form unless it is the first city, makes sure the saved
     * payment type is allowed in the new city, refetches the surcharge for a booked time,
     * reprices, refreshes the account and tells the activity. last_city_id is updated only at the
     * end.
     */
    private void city_changed(long new_city_id){
        // Without a view nothing is applied and last_city_id is unchanged, so the next call with
        // this id does the work.
        if(new_city_id == last_city_id) return;
        if(v == null) return;

        // -1 is the value before any city was applied.
        long old_city_id = last_city_id; // при первой установке города форму не сбрасываем

        if(old_city_id != -1){
            clearNewOrderForm(false);
        }

        // Обновляем информацию о методах оплаты
        City city = cities.get(selectedCityPos);
        // selectedCityPos was set by setCity just before this call.
        if(city != null){
            EnumSet<City.PaymentTypes> possiblePayments = city.paymentTypes;
            String enumPaymentType = mainAct.sPref.getString("paymentType", City.PaymentTypes.CASH.name());
            // A saved payment option must be among the new city's options; a saved plain type must
            // be in the city's allowed set.
            if(enumPaymentType != null && enumPaymentType.equals("OPTION")){
                // Если выбранная опция отсутствует, используем первый доступный способ оплаты
                long paymentOptionId = mainAct.sPref.getLong("paymentOptionId", 0);
                boolean isOptionFound = false;
                for(CarOption option : city.car_options){
                    if(option.extern_id == paymentOptionId){
                        isOptionFound = true;
                        break;
                    }
                }
                // The fallback is the first element of the city's EnumSet, which iterates in enum
                // declaration order; the set must not be empty, since next() would throw
                // NoSuchElementException.
                if(!isOptionFound){
                    SharedPreferences.Editor ed = mainAct.sPref.edit();
                    City.PaymentTypes paymentType = possiblePayments.iterator().next();
                    ed.putString("paymentType", paymentType.name());
                    ed.apply();

                    loadPaymentType(mainAct.sPref);
                }
            }else if(!possiblePayments.contains(City.PaymentTypes.valueOf(enumPaymentType))){
                SharedPreferences.Editor ed = mainAct.sPref.edit();
                City.PaymentTypes paymentType = possiblePayments.iterator().next();
                ed.putString("paymentType", paymentType.name());
                ed.apply();

                loadPaymentType(mainAct.sPref);
            }
        }

        // The surcharge depends on the city, so a booked time needs a new one.
        if(dtYear != 0) getDeferredIncrease(false);

        recalc();
        mainAct.requestAccountInfo(null); // обновляем данные учетной записи
        mainAct.cityChanged(); // уведомляем активити о смене города

        // Set last, so an early return above leaves the old id in place.
        last_city_id = new_city_id;
    }

    /**
     * Selects city_id in the spinner, or the first entry when it is 0 or not found, updates the
     * header's service name and phone, and applies the city through city_changed.
     */
    private void setCity(){ // устанавливаем текущий город в выпадающий список, пересчитываем стоимость поездки
        // A stored 0 leaves city_id at 0, which selects the first entry.
        if(city_id == 0) city_id = mainAct.sPref.getLong("city_id", 0); // получаем сохраненный ранее id города
        if(city_id != 0){
            boolean found = false;

            for(int i = 0; i < citiesAdapter.getCount(); i++){
                City city = citiesAdapter.getItem(i);

                if(city != null) {
                    if(city.id == city_id) {
                        city_spinner.setSelection(i);
                        selectedCityPos = i;
                        found = true;
                        break;
                    }
                }
            }

            // An id not found in the adapter selects the first entry.
            if(!found) {
                city_spinner.setSelection(0);
                selectedCityPos = 0;
            }
        }else{
            city_spinner.setSelection(0);
            selectedCityPos = 0;
        }

        // Записываем в заголовок название службы такси и телефон
        if(citiesAdapter.getCount() > 0){
            // Only runs with at least one city, so getSelectedItem is non-null.
            City city = (City)city_spinner.getSelectedItem();

            mainAct.taxiTitleStr.setText(city.short_taxi_title);
            mainAct.phoneStr.setText(city.phone);

            // city_changed skips the work when this id was already applied.
            city_changed(city_id);
        }
    }

    /**
     * Looks up an option by extern_id among the current city's options only, returning the first
     * match or null when the city or option is missing.
     */
    private CarOption getOptionById(long id){
        for(City city : cities){
            if(city.id == city_id){
                for(CarOption option : city.car_options){
                    if (option.extern_id == id){
                        return option;
                    }
                }
                // Stops after the current city even when no option matched.
                break;
            }
        }
        return null;
    }

    /**
     * Card lists belong to the account, so an account update reloads the payment type, which falls
     * back to cash if the saved card is gone.
     */
    private MainActivity.AccountInfoCallback accountChangedCallback = new MainActivity.AccountInfoCallback() {
        @Override
        public void onAccountUpdate() {
            if(!isDetached()){
                loadPaymentType(mainAct.sPref);
            }
        }
    };

    /**
     * Uses recalc rather than recalcSumm because the card binding id is part of the distance
     * request.
     */
    private MainActivity.ChoosePaymentCallback choosePaymentCallback = new MainActivity.ChoosePaymentCallback() {
        @Override
        public void onChoosed() {
            loadPaymentType(mainAct.sPref);
            recalc();
        }
    };
}
