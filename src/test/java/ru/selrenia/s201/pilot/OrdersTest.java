package ru.selrenia.s201.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;

/** My orders, the order screen, cancelling, rating. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

    static MainActivity signedIn(String phone) throws Exception {
        MainActivity activity = NewOrderTest.startWithCities();
        AppHost.signIn(activity, phone);
        ShadowDialogs.dismissAll();
        return activity;
    }

    static RecyclerView openMyOrders(MainActivity activity) throws Exception {
        ((TabLayout) activity.findViewById(R.id.tlMainTabs)).getTabAt(1).select();
        AppHost.settle(500);
        return activity.findViewById(R.id.ordersListView);
    }

    static String itemText(RecyclerView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void myOrdersListsNewestFirstWithStatusesAndRefreshesOnPull() throws Exception {
        MainActivity activity = signedIn("9001115501");
        String older = TaxiServerCalls.placeOrder(activity, "Пермь, улица Ленина, 10", "Пермь, улица Пушкина, 20");
        TaxiServerCalls.placeOrder(activity, "Пермь, улица Мира, 5", "Пермь, Вокзал Пермь-II");
        RecyclerView list = openMyOrders(activity);
        AppHost.waitFor("the orders", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);
        assertTrue(AppHost.shows(list.getChildAt(0), "Пермь, улица Мира, 5"));
        assertTrue(AppHost.shows(list.getChildAt(1), "Пермь, улица Ленина, 10"));
        assertEquals("Ищем машину", itemText(list, 1, R.id.statusStr));

        TaxiServerCalls.advance(older);
        SwipeRefreshLayout pull = activity.findViewById(R.id.srlOrdersList);
        long t = SystemClock.uptimeMillis();
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int i = 1; i <= 10; i++) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 100, 50 + i * 40, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, 100, 450, 0));
        AppHost.waitFor("the driver", () -> itemText(list, 1, R.id.statusStr).startsWith("Машина назначена"));
        assertTrue(itemText(list, 1, R.id.carInfoStr).contains("А123ВС159"));
    }

    static Fragment_Order openOrder(MainActivity activity, RecyclerView list, int position) throws Exception {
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
        RecyclerView list = openMyOrders(activity);
        AppHost.waitFor("the order", () -> list.getChildCount() == 1);
        Fragment_Order screen = openOrder(activity, list, 0);
        View view = screen.getView();
        assertTrue(AppHost.shows(view, "Ищем машину"));
        assertTrue(AppHost.shows(view, "Пермь, улица Пушкина, 20"));
        MapView map = view.findViewById(R.id.mvMap);
        AppHost.waitFor("the nearby cars", () -> map.getOverlays().stream().filter(o -> o instanceof Marker).count() >= 3);

        TaxiServerCalls.advance(id);
        AppHost.waitFor("the assigned car", () -> AppHost.shows(view, "Машина назначена"));
        assertTrue(AppHost.shows(view, "белый Kia Rio гос. номер А123ВС159"));
        AppHost.waitFor("the route", () -> map.getOverlays().stream().anyMatch(o -> o instanceof Polyline));
        TaxiServerCalls.advance(id);
        AppHost.waitFor("the waiting car", () -> AppHost.shows(view, "Машина ждёт вас"));
    }

    @Test
    public void cancellingAsksThenCancelsTheOrder() throws Exception {
        MainActivity activity = signedIn("9001115503");
        String id = TaxiServerCalls.placeOrder(activity, "Пермь, улица Ленина, 10", "Пермь, улица Пушкина, 20");
        RecyclerView list = openMyOrders(activity);
        AppHost.waitFor("the order", () -> list.getChildCount() == 1);
        Fragment_Order screen = openOrder(activity, list, 0);
        screen.getView().findViewById(R.id.cancelBtn).performClick();
        AppHost.settle(200);
        AlertDialog confirm = NewOrderTest.latestDialog();
        assertEquals("Отменить заказ?", NewOrderTest.message(confirm));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor("the cancelled order", () -> AppHost.shows(screen.getView(), "Отменён"));
        assertTrue(TaxiServerCalls.order(activity, id).contains("\"status\":5"));
    }
}
