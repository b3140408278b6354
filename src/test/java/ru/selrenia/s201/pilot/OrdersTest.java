/*
 * Drives the app under Robolectric through the passenger's order lifecycle: the "My orders" list
 * and its paging, the order screen, cancelling, rating a ride, push notifications, the
 * active-order banner and order deep links. Each test signs in with its own phone number, places
 * orders through TaxiServerCalls, moves them along with TaxiServerCalls.advance, and then polls
 * the UI with AppHost.waitFor until the expected text or state appears. The static helpers are
 * shared with other test classes and can be chained: signedIn, then openMyOrders, then openOrder.
 * AppHost.closeAll after every test tears down whatever activities the test registered.
 */
package ru.selrenia.s201.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.text.SimpleDateFormat;
import java.util.Date;

/** My orders, the order screen, cancelling, rating, notifications, the active-order banner, order links. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

    /**
     * JUnit runs this after every test, failed ones included, so activities registered with
     * AppHost by one test are closed before the next test starts.
     */
    @After
    public void closeTheApp() throws Exception {
        AppHost.closeAll();
    }

    /**
     * Opens the app with its city list loaded, signs in with the given number and dismisses any
     * dialogs left over. Tests such as the list test count exactly the orders they placed, so each
     * test passes a number no other test uses.
     */
    static MainActivity signedIn(String phone) throws Exception {
        MainActivity activity = NewOrderTest.startWithCities();
        AppHost.signIn(activity, phone);
        ShadowDialogs.dismissAll();
        return activity;
    }

    /**
     * Tab index 1 is the orders tab. The list may still be empty after the 500 ms settle, so
     * callers wait for their item count themselves.
     */
    static RecyclerView openMyOrders(MainActivity activity) throws Exception {
        ((TabLayout) activity.findViewById(R.id.tlMainTabs)).getTabAt(1).select();
        AppHost.settle(500);
        return activity.findViewById(R.id.ordersListView);
    }

    /**
     * getChildAt counts attached row views, not adapter positions. The result matches an adapter
     * position only while the list is scrolled to the top and the row is laid out.
     */
    static String itemText(RecyclerView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void myOrdersListsNewestFirstWithStatusesAndRefreshesOnPull() throws Exception {
        MainActivity activity = signedIn("9001115501");
        // Two orders are placed, and the list must show the later one (Мира) at row 0 and the
        // earlier one (Ленина) at row 1.
        String older = TaxiServerCalls.placeOrder(activity, "Пермь, улица Ленина, 10", "Пермь, улица Пушкина, 20");
        TaxiServerCalls.placeOrder(activity, "Пермь, улица Мира, 5", "Пермь, Вокзал Пермь-II");
        RecyclerView list = openMyOrders(activity);
        AppHost.waitFor("the orders", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);
        assertTrue(AppHost.shows(list.getChildAt(0), "Пермь, улица Мира, 5"));
        assertTrue(AppHost.shows(list.getChildAt(1), "Пермь, улица Ленина, 10"));
        assertEquals("Ищем машину", itemText(list, 1, R.id.statusStr));

        // Only the older order is advanced, so after the refresh only row 1 should change its
        // status.
        TaxiServerCalls.advance(older);
        SwipeRefreshLayout pull = activity.findViewById(R.id.srlOrdersList);
        // Builds a synthetic pull-down: a DOWN event at y=50, ten MOVEs 40 px apart ending at
        // y=450, then an UP at 250 ms. That is a 400 px drag, which the test relies on to start
        // the SwipeRefreshLayout refresh.
        long t = SystemClock.uptimeMillis();
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int i = 1; i <= 10; i++) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 100, 50 + i * 40, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, 100, 450, 0));
        // The new status only arrives through the refresh, so this wait fails if the pull gesture
        // did not trigger a reload.
        AppHost.waitFor("the driver", () -> itemText(list, 1, R.id.statusStr).startsWith("Машина назначена"));
        assertTrue(itemText(list, 1, R.id.carInfoStr).contains(" гос. номер "));
    }

    @Test
    public void myOrdersLoadsThePagesPastTheFirstListingEachOrderOnce() throws Exception {
        MainActivity activity = signedIn("9001115509");
        // 31 orders with pages of 15 give 15 + 15 + 1. The three waits below expect 15, then 30,
        // then 31 items.
        for (int i = 1; i <= 31; i++) TaxiServerCalls.placeOrder(activity, "Пермь, улица Ленина, " + i, "Пермь, улица Мира, " + i);
        RecyclerView list = openMyOrders(activity);
        AppHost.waitFor("the first page", () -> list.getAdapter().getItemCount() == 15);
        // Scrolling to the last loaded row is what asks for the next page. Without it the count
        // would stay at 15 and the wait would time out.
        list.scrollToPosition(14);
        AppHost.waitFor("the second page", () -> list.getAdapter().getItemCount() == 30);
        list.scrollToPosition(29);
        AppHost.waitFor("the short third page", () -> list.getAdapter().getItemCount() == 31);
        list.scrollToPosition(30);
        // past the 5-second update of the pages holding active orders, the third among them
        AppHost.settle(6000);
        // The count must still be 31 after the periodic update, so refreshed pages replace their
        // rows rather than adding them again.
        OrdersRVAdapter orders = (OrdersRVAdapter) list.getAdapter();
        assertEquals(31, orders.getItemCount());
        // Each order id must be strictly smaller than the one above it. This proves that ids are
        // listed newest first and that none repeats across page boundaries.
        for (int i = 1; i < 31; i++) assertTrue(orders.getOrderId(i) < orders.getOrderId(i - 1));
    }

    static Fragment_Order openTheOnlyOrder(MainActivity activity) throws Exception {
        RecyclerView list = openMyOrders(activity);
        // Expects exactly one row, so it only suits accounts holding a single order.
        AppHost.waitFor("the order", () -> list.getChildCount() == 1);
        return openOrder(activity, list, 0);
    }

    static Fragment_Order openOrder(MainActivity activity, RecyclerView list, int position) throws Exception {
        // Clicking the row must swap the content frame to Fragment_Order. The screen counts as
        // loaded only when its loadingLL view is GONE.
        list.getChildAt(position).performClick();
        AppHost.waitFor("the order screen", () -> activity.fm.findFragmentById(R.id.content_frame) instanceof Fragment_Order);
        Fragment_Order screen = (Fragment_Order) activity.fm.findFragmentById(R.id.content_frame);
        AppHost.waitFor("the order", () -> screen.getView().findViewById(R.id.loadingLL).getVisibility() == View.GONE);
        return screen;
    }

    @Test
    public void theOrderScreenShowsTheOrderAndFollowsItsStatus() throws Exception {
        MainActivity activity = signedIn("9001115502");
        String id = TaxiServerCalls.placeOrder(activity, "Пермь, улица Ленина, 10", "Пермь, улица Пушкина, 20");
        Fragment_Order screen = openTheOnlyOrder(activity);
        View view = screen.getView();
        assertTrue(AppHost.shows(view, "Ищем машину"));
        assertTrue(AppHost.shows(view, "Пермь, улица Пушкина, 20"));
        MapView map = view.findViewById(R.id.mvMap);
        // Three or more Marker overlays are taken as the nearby cars shown while the order is
        // still searching.
        AppHost.waitFor("the nearby cars", () -> map.getOverlays().stream().filter(o -> o instanceof Marker).count() >= 3);

        // Each advance moves the order one status further: first a car is assigned, with plate
        // text and a route Polyline, then the car is waiting.
        TaxiServerCalls.advance(id);
        AppHost.waitFor("the assigned car", () -> AppHost.shows(view, "Машина назначена"));
        assertTrue(AppHost.shows(view, " гос. номер "));
        AppHost.waitFor("the route", () -> map.getOverlays().stream().anyMatch(o -> o instanceof Polyline));
        TaxiServerCalls.advance(id);
        AppHost.waitFor("the waiting car", () -> AppHost.shows(view, "Машина ждёт вас"));
    }

    @Test
    public void cancellingAsksThenCancelsTheOrder() throws Exception {
        MainActivity activity = signedIn("9001115503");
        String id = TaxiServerCalls.placeOrder(activity, "Пермь, улица Ленина, 10", "Пермь, улица Пушкина, 20");
        Fragment_Order screen = openTheOnlyOrder(activity);
        // Cancelling is two-step: the button only opens a confirmation, and the order changes only
        // after the positive button is clicked.
        screen.getView().findViewById(R.id.cancelBtn).performClick();
        AppHost.settle(200);
        AlertDialog confirm = NewOrderTest.latestDialog();
        assertEquals("Отменить заказ?", NewOrderTest.message(confirm));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor("the cancelled order", () -> AppHost.shows(screen.getView(), "Отменён"));
        // The stored order is read back from the server, so the check covers the request and not
        // just the screen.
        assertTrue(TaxiServerCalls.order(activity, id).contains("\"status\":5"));
    }

    static String doneOrder(MainActivity activity) throws Exception {
        String id = TaxiServerCalls.placeOrder(activity, "Пермь, улица Ленина, 10", "Пермь, улица Пушкина, 20");
        // Four advances take a new order from searching to the finished state, which the rating
        // tests see as "Выполнен".
        for (int i = 0; i < 4; i++) TaxiServerCalls.advance(id);
        return id;
    }

    /** The system's part: starts the activity the app asked for. */
    static ExternalDialogsActivity startedDialog() {
        // getNextStartedActivity removes the intent it returns, so each call takes the next
        // activity the app started. The activity is registered with AppHost.started for teardown,
        // and the main looper is idled so that work it posted runs before it is inspected.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ExternalDialogsActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<ExternalDialogsActivity> controller = Robolectric.buildActivity(ExternalDialogsActivity.class, started).setup();
        AppHost.started.add(controller);
        ExternalDialogsActivity dialog = controller.get();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    @Test
    public void ratingAFinishedRideStoresTheFeedbackAndTheOrderShowsIt() throws Exception {
        MainActivity activity = signedIn("9001115504");
        String id = doneOrder(activity);
        Fragment_Order screen = openTheOnlyOrder(activity);
        assertTrue(AppHost.shows(screen.getView(), "Выполнен"));
        screen.getView().findViewById(R.id.bDislike).performClick();
        ExternalDialogsActivity rating = startedDialog();
        RecyclerView fails = rating.findViewById(R.id.rvDriverFails);
        AppHost.settle(200);
        // The failure-reason list must hold four entries.
        assertEquals(4, fails.getAdapter().getItemCount());
        // The rating maps row 1 to bad_options "2" and the checked ban box to ban_driver "1", as
        // the stored JSON below shows.
        fails.getChildAt(1).performClick();
        ((TextView) rating.findViewById(R.id.etFeedback)).setText("Грязно в салоне");
        ((CheckBox) rating.findViewById(R.id.cbBanDriver)).setChecked(true);
        rating.findViewById(R.id.bSendFeedback).performClick();
        AppHost.waitFor("the thanks", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && AppHost.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Спасибо, мы разберёмся"));
        // android.R.id.button1 is the positive button of the thanks dialog.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // The most recently started activity is paused and resumed before the stored order and the
        // order screen's icon are checked.
        AppHost.last.pause().resume();
        String stored = TaxiServerCalls.order(activity, id);
        assertTrue(stored, stored.contains("\"feedback\":\"negative\",\"text\":\"Грязно в салоне\",\"bad_options\":\"2\",\"ban_driver\":\"1\""));
        // The dislike button must now show the ic_thumb_down drawable, which reflects the feedback
        // already stored.
        AppHost.waitFor("the feedback on the order", () -> shadowOf(((ImageButton) screen.getView().findViewById(R.id.bDislike)).getDrawable()).getCreatedFromResId() == R.drawable.ic_thumb_down);
    }

    static RemoteMessage push(String orderId, String type, String... extra) {
        // Every message carries orderId, notificationType, title and body.
        RemoteMessage.Builder message = new RemoteMessage.Builder("000000000000@fcm.googleapis.com")
                .addData("orderId", orderId).addData("notificationType", type)
                .addData("title", "Пилот").addData("body", "Статус заказа изменился");
        // extra is read as key/value pairs. An odd count throws ArrayIndexOutOfBoundsException at
        // extra[i + 1]. For example, push(id, "3", "total", "150") adds total=150.
        for (int i = 0; i < extra.length; i += 2) message.addData(extra[i], extra[i + 1]);
        return message.build();
    }

    @Test
    public void aNotificationIsPostedReportedAndTheCarArrivedDialogPlaysItsSound() throws Exception {
        MainActivity activity = signedIn("9001115505");
        String id = TaxiServerCalls.placeOrder(activity, "Пермь, улица Ленина, 10", "Пермь, улица Пушкина, 20");
        TaxiServerCalls.advance(id);
        TaxiServerCalls.advance(id);
        // The device plays the app's sound files.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        FirebaseMessagingService service = Robolectric.setupService(FirebaseMessagingService.class);
        // free_waiting_end is in epoch seconds, five minutes ahead. The dialog text is expected to
        // show it as HH:mm:ss in the default time zone (end * 1000 ms).
        long end = System.currentTimeMillis() / 1000 + 300;
        service.onMessageReceived(push(id, "2", "free_waiting_end", String.valueOf(end), "waiting_tariff", "7"));
        AppHost.settle(300);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the order id parsed as an int, so order ids here must be numeric
        // and fit in an int.
        Notification posted = shadowOf(notifications).getNotification(Integer.parseInt(id));
        assertEquals("Статус заказа изменился", shadowOf(posted).getContentText().toString());
        // The server's push log for the order must read "<id>:<type>", here with type 2.
        AppHost.waitFor("the report", () -> console("/console/pushes?order_id=" + id).equals(id + ":2"));

        ExternalDialogsActivity arrived = startedDialog();
        String info = ((TextView) arrived.findViewById(R.id.tvInfo)).getText().toString();
        assertTrue(info, info.startsWith("Машина на месте. Бесплатное ожидание до " + new SimpleDateFormat("HH:mm:ss").format(new Date(end * 1000))));
        assertTrue(info, info.endsWith("далее 7 ₽/мин"));
        // The car-arrived dialog must both play its sound and loop it.
        assertTrue(arrived.mediaPlayer.isPlaying());
        assertTrue(arrived.mediaPlayer.isLooping());
    }

    @Test
    public void aPushThatStartsTheProcessIsReportedToTheServer() throws Exception {
        MainActivity activity = signedIn("9001115510");
        String id = TaxiServerCalls.placeOrder(activity, "Пермь, улица Ленина, 10", "Пермь, улица Пушкина, 20");
        TaxiServerCalls.advance(id);
        // Closing everything and clearing MainActivity.host leaves the service with no activity to
        // rely on while it handles the push.
        AppHost.closeAll();
        // A process the system started for the push: no activity has run in it.
        MainActivity.host = null;
        FirebaseMessagingService service = Robolectric.setupService(FirebaseMessagingService.class);
        service.onMessageReceived(push(id, "1"));
        AppHost.waitFor("the report", () -> console("/console/pushes?order_id=" + id).equals(id + ":1"));
        // A new push token goes to the server with the stored account (on https: checked after the test).
        service.onNewToken("token-2");
        // Waits until AppHost reports no request still under way, so the token upload completes
        // inside the test.
        AppHost.waitFor("the token's request", () -> !AppHost.requestsUnderWay());
    }

    @Test
    public void theRideFinishedNotificationOpensTheRatingWhoseFeedbackIsSent() throws Exception {
        MainActivity activity = signedIn("9001115506");
        String id = doneOrder(activity);
        Robolectric.setupService(FirebaseMessagingService.class).onMessageReceived(push(id, "3", "total", "150"));
        ExternalDialogsActivity rating = startedDialog();
        // The total extra of 150 must appear in the ride-finished text as "150₽".
        assertEquals("Поездка завершена. Стоимость: 150₽", ((TextView) rating.findViewById(R.id.tvInfo)).getText().toString());
        rating.findViewById(R.id.bLike).performClick();
        rating.findViewById(R.id.bSendFeedback).performClick();
        AppHost.waitFor("the thanks", () -> ShadowDialog.getLatestDialog() != null
                && AppHost.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Спасибо за оценку!"));
        // A like with no reasons or text must still store positive feedback on the order.
        assertTrue(TaxiServerCalls.order(activity, id).contains("\"feedback\":\"positive\""));
    }

    @Test
    public void tappingTheNotificationOpensTheOrderWhileRunningAndWhenClosed() throws Exception {
        ActivityController<MainActivity> running = AppHost.start();
        MainActivity activity = running.get();
        // The app is ready to sign in once the city spinner holds its two entries.
        AppHost.waitFor("the cities", () -> ((android.widget.Spinner) activity.findViewById(R.id.city_spinner)).getCount() == 2);
        AppHost.signIn(activity, "9001115507");
        ShadowDialogs.dismissAll();
        String id = TaxiServerCalls.placeOrder(activity, "Пермь, улица Ленина, 10", "Пермь, улица Пушкина, 20");
        TaxiServerCalls.advance(id);
        Robolectric.setupService(FirebaseMessagingService.class).onMessageReceived(push(id, "1"));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's content PendingIntent is unwrapped to the Intent it would send when
        // tapped.
        Intent tap = shadowOf(shadowOf(notifications).getNotification(Integer.parseInt(id)).contentIntent).getSavedIntent();

        // A tap while the app runs arrives as a new intent to the existing activity between pause
        // and resume.
        running.pause().newIntent(tap).resume();
        AppHost.waitFor("the order", () -> AppHost.shows(activity, "Машина назначена"));
        running.pause().stop().destroy();

        // The same intent then launches a fresh activity after the first one is destroyed, as a
        // tap would when the app is closed.
        ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class, tap).setup();
        AppHost.started.add(closed);
        AppHost.waitFor("the order after a cold start", () -> AppHost.shows(closed.get(), "Машина назначена"));
    }

    @Test
    public void theActiveOrderBannerOpensTheOrderOrTheList() throws Exception {
        ActivityController<MainActivity> first = AppHost.start();
        AppHost.signIn(first.get(), "9001115508");
        String id = TaxiServerCalls.placeOrder(first.get(), "Пермь, улица Ленина, 10", "Пермь, улица Пушкина, 20");
        // The first activity is destroyed so the banner is judged on a fresh start with one active
        // order.
        first.pause().stop().destroy();

        MainActivity activity = AppHost.start().get();
        AppHost.waitFor("the banner", () -> activity.findViewById(R.id.rlActiveOrderFound).getVisibility() == View.VISIBLE);
        // With one active order the banner text is singular, and bShow opens that order.
        assertEquals("У вас есть активный заказ", NewOrderTest.text(activity, R.id.tvActiveOrderFoundText));
        activity.findViewById(R.id.bShow).performClick();
        AppHost.waitFor("the order", () -> AppHost.shows(activity, "Ищем машину"));

        TaxiServerCalls.placeOrder(activity, "Пермь, улица Мира, 5", "Пермь, Вокзал Пермь-II");
        activity.finish();
        MainActivity again = AppHost.start().get();
        AppHost.waitFor("the banner", () -> again.findViewById(R.id.rlActiveOrderFound).getVisibility() == View.VISIBLE);
        // With two active orders the text turns plural, and bShow opens the list on tab 1 instead
        // of a single order.
        assertEquals("У вас есть активные заказы", NewOrderTest.text(again, R.id.tvActiveOrderFoundText));
        again.findViewById(R.id.bShow).performClick();
        AppHost.waitFor("the list", () -> AppHost.shows(again, "Пермь, улица Мира, 5") && AppHost.shows(again, "Пермь, улица Ленина, 10"));
        assertEquals(1, ((TabLayout) again.findViewById(R.id.tlMainTabs)).getSelectedTabPosition());
    }

    @Test
    public void anOrderLinkFillsTheNewOrderForm() throws Exception {
        AppHost.start().get().finish();
        // The link passes the pickup as an encoded address and the destination only as
        // coordinates. The test expects the app to resolve those coordinates to a station address
        // and then show a whole-number price in ₽.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("pilot://order?pickup_address=" + Uri.encode("Пермь, улица Ленина, 10")
                + "&dropoff_latitude=58.0040&dropoff_longitude=56.1870"));
        ActivityController<MainActivity> opened = Robolectric.buildActivity(MainActivity.class, link).setup();
        AppHost.started.add(opened);
        MainActivity activity = opened.get();
        AppHost.waitFor("the pickup", () -> ((AddressTextView) activity.findViewById(R.id.from)).getAddress().equals("Пермь, улица Ленина, 10"));
        AppHost.waitFor("the destination", () -> NewOrderTest.destination(activity, 0).getAddress().equals("Пермь, Вокзал Пермь-II"));
        AppHost.waitFor("the price", () -> NewOrderTest.text(activity, R.id.priceStr).matches("[0-9]+ ₽"));
    }

    /**
     * Any failure is turned into an empty string, so a waitFor that polls the console keeps
     * retrying until its timeout instead of failing on the first error.
     */
    static String console(String path) {
        try {
            return AppHost.console(path);
        } catch (Exception e) {
            return "";
        }
    }
}
