package ru.selrenia.s201.pilot;

import static org.junit.Assert.assertEquals;

import android.provider.Settings;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import taxiserver.TaxiServer;

/**
 * Does the host's part before the app starts, as a device would: its providers and its ANDROID_ID;
 * starts the taxi server's replacement (stubs/server) the app talks to.
 */
class AppHost {

    /**
     * The controller of the latest start.
     */
    static ActivityController<MainActivity> last;
    /**
     * Every controller started in this test, for closeAll, which clears it.
     */
    static final List<ActivityController<?>> started = new ArrayList<>();

    /** Ends what a test started, as closing the app does, so nothing of it runs into the next test;
     *  then checks that the app made no call on the taxi server over plain http. */
    static void closeAll() throws Exception {
        for (ActivityController<?> controller : started) {
            // A test may already have destroyed its controller, as a restart does. Those are
            // skipped.
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        started.clear();
        // Lets answers to requests still under way land now rather than in the next test.
        settle(1500);
        // The stub's console lists the plain-http calls it saw. The test passes only on an empty
        // answer.
        assertEquals("calls over plain http", "", console("/console/cleartext"));
    }

    static ActivityController<MainActivity> start() throws Exception {
        TaxiServer.ensureStarted();
        // A new process starts with the classes' first static values; Robolectric keeps them from test to test.
        ReflectionHelpers.setStaticField(Fragment_Order.class, "isReceiverRegistered", false);
        // Frames come at the display's pace, as the clock moves: an endless animation (FABProgressCircle's arc)
        // must not run the clock on by itself.
        ShadowChoreographer.setPaused(true);
        // The provider is set up before the activity, as on a device where providers start with
        // the process.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "ru.selrenia.s201.pilot.firebaseinitprovider");
        // The same ANDROID_ID in every test, as one device would report.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets the start's first requests go out and their answers arrive.
        settle(200);
        last = controller;
        started.add(controller);
        return controller;
    }

    /** Runs the main looper, as the device would, until the condition holds (10 s at most). */
    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // 200 steps of 50 ms of looper time, 10 s in all. The real 50 ms sleep lets the request
        // threads make progress, since the looper's clock does not drive them.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Lets the main looper run for a while (background requests and their answers). */
    static void settle(long millis) throws InterruptedException {
        // Runs in 50 ms steps, rounded up: settle(100) is two steps, settle(120) three.
        for (long t = 0; t < millis; t += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    /** Signs in as a user does: the drawer header's add-phone button, the phone, then the code from the SMS. */
    static void signIn(MainActivity activity, String phone) throws Exception {
        activity.findViewById(R.id.bAddPhoneNumber).performClick();
        AppHost.settle(100);
        AlertDialog phoneDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) phoneDialog.findViewById(R.id.phone)).setText(phone);
        phoneDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the code dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.code) != null);
        // The console is asked with the phone in the form the test gives it.
        String code = console("/console/sms?phone=" + phone);
        enterCode((AlertDialog) ShadowDialog.getLatestDialog(), code);
        waitFor("the account", () -> activity.accounts.size() == 1);
        // Time for the header and the balance that follow the account.
        settle(300);
    }

    /** Types the code into the code dialog, as a soft keyboard does (no key events); the app checks it as it changes. */
    static void enterCode(AlertDialog codeDialog, String code) {
        TextView field = codeDialog.findViewById(R.id.code);
        field.setText(code);
    }

    /** A finger's tap on a view: down, then up in the same place. */
    static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // Down and up at (5, 5), inside the view's corner, 50 ms apart and with no move in
        // between, so it is a tap, not a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** Whether a visible text on the screen contains the given text. */
    static boolean shows(MainActivity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    static boolean shows(View view, String text) {
        // A hidden view never counts, nor does one under a hidden parent, nor do their children.
        if (!view.isShown()) return false;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Whether one of the app's requests is still on its way. */
    static boolean requestsUnderWay() {
        // The app's requests run on threads of their own type. A finished one may still be listed,
        // but it is not alive.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof HttpRequest && t.isAlive());
    }

    /** A call on the stub's console (the SMS gateway's outbox, the dispatcher). */
    static String console(String pathAndQuery) throws Exception {
        try (InputStream in = new URL("http://localhost" + pathAndQuery).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
