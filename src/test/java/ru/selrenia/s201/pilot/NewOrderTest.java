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
import android.widget.FrameLayout;
import android.widget.Spinner;

import org.osmdroid.views.MapView;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The new-order form: addresses, map, location, entrance, destinations, options, time, payment, price, sending. */
@RunWith(RobolectricTestRunner.class)
public class NewOrderTest {

    static MainActivity startWithCities() throws Exception {
        MainActivity activity = AppHost.start().get();
        Spinner cities = activity.findViewById(R.id.city_spinner);
        AppHost.waitFor("the cities", () -> cities.getCount() == 2);
        AppHost.settle(200);
        return activity;
    }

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
        assertEquals("Пермь, ", screen.addressATV.getText().toString());
        screen.addressATV.setText("Пермь, лени");
        AppHost.waitFor("suggestions", () -> screen.addressATV.isPopupShowing() && screen.addressATV.getAdapter().getCount() == 1);
        AppHost.settle(100);
        screen.addressATV.setListSelection(0);
        screen.addressATV.performCompletion();
        AppHost.waitFor("the check", () -> screen.addressATV.getText().toString().equals("Пермь, улица Ленина, "));
        screen.addressATV.append("10");
        AppHost.settle(500);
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
        MapView map = (MapView) ((FrameLayout) screen.getView().findViewById(R.id.OSM)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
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
        assertEquals(zoom + 1, map.getZoomLevelDouble(), 0.01);
        screen.getView().findViewById(R.id.bZoomOut).performClick();
        AppHost.settle(600);
        screen.getView().findViewById(R.id.bZoomOut).performClick();
        AppHost.settle(600);
        assertEquals(zoom - 1, map.getZoomLevelDouble(), 0.01);
    }

    @Test
    public void myLocationMovesTheMapThereAndFillsTheFieldWithThatAddress() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        MainActivity activity = startWithCities();
        Fragment_GetAddress screen = openAddressScreen(activity, activity.findViewById(R.id.from));
        screen.getView().findViewById(R.id.fabMyLocation).performClick();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLongitude(56.2292);
        here.setLatitude(58.00612);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        AppHost.waitFor("the address", () -> screen.addressATV.getText().toString().equals("Пермь, улица Пушкина, 12"));
        MapView map = (MapView) ((FrameLayout) screen.getView().findViewById(R.id.OSM)).getChildAt(0);
        AppHost.waitFor("the map", () -> Math.abs(map.getMapCenter().getLatitude() - 58.00612) < 0.0002);
        assertEquals(58.00612, map.getMapCenter().getLatitude(), 0.0002);
        assertEquals(56.2292, map.getMapCenter().getLongitude(), 0.0002);
    }
}
