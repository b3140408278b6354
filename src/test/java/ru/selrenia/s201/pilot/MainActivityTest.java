/*
 * Checks the main screen's layout, location updates across a trip to the system settings and a
 * pause, and the crash handler's report upload. Each test starts MainActivity through AppHost, and
 * settle or waitFor run the main looper until the app's background work has answered; closeAll
 * ends the activity after every test. Positions are fed through the shadowed LocationManager by
 * NewOrderTest's grantLocation and deviceIsAt, and the crash report is read back from the server's
 * console.
 */
package ru.selrenia.s201.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void closeTheApp() throws Exception {
        AppHost.closeAll();
    }

    @Test
    public void startsWithThreeTabsAndFiveDrawerItems() throws Exception {
        MainActivity activity = AppHost.start().get();
        TabLayout tabs = activity.findViewById(R.id.tlMainTabs);
        // The first of the three tabs is the new-order form; the drawer list's adapter holds the
        // five items.
        assertEquals(3, tabs.getTabCount());
        assertEquals(activity.getString(R.string.am_new_order), tabs.getTabAt(0).getText().toString());
        ListView drawer = activity.findViewById(R.id.left_drawer);
        assertEquals(5, drawer.getAdapter().getCount());
    }

    @Test
    public void locationUpdatesStartOnReturnFromTheSettingsAndComeBackAfterAPause() throws Exception {
        NewOrderTest.grantLocation();
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // GPS is off before the start, so the app asks at start to turn location on.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = controller.get();
        // The dialog is found by its text rather than taken as the latest one, since more than one
        // dialog can be open after the start.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> AppHost.shows(d.getWindow().getDecorView(), "Включить определение местоположения?")).findFirst().get();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle(100);
        // The positive button opens the system's location settings for a result; that intent is
        // used below to send the result back.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The user returns with GPS now on but a cancelled result; updates must start anyway,
        // because it is the provider's state that counts.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        NewOrderTest.deviceIsAt(56.2292, 58.00612);
        AppHost.settle(100);
        // deviceIsAt takes longitude first, so 58.00612 is the latitude that must reach
        // currentCoords.
        assertEquals(58.00612, activity.currentCoords.getLatitude(), 0.00001);

        // Updates have to restart after the pause: the second position, latitude 58.01, reaches
        // currentCoords only if they do.
        controller.pause();
        controller.resume();
        NewOrderTest.deviceIsAt(56.25, 58.01);
        AppHost.settle(100);
        assertEquals(58.01, activity.currentCoords.getLatitude(), 0.00001);
    }

    @Test
    public void aCrashIsUploadedWithTheVersionThenHandedOn() throws Exception {
        // The runtime's own handler, which ends the process on a device, and with it any upload still under way;
        // the app's handler hands the exception on to it.
        List<Throwable> handedOn = new ArrayList<>();
        // Records, at the moment the exception is handed on, whether any HttpRequest thread is
        // still alive, that is, whether the upload is still running.
        List<Boolean> uploadingWhenHandedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            handedOn.add(e);
            uploadingWhenHandedOn.add(AppHost.requestsUnderWay());
        });
        AppHost.start();
        // The start's own requests are waited out first, so that any request seen alive later can
        // only be the crash upload.
        AppHost.waitFor("the start's requests", () -> !AppHost.requestsUnderWay());
        // A thread with a looper that dies of an exception: the upload's answer (and the handler's exit) would come
        // on that looper, which no longer runs.
        Thread crashing = new Thread(() -> {
            // Looper.prepare gives the thread a looper that never runs, so nothing the upload
            // posts back to this thread would ever be handled.
            Looper.prepare();
            throw new IllegalStateException("Сбой для проверки");
        });
        crashing.start();
        crashing.join();
        // The report reaches the server's crash console with the exception's message, the app's
        // version and its program name.
        AppHost.waitFor("the report", () -> OrdersTest.console("/console/crashes").contains("Сбой для проверки"));
        String report = OrdersTest.console("/console/crashes");
        assertTrue(report, report.contains("version=[156]") && report.contains("prog=[SelreNia]"));
        assertEquals("Сбой для проверки", handedOn.get(0).getMessage());
        // false means the upload had already finished when the runtime's handler got the
        // exception; on a device, that handler ends the process.
        assertEquals(false, uploadingWhenHandedOn.get(0));
    }
}
