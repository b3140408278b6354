/*
 * Shows the signed-in account's orders in a paged, pull-to-refresh list and keeps that list
 * current. When an account exists, onResume clears the adapter, loads page 0 through getOrders and
 * starts a worker thread that every five seconds posts to UpdateHandler, which calls updateOrders
 * to re-request every page the adapter marks active; a broadcast receiver registered in
 * onCreateView triggers the same refresh. Both request paths record in-flight requests in
 * activeRequests keyed by page, and both return early while any request is pending. Responses pass
 * through addOrUpdatePage, which appends or replaces a page, and showOrder opens a chosen order in
 * Fragment_Order and stops the polling.
 */
package ru.selrenia.s201.pilot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.transition.AutoTransition;
import android.transition.Fade;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.collection.SparseArrayCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the phone confirmation callback so that MainActivity.addPhone, started from the
 * confirm button, can report back through phoneConfirmed.
 */
public class Fragment_Orders extends Fragment implements MainActivity.OnPhoneNumberConfirmed {
    private String phone;
    private String key;
    private String devId;

    private RelativeLayout noPhoneNumberLayout;
    private SwipeRefreshLayout swipeRefreshLayout;

    private RecyclerView ordersList;
    private OrdersRVAdapter adapter;
    /**
     * Both set from the fragment arguments; after the first page loads, showId (when not -1) or
     * else showLastOrder picks an order to open, and each is reset once used.
     */
    private boolean showLastOrder = false;
    private long showId;

    /**
     * Polling thread, recreated on every onResume that finds an account, and interrupted in
     * onPause and showOrder.
     */
    private Thread updateThread;

    /**
     * Inflated once and reused: onCreateView returns this same view on later calls instead of
     * inflating again.
     */
    private View v;

    @Override
    public void phoneConfirmed(String phone, String key, float bonuses, float totalBonuses) {
        MainActivity act = (MainActivity)getActivity();
        if (act == null)
            return;
        // No saved account yet, so the prompt to add a phone number replaces the list.
        if (act.accounts.size() == 0) {
            noPhoneNumberLayout.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setVisibility(View.GONE);
        }
        else {
            if (bonuses > 0) {
                act.showBonusesAddedDialog(bonuses, totalBonuses);
            }
            // Account info is requested again so the activity reflects the newly confirmed
            // account.
            act.requestAccountInfo(null);

            noPhoneNumberLayout.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            this.phone = phone;
            this.key = key;
            // onResume is called directly to reload page 0 and restart polling; it then takes
            // phone and key from the first saved account, overwriting the two values just stored.
            onResume();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Ends the polling loop at its next check of the flag.
        keepalive = false;

        if (v != null) {
            ViewGroup parent = (ViewGroup) v.getParent();
            if (parent != null) {
                // Detaches the cached view from its old container so a later onCreateView can
                // return it for a new one.
                parent.removeAllViews();
            }
        }

        // The receiver is registered in onCreateView, so it is unregistered here, tied to the
        // view's lifetime.
        if  (receiver != null) {
            MainActivity act = (MainActivity)getActivity();
            if (act != null)
                act.unregisterReceiver(receiver);
            receiver = null;
        }

        super.onDestroyView();
    }
    private TextView noConnectionStr;

    @Override
    public void onPause() {
        super.onPause();

        // Clearing the flag alone would let the worker sleep out its five seconds; the interrupt
        // makes its sleep throw at once so it returns.
        keepalive = false;
        if (updateThread != null) {
            updateThread.interrupt();
            updateThread = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        MainActivity act = (MainActivity)getActivity();
        if (act == null)
            return;
        if (act.accounts.size() == 0) {
            noPhoneNumberLayout.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setVisibility(View.GONE);
        }
        else {
            noPhoneNumberLayout.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.VISIBLE);

            // Pending requests must be cancelled first: getOrders returns without doing anything
            // while activeRequests is non-empty, and late responses would otherwise fill the
            // freshly cleared adapter.
            cancelActiveRequests();

            adapter.clear();

            // Credentials come only from the first saved account; if it has an empty key,
            // getOrders sends nothing.
            phone = "";
            key = "";
            if (act.accounts != null && act.accounts.size() > 0) {
                phone = act.accounts.get(0).phone;
                key = act.accounts.get(0).key;
            }
            devId = MainActivity.getDevID(act);

            // Loads page 0; the worker started below then refreshes every page the adapter marks
            // active.
            getOrders(0);

            // Must be set before the thread starts, because onPause or showOrder may have left it
            // false and the loop would exit on its first check.
            keepalive = true;
            updateThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    while (keepalive) {
                        // The worker never touches views: it only posts a message, and
                        // UpdateHandler does the work on the thread whose Looper it was created
                        // with.
                        updateHandler.sendEmptyMessage(0);
                        try {
                            // The first tick is sent immediately on start, then one every 5000 ms
                            // until the flag clears or the thread is interrupted.
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            });
            updateThread.start();
        }
    }

    /**
     * Any order status broadcast triggers the same refresh as a polling tick.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateOrders();
        }
    };

    /**
     * Holds the fragment only weakly, so queued messages do not keep it reachable after it is
     * gone.
     */
    private static class UpdateHandler extends Handler {
        WeakReference<Fragment_Orders> ordersFragment;

        UpdateHandler(Fragment_Orders orders) {
            ordersFragment = new WeakReference<>(orders);
        }

        @Override
        public void handleMessage(Message msg) {
            Fragment_Orders orders = ordersFragment.get();
            if (orders != null) {
                // updateOrders reads views and resources, so ticks arriving while the fragment is
                // detached are dropped.
                if (!orders.isAdded())
                    return;
                orders.updateOrders();
            }
        }
    }

    private UpdateHandler updateHandler = new UpdateHandler(this);

    // массив возможных активных запросов к серверу
    private SparseArrayCompat<HttpRequest> activeRequests = new SparseArrayCompat<>();

    /**
     * Repeatedly takes the first key, cancels that request if present and removes it, until the
     * map is empty; a null entry is simply removed.
     */
    private void cancelActiveRequests() {
        int k;

        while(activeRequests.size() > 0) {
            k = activeRequests.keyAt(0);
            HttpRequest r = activeRequests.get(k);
            if (r != null)
                r.cancelRequest();
            activeRequests.remove(k);
        }
    }

    /**
     * Volatile because the main thread writes it while the worker thread reads it in its loop.
     */
    private volatile boolean keepalive = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        if(arguments != null) {
            // A missing "showLast" reads as false.
            showLastOrder = arguments.getBoolean("showLast");

            try {
                // A missing or non-numeric "showId" both fall back to -1, meaning no order to
                // open.
                String showIdstr = arguments.getString("showId");
                if (showIdstr != null) {
                    try {
                        showId = Long.parseLong(showIdstr);
                    } catch (NumberFormatException nfe) {
                        showId = -1;
                    }
                }
                else
                    showId = -1;
            }catch (Exception e){
                showId = -1;
            }
            // Overwritten so that a later onCreateView with the same arguments does not open the
            // same order again.
            arguments.putString("showId", "-1");
        }

        final MainActivity act = (MainActivity)getActivity();

        // Views, listeners and the adapter are set up only on the first call; later calls reuse
        // them.
        if (v == null) {
            v = inflater.inflate(R.layout.fragment_list, container, false);

            ordersList = v.findViewById(R.id.ordersListView);

            noPhoneNumberLayout = v.findViewById(R.id.rlNoPhoneNumber);

            AppCompatButton bConfirm = v.findViewById(R.id.bConfirm);
            bConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (act != null) {
                        // Starts phone entry with this fragment as the callback, which ends in
                        // phoneConfirmed.
                        act.addPhone("", Fragment_Orders.this);
                    }
                }
            });

            swipeRefreshLayout = v.findViewById(R.id.srlOrdersList);
            swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A manual pull starts over: pending requests are dropped, loaded pages
                    // cleared and page 0 requested.
                    cancelActiveRequests();

                    adapter.clear();

                    getOrders(0);
                }
            });

            if(act!=null) {
                // Cities loaded from the activity's preferences are handed to the adapter along
                // with the click handler.
                ArrayList<City> cities = MainActivity.loadCities(act.sPref);

                adapter = new OrdersRVAdapter(new OrdersRVAdapter.IClickListener() {
                    @Override
                    public void onClick(int position, OrdersRVAdapter.ViewHolder holder) {
                        // A tap opens the order, passing the row holder so its views can become
                        // shared elements of the transition.
                        showOrder(adapter.getOrderId(position), adapter.getOrder(position), holder);
                    }
                }, cities, getResources(), act);
            }

            adapter.setPageRefreshListener(new OrdersRVAdapter.PageRefreshListener() {
                @Override
                public void refresh() {
                    // Asks for the page whose index equals the adapter's page count, and stops
                    // once all_orders_loaded has been set by a short page.
                    if (!adapter.all_orders_loaded)
                        getOrders(adapter.getPagesCount());
                }
            });

            LinearLayoutManager llm = new LinearLayoutManager(getContext());
            ordersList.setLayoutManager(llm);

            ordersList.setAdapter(adapter);

            noConnectionStr = v.findViewById(R.id.noConnectionOrders);
            noConnectionStr.setVisibility(View.GONE);
        }
        if(act!=null) {
            // Registered on every onCreateView call, matched by the unregister in onDestroyView.
            IntentFilter inf = new IntentFilter("ru.taxomet.selrenia.order_status_changed");
            act.registerReceiver(receiver ,inf);
        }

        return v;
    }

    private void updateOrders() {
        // A tick arriving while any load or refresh is still pending is skipped rather than
        // queued.
        if (activeRequests.size() > 0)
            return;

        noConnectionStr.setVisibility(View.GONE);

        // Copies active_pages to an array so the requests below are built from a fixed snapshot.
        Integer[] activePages = adapter.active_pages.toArray(new Integer[0]);
        if (activePages.length == 0)
            return;

        // Sends one request per active page, each stored under its page number so its callback can
        // remove exactly its own entry.
        for(final Integer aPage : activePages) {
            List<HttpRequest.KeyValuePair> post = new ArrayList<>(6);

            post.add(new HttpRequest.KeyValuePair("login", phone));
            post.add(new HttpRequest.KeyValuePair("dev_id", devId));
            post.add(new HttpRequest.KeyValuePair("key", key));
            post.add(new HttpRequest.KeyValuePair("all", "1"));
            post.add(new HttpRequest.KeyValuePair("page", String.valueOf(aPage)));
            post.add(new HttpRequest.KeyValuePair("lang", getString(R.string.lang)));

            HttpRequest request = new HttpRequest(
                    "https://" + MainActivity.host + "/ajax/get_current_orders.php",
                    "POST",
                    post,
                    HttpRequest.RequestType.json,
                    new HttpRequest.Callbacks() {
                @Override
                public void onStringResult(String result) {

                }

                @Override
                public void onJSONResult(JSONObject orderData) {
                    // false makes addOrUpdatePage filter by status and call updatePage, replacing
                    // the page instead of appending it.
                    addOrUpdatePage(orderData, false);

                    activeRequests.remove(aPage);
                    if (activeRequests.size() == 0)
                        swipeRefreshLayout.setRefreshing(false);
                }

                @Override
                public void onCheck(boolean success) {

                }

                @Override
                public void onError(String err) {
                    // The error text is shown only while the list is hidden, so a failed poll
                    // leaves an already visible list alone.
                    if (ordersList.getVisibility() == View.GONE) {
                        noConnectionStr.setText(R.string.c_fga_network_error);
                        noConnectionStr.setVisibility(View.VISIBLE);
                    }

                    activeRequests.remove(aPage);
                    if (activeRequests.size() == 0)
                        swipeRefreshLayout.setRefreshing(false);
                }
            });
            // Stored before start so the entry exists when the callback removes it, and so later
            // ticks see the pending request.
            activeRequests.put(aPage, request);
            request.start();
        }
    }

    private void getOrders(final int page) {
        // Returns without a request when detached, while another request is pending, or when no
        // key has been set.
        if (!isAdded())
            return;

        if (activeRequests.size() > 0)
            return;

        if (key == null || key.equals(""))
            return;

        noConnectionStr.setVisibility(View.GONE);
        // The spinner stays on until the last pending request ends through onJSONResult or
        // onError.
        swipeRefreshLayout.setRefreshing(true);

        List<HttpRequest.KeyValuePair> post = new ArrayList<>(6);

        post.add(new HttpRequest.KeyValuePair("login", phone));
        post.add(new HttpRequest.KeyValuePair("dev_id", devId));
        post.add(new HttpRequest.KeyValuePair("key", key));
        post.add(new HttpRequest.KeyValuePair("all", "1"));
        post.add(new HttpRequest.KeyValuePair("page", String.valueOf(page)));
        post.add(new HttpRequest.KeyValuePair("lang", getString(R.string.lang)));

        HttpRequest request = new HttpRequest(
                "https://" + MainActivity.host + "/ajax/get_current_orders.php",
                "POST",
                post,
                HttpRequest.RequestType.json,
                new HttpRequest.Callbacks() {
                    @Override
                    public void onStringResult(String result) {

                    }

                    @Override
                    public void onJSONResult(JSONObject orderData) {
                        // true appends the page, applies no status filter and may open a pending
                        // order.
                        addOrUpdatePage(orderData, true);


                        // The spinner stops only when no other page request is still pending.
                        activeRequests.remove(page);
                        if (activeRequests.size() == 0)
                            swipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onCheck(boolean success) {

                    }

                    @Override
                    public void onError(String err) {
                        if (ordersList.getVisibility() == View.GONE) {
                            noConnectionStr.setText(R.string.c_fga_network_error);
                            noConnectionStr.setVisibility(View.VISIBLE);
                        }

                        activeRequests.remove(page);
                        if (activeRequests.size() == 0)
                            swipeRefreshLayout.setRefreshing(false);
                    }
                });
        activeRequests.put(page, request);
        request.start();
    }

    private void addOrUpdatePage(JSONObject orderData, boolean addOrUpdate) {
        if (orderData != null) {
            try {
                List<Order> orders = new ArrayList<>();

                // The "orders" value is read as text and parsed again as an array.
                JSONArray json_orders = new JSONArray(orderData.get("orders").toString());

                noConnectionStr.setVisibility(View.GONE);

                for (int i = 0; i < json_orders.length() - 1; ++i) {
                    JSONObject json_order = json_orders.getJSONObject(i);
                    Order order = new Order();

                    // When appending a page, every parsed order is kept regardless of status.
                    order.status = Integer.parseInt(json_order.getString("status"));
                    // При обновлении страницы берутся только заказы со статусом не выше 3 или со статусом 7
                    if (addOrUpdate || order.status <= Order.STATUS_IN_PROGRESS || order.status == Order.STATUS_DEFERRED) {
                        // delta is device time minus server time in seconds; adding it shifts
                        // server timestamps onto the device clock, e.g. server 1000 and device
                        // 1010 give delta 10, so a create_time of 900 becomes 910.
                        long server_time = Long.parseLong(json_order.getString("timestamp"));
                        long device_time = System.currentTimeMillis() / 1000;
                        long delta = device_time - server_time;

                        order.id = Long.parseLong(json_order.getString("id"));
                        if (json_order.has("entrance"))
                            order.entrance = json_order.getString("entrance");
                        order.city_id = Long.parseLong(json_order.getString("city_id"));

                        order.create_time = Long.parseLong(json_order.getString("create_time")) + delta;
                        order.create_time2 = MainActivity.reformatDateTime(json_order.getString("create_time2"));

                        order.order_time_str = MainActivity.reformatDateTime(json_order.getString("order_time_str"));

                        // find_driver_time, boarding_time and free_waiting are taken as sent,
                        // without the clock shift.
                        order.find_driver_time = Float.parseFloat(json_order.getString("find_driver_time"));
                        order.driver_receive_time = Long.parseLong(json_order.getString("driver_receive_time")) + delta;

                        order.boarding_time = Integer.parseInt(json_order.getString("boarding_time"));
                        order.free_waiting = Integer.parseInt(json_order.getString("free_waiting"));

                        order.boarding_time2 = Long.parseLong(json_order.getString("boarding_time2")) + delta;
                        order.boarding_time3 = Long.parseLong(json_order.getString("boarding_time3")) + delta;

                        order.fix_price = Float.parseFloat(json_order.getString("fix_price"));
                        order.total = Float.parseFloat(json_order.getString("total"));

                        order.marka = json_order.getString("marka");
                        order.model = json_order.getString("model");
                        order.nomer = json_order.getString("nomer");
                        order.color = json_order.getString("color");
                        if (json_order.has("discount"))
                            order.discount = Float.parseFloat(json_order.getString("discount"));

                        JSONArray jsAddresses = new JSONArray(json_orders.getJSONObject(i).get("addresses").toString());
                        for (int a = 0; a < jsAddresses.length() - 1; ++a) {
                            JSONObject jsAddress = jsAddresses.getJSONObject(a);
                            // Only the address text is used, with HTML entities decoded;
                            // coordinates are zero and the check result is unknown.
                            Address address = new Address(Html.fromHtml(jsAddress.getString("address")).toString(), 0, 0, Address.CheckAddressResultCode.unknown, Address.Mode.address);
                            order.addresses.add(address);
                        }

                        JSONArray jsOptions = new JSONArray(json_orders.getJSONObject(i).get("car_options").toString());
                        for (int o = 0; o < jsOptions.length() - 1; ++o) {
                            JSONObject js_opt = jsOptions.getJSONObject(o);
                            // Only the option title is used; the remaining fields get fixed
                            // placeholder values.
                            CarOption opt = new CarOption(
                                    0,
                                    Html.fromHtml(js_opt.getString("title")).toString(),
                                    "",
                                    0,
                                    0,
                                    false,
                                    CarOption.PaymentIcon.CASH);
                            order.car_options.add(opt);
                        }
                        orders.add(order);
                    }
                }

                // Once a page comes back smaller than PAGE_SIZE, the page refresh listener stops
                // requesting further pages.
                if (json_orders.length() - 1 < OrdersRVAdapter.PAGE_SIZE)
                    adapter.all_orders_loaded = true;

                // The list is shown after any response that parses, which also stops later errors
                // from showing the no-connection text.
                ordersList.setVisibility(View.VISIBLE);
                if (addOrUpdate) {
                    swipeRefreshLayout.setRefreshing(false);
                    adapter.addPage(orders);

                    // A specific order id takes precedence over opening the latest order; either
                    // path runs once and then tells the activity the order was shown.
                    if (showId != -1) {
                        showOrder(showId, null, null);
                        showId = -1;
                        MainActivity act = (MainActivity) getActivity();
                        if (act != null)
                            act.specifiedOrderShown();
                    }
                    else
                    if (showLastOrder && orders.size() > 0) {
                        // The first order of the loaded page is opened, with its parsed data
                        // passed along.
                        showOrder(orders.get(0).id, orders.get(0), null);
                        showLastOrder = false;
                        MainActivity act = (MainActivity) getActivity();
                        if (act != null)
                            act.specifiedOrderShown();
                    }

                }
                else
                    adapter.updatePage(orders);
            }
            catch (JSONException je) {
                // Parse failures show the unknown-error text only while the list is still hidden.
                if (ordersList.getVisibility() == View.GONE) {
                    noConnectionStr.setText(R.string.c_fa_unknown_error);
                    noConnectionStr.setVisibility(View.VISIBLE);
                }
            }
        }
        else {
            // A null response is treated like a parse failure.
            if (ordersList.getVisibility() == View.GONE) {
                noConnectionStr.setText(R.string.c_fa_unknown_error);
                noConnectionStr.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showOrder(long order_id, Order order, OrdersRVAdapter.ViewHolder holder) {
        MainActivity act = (MainActivity) getActivity();
        if (act == null)
            return;

        Bundle bundle = new Bundle();
        // The order may be null when only an id is known, as when opening by showId.
        bundle.putLong("id", order_id);
        bundle.putSerializable("order", order);

        Fragment_Order fragment_order = new Fragment_Order();
        fragment_order.setArguments(bundle);

        // The activity keeps a reference to the shown order fragment.
        act.fragment_order = fragment_order;

        // If an order is already on screen, it is replaced with no back-stack entry or transition.
        if (act.isOrderInfoShown)
            act.fm.beginTransaction().replace(R.id.content_frame, fragment_order).commit();
        else {
            FragmentTransaction transaction = act.fm.beginTransaction();
            if (holder != null) {
                // Transition names include the order id, e.g. order 42 gives "t_status_42", so
                // each row's views pair only with the matching views of that order's screen.
                transaction.addSharedElement(holder.statusStr, "t_status_" + order_id);
                transaction.addSharedElement(holder.container, "t_container_" + order_id);
                transaction.addSharedElement(holder.addressesContainer, "t_addresses_" + order_id);

            // Fragment transitions require API 21, so older devices get a plain replace.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AutoTransition autoTransition = new AutoTransition();
                autoTransition.setDuration(500);
                fragment_order.setSharedElementEnterTransition(autoTransition);

                Fade fade = new Fade();
                fade.setDuration(200);
                fragment_order.setEnterTransition(fade);
                fragment_order.setExitTransition(fade);
            }
        }

            // Added to the back stack so Back returns to the list; commitAllowingStateLoss lets
            // the commit go through even after state has been saved.
            transaction.replace(R.id.content_frame, fragment_order)
                    .addToBackStack("fragment_order")
                    .commitAllowingStateLoss();
        }

        // Fades the title and price in over 500 ms while the activity switches to order mode.
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(500);

        act.isOrderInfoShown = true;
        act.titleT.setVisibility(View.VISIBLE);
        act.titleT.startAnimation(animation);
        act.taxiInfoContainer.setVisibility(View.GONE);
        act.tvOrderPrice.startAnimation(animation);

        // Polling stops while an order is shown; onResume restarts it when the list returns.
        keepalive = false;
        if (updateThread != null)
            updateThread.interrupt();
    }
}
