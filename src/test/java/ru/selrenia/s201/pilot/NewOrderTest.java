/*
 * Covers the new-order form against the local taxi server: the address screen (typing, the map,
 * location, entrances), the destinations table, nearby cars and the city choice. It also covers
 * the price as options, booked time and payment change it, and sending the order. Static helpers
 * here are shared with other tests: startWithCities and startWithRoute set up a known state,
 * enterAddress and openAddressScreen drive the address screen, and grantLocation and deviceIsAt
 * feed the shadowed location service. Prices are checked against a base price read first, so the
 * checks hold whatever the route costs.
 */
package ru.selrenia.s201.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;


import java.util.Calendar;
import android.widget.Spinner;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The new-order form: addresses, map, location, entrance, destinations, options, time, payment, price, sending. */
@RunWith(RobolectricTestRunner.class)
public class NewOrderTest {

    @After
    public void closeTheApp() throws Exception {
        AppHost.closeAll();
    }

    /**
     * Starts the app and waits until the city spinner holds both cities, then waits 200 ms more so
     * that whatever the city's selection starts has run.
     */
    static MainActivity startWithCities() throws Exception {
        MainActivity activity = AppHost.start().get();
        Spinner cities = activity.findViewById(R.id.city_spinner);
        AppHost.waitFor("the cities", () -> cities.getCount() == 2);
        AppHost.settle(200);
        return activity;
    }

    /**
     * Touches the field as a finger does rather than calling performClick, then returns the
     * fragment that has taken the form's place in the content frame.
     */
    static Fragment_GetAddress openAddressScreen(MainActivity activity, AddressTextView field) throws Exception {
        AppHost.tap(field);
        AppHost.settle(700);
        return (Fragment_GetAddress) activity.fm.findFragmentById(R.id.content_frame);
    }

    @Test
    public void addressByTypingFillsTheFieldMarkedByTheCheck() throws Exception {
        MainActivity activity = startWithCities();
        AddressTextView from = activity.findViewById(R.id.from);
        Fragment_GetAddress screen = openAddressScreen(activity, from);
        // The field opens with the city's name and a comma, ready for the street.
        assertEquals("Пермь, ", screen.addressATV.getText().toString());
        screen.addressATV.setText("Пермь, лени");
        // Typing part of a street name brings exactly one suggestion from the server.
        AppHost.waitFor("suggestions", () -> screen.addressATV.isPopupShowing() && screen.addressATV.getAdapter().getCount() == 1);
        AppHost.settle(100);
        screen.addressATV.setListSelection(0);
        // Choosing the suggestion fills in the street and leaves the house number to be typed; the
        // check's result shows in the text.
        screen.addressATV.performCompletion();
        AppHost.waitFor("the check", () -> screen.addressATV.getText().toString().equals("Пермь, улица Ленина, "));
        screen.addressATV.append("10");
        AppHost.settle(500);
        // The toolbar's OK writes the address into the field that was tapped and checks it, and
        // the check's result must be ok.
        activity.chooseAddressButton.performClick();
        AppHost.waitFor("the field", () -> from.getAddress().equals("Пермь, улица Ленина, 10"));
        assertEquals(Address.CheckAddressResultCode.ok, from.getResultCode());
        AppHost.settle(800);
        assertTrue(activity.fm.findFragmentById(R.id.content_frame) instanceof Fragment_Main);
    }

    @Test
    public void draggingTheMapFillsTheFieldWithItsCentresAddressAndTheButtonsZoom() throws Exception {
        MainActivity activity = startWithCities();
        Fragment_GetAddress screen = openAddressScreen(activity, activity.findViewById(R.id.from));
        // The MapView is the first child of the OSM frame.
        MapView map = (MapView) ((FrameLayout) screen.getView().findViewById(R.id.OSM)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // A drag of 100 px upward, in five 20 px steps, moves the map; the app then fills the
        // field with the address at the new centre, whose latitude lies below 58.0105.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 200, 0));
        for (int i = 1; i <= 5; i++) {
            map.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 150, 200 - i * 20, 0));
        }
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 150, 100, 0));
        AppHost.waitFor("the address", () -> screen.addressATV.getText().toString().startsWith("Пермь, улица Ленина, "));
        assertTrue(map.getMapCenter().getLatitude() < 58.0105);

        double zoom = map.getZoomLevelDouble();
        screen.getView().findViewById(R.id.bZoomIn).performClick();
        AppHost.settle(600);
        // One zoom-in adds one level, and two zoom-outs then leave the map one level below the
        // start: zoom + 1 - 2 = zoom - 1.
        assertEquals(zoom + 1, map.getZoomLevelDouble(), 0.01);
        screen.getView().findViewById(R.id.bZoomOut).performClick();
        AppHost.settle(600);
        screen.getView().findViewById(R.id.bZoomOut).performClick();
        AppHost.settle(600);
        assertEquals(zoom - 1, map.getZoomLevelDouble(), 0.01);
    }

    /** The device's position, as its location provider reports it (permission granted, GPS on). */
    static void grantLocation() {
        Application app = RuntimeEnvironment.getApplication();
        // Grants the fine-location permission and the GPS feature; whether the GPS provider is on
        // is set separately on the LocationManager's shadow.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
    }

    /**
     * Takes longitude first, then latitude, so deviceIsAt(56.2292, 58.00612) places the device at
     * latitude 58.00612. The fix carries the current time.
     */
    static void deviceIsAt(double lon, double lat) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLongitude(lon);
        here.setLatitude(lat);
        here.setTime(System.currentTimeMillis());
        Application app = RuntimeEnvironment.getApplication();
        // simulateLocation passes the fix to the listeners registered with the shadowed
        // LocationManager.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    @Test
    public void myLocationMovesTheMapThereAndFillsTheFieldWithThatAddress() throws Exception {
        grantLocation();
        MainActivity activity = startWithCities();
        Fragment_GetAddress screen = openAddressScreen(activity, activity.findViewById(R.id.from));
        // The fix is sent only after the click, so the app must already be listening by then and
        // use the first fix that comes.
        screen.getView().findViewById(R.id.fabMyLocation).performClick();
        deviceIsAt(56.2292, 58.00612);
        // The address of that point comes back from the server, and the map then centres on it to
        // within 0.0002 degrees.
        AppHost.waitFor("the address", () -> screen.addressATV.getText().toString().equals("Пермь, улица Пушкина, 12"));
        MapView map = (MapView) ((FrameLayout) screen.getView().findViewById(R.id.OSM)).getChildAt(0);
        AppHost.waitFor("the map", () -> Math.abs(map.getMapCenter().getLatitude() - 58.00612) < 0.0002);
        assertEquals(58.00612, map.getMapCenter().getLatitude(), 0.0002);
        assertEquals(56.2292, map.getMapCenter().getLongitude(), 0.0002);
    }

    /** Types a whole address on the address screen and confirms it with the toolbar's OK. */
    static void enterAddress(MainActivity activity, AddressTextView field, String address) throws Exception {
        Fragment_GetAddress screen = openAddressScreen(activity, field);
        // The whole address is typed at once, with no suggestion chosen.
        screen.addressATV.setText(address);
        AppHost.settle(300);
        activity.chooseAddressButton.performClick();
        // Waits first for the field, then for the form to return, so the next step starts from
        // Fragment_Main.
        AppHost.waitFor("the address " + address, () -> field.getAddress().equals(address));
        AppHost.waitFor("the form", () -> activity.fm.findFragmentById(R.id.content_frame) instanceof Fragment_Main);
    }

    /**
     * The table's children are the destinations plus two other rows: one destination gives 3
     * children and five give 7. Destination n is child n + 1, so destination(activity, 0) is child
     * 1.
     */
    static AddressTextView destination(MainActivity activity, int row) {
        TableLayout races = activity.findViewById(R.id.racesTable);
        return races.getChildAt(row + 1).findViewById(R.id.toATV);
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void entranceFromTheListOrCustomIsShownWithThePickup() throws Exception {
        MainActivity activity = startWithCities();
        AddressTextView from = activity.findViewById(R.id.from);
        enterAddress(activity, from, "Пермь, улица Ленина, 10");
        Fragment_GetAddress screen = openAddressScreen(activity, from);
        AppHost.waitFor("the entrance card", () -> screen.entranceCard.getVisibility() == View.VISIBLE);
        Spinner entrances = screen.getView().findViewById(R.id.spEntrance);
        // Picks position 2 in the entrance list, which appears after the pickup as "/ 2".
        entrances.setSelection(2);
        AppHost.settle(200);
        activity.chooseAddressButton.performClick();
        AppHost.waitFor("the entrance", () -> from.getText().toString().equals("Пермь, улица Ленина, 10 / 2"));
        AppHost.settle(800);

        Fragment_GetAddress again = openAddressScreen(activity, from);
        Spinner list = again.getView().findViewById(R.id.spEntrance);
        AppHost.waitFor("the entrance card", () -> again.entranceCard.getVisibility() == View.VISIBLE);
        // Reopened, the screen selects the saved entrance again.
        assertEquals("2", list.getSelectedItem());
        // The last item in the list opens the field for a custom entrance.
        list.setSelection(list.getCount() - 1);
        AppHost.settle(200);
        TextView custom = again.getView().findViewById(R.id.tvEntrance);
        assertEquals(View.VISIBLE, custom.getVisibility());
        custom.setText("3А");
        again.getView().findViewById(R.id.bSaveCustomEntrance).performClick();
        AppHost.settle(200);
        // Saving adds the custom entrance to the list and selects it, so "3А" then follows the
        // address.
        assertEquals("3А", list.getSelectedItem());
        activity.chooseAddressButton.performClick();
        AppHost.waitFor("the custom entrance", () -> from.getText().toString().equals("Пермь, улица Ленина, 10 / 3А"));
    }

    @Test
    public void upToFiveDestinationsAndSwipingOneAwayDeletesIt() throws Exception {
        MainActivity activity = startWithCities();
        TableLayout races = activity.findViewById(R.id.racesTable);
        // Four adds to the single destination make five; with the table's two other rows that
        // gives 7 children, and the fifth destination (child 5) is labelled Е.
        for (int i = 0; i < 4; i++) activity.findViewById(R.id.addRaceBtn).performClick();
        AppHost.settle(300);
        assertEquals(7, races.getChildCount());
        assertEquals("Е", ((TextView) races.getChildAt(5).findViewById(R.id.toLabel)).getText().toString());
        // A sixth destination is refused with a dialog, and the table stays at 7 rows.
        activity.findViewById(R.id.addRaceBtn).performClick();
        AppHost.settle(100);
        assertEquals("Больше адресов добавить нельзя", message(latestDialog()));
        assertEquals(7, races.getChildCount());

        AddressTextView second = destination(activity, 1);
        long t = SystemClock.uptimeMillis();
        // A finger's slight move to the right is no swipe.
        AddressTextView last = destination(activity, 4);
        // A 3 px move, then a cancel, is not a swipe: the latest dialog is still the refusal, so
        // no delete was asked.
        last.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        last.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 8, 5, 0));
        last.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_CANCEL, 8, 5, 0));
        AppHost.settle(300);
        assertEquals("Больше адресов добавить нельзя", message(latestDialog()));
        // A move of the field's full width to the right is a swipe, and it asks to delete that
        // destination.
        second.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        second.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 5 + second.getWidth(), 5, 0));
        AppHost.settle(300);
        AlertDialog confirm = latestDialog();
        assertEquals("Удалить этот адрес?", message(confirm));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle(500);
        // One row fewer, and the labels close up: child 2, now the former third destination, is
        // labelled В.
        assertEquals(6, races.getChildCount());
        assertEquals("В", ((TextView) races.getChildAt(2).findViewById(R.id.toLabel)).getText().toString());
    }

    @Test
    public void nearbyCarsAreShownOnThePickupMap() throws Exception {
        MainActivity activity = startWithCities();
        Fragment_GetAddress screen = openAddressScreen(activity, activity.findViewById(R.id.from));
        MapView map = (MapView) ((FrameLayout) screen.getView().findViewById(R.id.OSM)).getChildAt(0);
        // At least three car markers appear over the map once the drivers are loaded.
        AppHost.waitFor("the cars", () -> map.getOverlays().stream().filter(o -> o instanceof Marker).count() >= 3);

        // Stopped, the cars leave the map; started again while a request is on its way, the updates go on, each car once.
        NearestDrivers cars = ReflectionHelpers.getField(screen, "nearestDrivers");
        // Stopping removes the markers at once, with no wait.
        cars.stop_update();
        assertEquals(0, map.getOverlays().stream().filter(o -> o instanceof Marker).count());
        // A quick start, stop, start: an answer from the first start may still arrive, and its
        // cars must not be added on top of the second start's, so the markers must equal the
        // drivers.
        cars.start_update();
        cars.stop_update();
        cars.start_update();
        AppHost.waitFor("the cars again", () -> cars.drivers.size() >= 3);
        assertEquals(cars.drivers.size(), map.getOverlays().stream().filter(o -> o instanceof Marker).count());
    }

    @Test
    public void aSavedCityTheServerNoLongerListsGivesWayToTheFirst() throws Exception {
        // Saves a city id, 99, that the server does not list; on start the first city is selected
        // and its short title shown instead.
        RuntimeEnvironment.getApplication().getSharedPreferences("SelreNia", Context.MODE_PRIVATE).edit().putLong("city_id", 99).apply();
        MainActivity activity = startWithCities();
        Spinner cities = activity.findViewById(R.id.city_spinner);
        assertEquals(0, cities.getSelectedItemPosition());
        assertEquals(((City) cities.getSelectedItem()).short_taxi_title, activity.taxiTitleStr.getText().toString());
    }

    @Test
    public void priceFollowsTheAddressesAndSurvivesARestart() throws Exception {
        ActivityController<MainActivity> first = AppHost.start();
        MainActivity activity = first.get();
        AppHost.waitFor("the cities", () -> ((Spinner) activity.findViewById(R.id.city_spinner)).getCount() == 2);
        AppHost.settle(200);
        // With no addresses yet, the price is by the taximeter.
        assertEquals("По таксометру", text(activity, R.id.priceStr));
        enterAddress(activity, activity.findViewById(R.id.from), "Пермь, улица Ленина, 10");
        enterAddress(activity, destination(activity, 0), "Пермь, улица Пушкина, 100");
        // Two checked addresses give a fixed price in whole rubles and a distance with two
        // decimals.
        AppHost.waitFor("the fixed price", () -> text(activity, R.id.priceStr).matches("[0-9]+ ₽"));
        assertTrue(text(activity, R.id.distStr).matches("[0-9]+,[0-9]{2} км "));
        assertEquals("Цена фиксирована, см. правила", text(activity, R.id.disclaimerTV));
        String fixed = text(activity, R.id.priceStr);

        // This destination gives an estimate instead: a minimum price starting with "от", and a
        // distance marked as out of town.
        enterAddress(activity, destination(activity, 0), "Пермь, улица Мира");
        AppHost.waitFor("the estimate", () -> text(activity, R.id.priceStr).matches("от [0-9]+ ₽"));
        assertTrue(text(activity, R.id.distStr).contains("за городом"));
        assertTrue(text(activity, R.id.disclaimerTV).startsWith("Минимальная стоимость"));
        enterAddress(activity, destination(activity, 0), "Пермь, улица Пушкина, 100");
        // Going back to the first route gives the same fixed price again.
        AppHost.waitFor("the fixed price", () -> text(activity, R.id.priceStr).equals(fixed));
        first.pause().stop().destroy();

        MainActivity restarted = AppHost.start().get();
        AppHost.waitFor("the restored price", () -> text(restarted, R.id.priceStr).equals(fixed));
        // The restarted form restores the price and a single destination row (three children in
        // all).
        assertEquals(3, ((TableLayout) restarted.findViewById(R.id.racesTable)).getChildCount());
    }

    @Test
    public void thePickupFromTheLocationIsCheckedSoThePriceComes() throws Exception {
        grantLocation();
        MainActivity activity = startWithCities();
        deviceIsAt(56.2292, 58.00612);
        AddressTextView from = activity.findViewById(R.id.from);
        // With the permission granted and a fix received, the pickup is filled from the location
        // without the address screen being opened.
        AppHost.waitFor("the pickup", () -> from.getAddress().equals("Пермь, улица Пушкина, 12"));
        enterAddress(activity, destination(activity, 0), "Пермь, улица Ленина, 30");
        AppHost.waitFor("the price", () -> text(activity, R.id.priceStr).matches("[0-9]+ ₽"));
        // The located address is checked just like a typed one, which is what lets a fixed price
        // come.
        assertEquals(Address.CheckAddressResultCode.ok, from.getResultCode());
    }

    /**
     * Pickup and one destination, then a wait for the fixed price; the tests that change the price
     * start from here.
     */
    static MainActivity startWithRoute() throws Exception {
        MainActivity activity = startWithCities();
        enterAddress(activity, activity.findViewById(R.id.from), "Пермь, улица Ленина, 10");
        enterAddress(activity, destination(activity, 0), "Пермь, улица Пушкина, 100");
        AppHost.waitFor("the fixed price", () -> text(activity, R.id.priceStr).matches("[0-9]+ ₽"));
        return activity;
    }

    static int price(MainActivity activity) {
        // Keeps only the digits, so "350 ₽" and "от 350 ₽" both give 350.
        return Integer.parseInt(text(activity, R.id.priceStr).replaceAll("[^0-9]", ""));
    }

    @Test
    public void rideOptionsChangeThePrice() throws Exception {
        MainActivity activity = startWithRoute();
        int base = price(activity);
        chooseOptions(activity, 0, 1);
        // Row 0 adds a flat 50 and row 1 adds a tenth of the base, rounded: for a base of 347 that
        // is 347 + 50 + 35 = 432.
        AppHost.waitFor("the new price", () -> price(activity) == base + 50 + Math.round(base * 0.1f));
    }

    /** The options button, the options' rows ticked, save. */
    static void chooseOptions(MainActivity activity, int... rows) throws Exception {
        activity.findViewById(R.id.bOptions).performClick();
        AppHost.settle(800);
        ListView options = activity.findViewById(R.id.lvOptions);
        // Ticks each listed row's checkbox in turn; getChildAt counts only the rows laid out, so
        // the rows must be on screen.
        for (int row : rows) options.getChildAt(row).findViewById(R.id.cbOption).performClick();
        activity.findViewById(R.id.bSave).performClick();
        AppHost.waitFor("the form", () -> activity.fm.findFragmentById(R.id.content_frame) instanceof Fragment_Main);
    }

    @Test
    public void bookedTimeAddsItsSurchargeFromTheServer() throws Exception {
        MainActivity activity = startWithRoute();
        int base = price(activity);
        bookTomorrowAt(activity, 14, 30);
        // Booking adds a surcharge of 40 to the price, and the time button then shows the booked
        // hour.
        AppHost.waitFor("the surcharge", () -> price(activity) == base + 40);
        assertTrue(text(activity, R.id.bSetTime).contains("14:30"));
    }

    /** The time button, the booked mode, tomorrow at the given time, save. */
    static void bookTomorrowAt(MainActivity activity, int hour, int minute) throws Exception {
        activity.findViewById(R.id.bSetTime).performClick();
        AppHost.settle(800);
        ListView modes = activity.findViewById(R.id.lvRideTimeMode);
        // Item 1 of the mode list is the booked mode, whose date and time pickers are set next.
        modes.performItemClick(modes.getChildAt(1), 1, 1);
        Calendar tomorrow = Calendar.getInstance();
        // Tomorrow, so the booked time lies in the future whatever the hour is now.
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        DatePicker date = activity.findViewById(R.id.date_picker);
        date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        TimePicker time = activity.findViewById(R.id.time_picker);
        time.setHour(hour);
        time.setMinute(minute);
        activity.findViewById(R.id.bSave).performClick();
        AppHost.waitFor("the form", () -> activity.fm.findFragmentById(R.id.content_frame) instanceof Fragment_Main);
    }

    @Test
    public void paymentChoiceIsShownAndThePriceFollowsIt() throws Exception {
        MainActivity activity = startWithRoute();
        // Payment choices are offered to a signed-in user, and three of them are listed.
        AppHost.signIn(activity, "9001114401");
        int base = price(activity);
        activity.findViewById(R.id.bPayment).performClick();
        AppHost.settle(800);
        ListView payments = activity.findViewById(R.id.lvPaymentTypes);
        assertEquals(3, payments.getCount());
        // Item 1, by bill, leaves the price as it was.
        payments.performItemClick(payments.getChildAt(1), 1, 1);
        AppHost.waitFor("the form", () -> activity.fm.findFragmentById(R.id.content_frame) instanceof Fragment_Main);
        assertEquals("Счёт", text(activity, R.id.bPayment));
        AppHost.waitFor("the price", () -> text(activity, R.id.priceStr).equals(base + " ₽"));

        activity.findViewById(R.id.bPayment).performClick();
        AppHost.settle(800);
        ListView again = activity.findViewById(R.id.lvPaymentTypes);
        // Item 2, card to the driver, adds 20 to the price.
        again.performItemClick(again.getChildAt(2), 2, 2);
        AppHost.settle(1000);
        assertEquals("Карта водителю", text(activity, R.id.bPayment));
        AppHost.waitFor("the option's price", () -> price(activity) == base + 20);
    }

    @Test
    public void sendingShowsTheSummaryThenStoresTheOrderAndOpensIt() throws Exception {
        MainActivity activity = startWithRoute();
        activity.findViewById(R.id.sendOrderBtn).performClick();
        AppHost.settle(200);
        AlertDialog phone = latestDialog();
        // Not signed in, sending asks for the phone first; that dialog is closed and the user then
        // signs in the usual way.
        assertTrue(phone.findViewById(R.id.phone) != null);
        phone.dismiss();
        AppHost.signIn(activity, "9001114402");
        int price = price(activity);

        activity.findViewById(R.id.sendOrderBtn).performClick();
        AppHost.settle(300);
        AlertDialog summary = latestDialog();
        // The summary shows the form's price with no space before ₽, and the 100 bonuses of a new
        // account.
        assertEquals(price + "₽", ((TextView) summary.findViewById(R.id.tvPriceStr)).getText().toString().trim());
        assertEquals("Доступно бонусов: 100", ((TextView) summary.findViewById(R.id.tvBonusesAll)).getText().toString());
        LinearLayout route = summary.findViewById(R.id.llAddressesLayout);
        assertEquals("Пермь, улица Ленина, 10", ((TextView) route.getChildAt(0).findViewById(R.id.tvAddress)).getText().toString());
        summary.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming opens the order's screen, which shows the search for a car and the route's
        // destination.
        AppHost.waitFor("the order screen", () -> AppHost.shows(activity, "Ищем машину"));
        assertTrue(AppHost.shows(activity, "Пермь, улица Пушкина, 100"));
    }

    @Test
    public void anOrderWithAnOptionAndABookedTimeKeepsTheSummarysPriceInMyOrders() throws Exception {
        MainActivity activity = startWithRoute();
        AppHost.signIn(activity, "9001114404");
        int base = price(activity);
        chooseOptions(activity, 0);
        bookTomorrowAt(activity, 14, 30);
        activity.findViewById(R.id.sendOrderBtn).performClick();
        AppHost.settle(300);
        AlertDialog summary = latestDialog();
        String agreed = ((TextView) summary.findViewById(R.id.tvPriceStr)).getText().toString().trim();
        // The agreed price is the base plus 50 for the option and 40 for the booked time, and My
        // orders must show the same text.
        assertEquals((base + 50 + 40) + "₽", agreed);
        summary.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor("the order screen", () -> activity.fm.findFragmentById(R.id.content_frame) instanceof Fragment_Order);
        activity.onBackPressed();
        // Back from the order screen leads to My orders, which lists this one order.
        AppHost.waitFor("My orders", () -> activity.findViewById(R.id.ordersListView) != null
                && ((RecyclerView) activity.findViewById(R.id.ordersListView)).getChildCount() == 1);
        assertEquals(agreed, OrdersTest.itemText(activity.findViewById(R.id.ordersListView), 0, R.id.fixPriceStr));
    }

    @Test
    public void anOrderTheServerRefusesShowsItsError() throws Exception {
        MainActivity activity = startWithRoute();
        AppHost.signIn(activity, "9001114403");
        // The same phone signs in on another device: this device's key is no longer valid.
        TaxiServerCalls.signInElsewhere("+79001114403");
        activity.findViewById(R.id.sendOrderBtn).performClick();
        AppHost.settle(300);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for a showing dialog that has no price view, that is, one that is not the summary:
        // it is the server's refusal.
        AppHost.waitFor("the error", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && latestDialog().findViewById(R.id.tvPriceStr) == null && latestDialog().isShowing());
        assertEquals("Войдите по номеру телефона, чтобы заказать такси", message(latestDialog()));
    }
}
