/*
 * Shows a paged list of orders as cards in a RecyclerView. Each bind fills a card from an Order:
 * the price, the discount, the car details, the options, a live status timer and the chain of
 * addresses. addPage appends pages of PAGE_SIZE orders and updatePage merges fresh data at the
 * top; both record in active_pages which page indexes hold orders that are not complete or that
 * are deferred. Binding the last row while all_orders_loaded is false calls the
 * PageRefreshListener to load more. Taps go from the ViewHolder to the IClickListener along with
 * the adapter position.
 */
package ru.selrenia.s201.pilot;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class OrdersRVAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    static final int PAGE_SIZE = 15;
    /**
     * Page indexes (position / PAGE_SIZE) that hold at least one order with status below
     * STATUS_COMPLETE or equal to STATUS_DEFERRED. addPage only adds to this set, updatePage
     * rebuilds it after an insertion, and clear replaces it.
     */
    HashSet<Integer> active_pages = new HashSet<>();

    private List<Order> orders = new ArrayList<>();
    private LayoutInflater inflater;
    private IClickListener callback;

    private Context context;
    private ArrayList<City> cities;
    private MainActivity activity;
    private Resources resources;
    private PageRefreshListener listener;

    /**
     * Stops the load-more request in onBindViewHolder. In this class only clear writes it,
     * resetting it to false, so setting it to true is up to the code that fetches pages.
     */
    boolean all_orders_loaded = false;

    /**
     * Formats with at most two decimals and no trailing zeros; for example 150.5f gives "150.5"
     * and 200f gives "200".
     */
    private DecimalFormat priceFormat = new DecimalFormat("0.##");
    /**
     * Looks up the card's views once per inflation and sends taps on the whole card to the
     * adapter's IClickListener.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CardView container;
        TextView statusStr, timeStr, fixPriceStr, carInfoStr, carOptionsStr;
        TextView discountView;
        LinearLayout addressesContainer;

        IClickListener callback;

        ViewHolder(View view, IClickListener callback){
            super(view);
            container = (CardView) view;
            statusStr = view.findViewById(R.id.statusStr);
            timeStr = view.findViewById(R.id.timeStr);
            addressesContainer = view.findViewById(R.id.llAddressesLayout);
            fixPriceStr = view.findViewById(R.id.fixPriceStr);
            carInfoStr = view.findViewById(R.id.carInfoStr);
            carOptionsStr = view.findViewById(R.id.carOptionsStr);
            discountView = view.findViewById(R.id.discountStr);

            this.callback = callback;

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (callback != null){
                // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the layout is
                // changing. getOrder and getOrderId return null and -1 for such a position.
                callback.onClick(getAdapterPosition(), this);
            }
        }
    }

    OrdersRVAdapter(IClickListener callback, ArrayList<City> cities, Resources resources, MainActivity act){
        this.callback = callback;
        this.cities = cities;
        this.resources = resources;
        this.activity = act;
    }

    void setPageRefreshListener(PageRefreshListener listener)
    {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // context and inflater are stored here and reused by onBindViewHolder, so binding depends
        // on a holder having been created first.
        context = parent.getContext();
        inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.orders_item, parent, false);

        AppCompatTextView car = view.findViewById(R.id.carInfoStr);
        // VectorDrawableCompat builds the car and options icons for the left drawable slot. This
        // happens once per inflated view, not on every bind.
        car.setCompoundDrawablesWithIntrinsicBounds(VectorDrawableCompat.create(context.getResources(), R.drawable.ic_car, context.getTheme()), null,null,null);

        VectorDrawableCompat options_vector  = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_options,context.getTheme());
        AppCompatTextView options = view.findViewById(R.id.carOptionsStr);
        options.setCompoundDrawablesWithIntrinsicBounds(options_vector, null,null,null);

        return new ViewHolder(view, callback);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder vh = (ViewHolder) holder;
        Order order;
        long background_color;
        // Placeholder text; the end of this bind overwrites it with create_time2.
        vh.timeStr.setText("-------------");
        order = orders.get(position);

        // Price line rules. Canceled orders hide it. Completed orders show total, raised to 0 if
        // negative. Other orders show it only when they have a fixed price, as fix_price minus
        // discount with a floor of 0; for example fix_price 300 and discount 50 show "250"
        // followed by the city's currency string.
        if (order.status == Order.STATUS_CANCELED) {
            vh.fixPriceStr.setVisibility(View.GONE);
        } else if (order.status == Order.STATUS_COMPLETE) {
            float totalPrice = order.total < 0 ? 0 : order.total;

            String priceStr = priceFormat.format(totalPrice)
                    + MainActivity.getCurrencyString(MainActivity.getCurrentCityCurrency(cities, order.city_id), resources);
            vh.fixPriceStr.setText(priceStr);
            vh.fixPriceStr.setVisibility(View.VISIBLE);
        }else if (order.fix_price > 0) {
            float totalPrice = order.fix_price - order.discount < 0 ? 0 : order.fix_price - order.discount;
            String priceStr = priceFormat.format(totalPrice) + MainActivity.getCurrencyString(MainActivity.getCurrentCityCurrency(cities, order.city_id), resources);
            vh.fixPriceStr.setText(priceStr);
            vh.fixPriceStr.setVisibility(View.VISIBLE);
        } else {
            vh.fixPriceStr.setText("");
            vh.fixPriceStr.setVisibility(View.GONE);
        }

        // The label for an active or deferred order switches to the in-progress wording when the
        // discount exceeds the fixed price. For example fix_price 100 and discount 150 give 100 -
        // 150 < 0. A completed order always uses discount_title.
        if (order.discount != 0 && order.status != Order.STATUS_CANCELED ) {

            int res = R.string.discount_title;
            if ((order.status < Order.STATUS_COMPLETE || order.status == Order.STATUS_DEFERRED) && order.fix_price - order.discount < 0) {

                res = R.string.discount_in_progress_title;
            }
            String label = activity.getString(res, priceFormat.format(order.discount) + MainActivity.getCurrencyString(MainActivity.getCurrentCityCurrency(cities, order.city_id), resources));
            vh.discountView.setText(label);
            vh.discountView.setVisibility(View.VISIBLE);
        } else {
            vh.discountView.setVisibility(View.GONE);
        }

        String carInfo = order.color + " " + order.marka + " " + order.model + " " +
                context.getString(R.string.c_fo_register_number) + " " + order.nomer;
        vh.carInfoStr.setText(carInfo);

        // The car line is built on every bind but hidden for new orders and when both the make and
        // the plate are empty.
        if ((order.marka.equals("") && order.nomer.equals("")) || order.status == Order.STATUS_NEW) {
            vh.carInfoStr.setVisibility(View.GONE);
        }else
        {
            vh.carInfoStr.setVisibility(View.VISIBLE);
        }

        // Joins option titles with ", " and adds the last title without a separator, so [A, B, C]
        // gives "A, B, C".
        if (order.car_options.size() > 0){
            StringBuilder str = new StringBuilder();
            for (int i = 0; i < order.car_options.size()-1; i++) {
                str.append(order.car_options.get(i).title).append(", ");
            }
            str.append(order.car_options.get(order.car_options.size()-1).title);

            vh.carOptionsStr.setText(str.toString());
            vh.carOptionsStr.setVisibility(View.VISIBLE);
        }else{
            vh.carOptionsStr.setVisibility(View.GONE);
        }

        Resources r = activity.getResources();

        // The mask drops the alpha byte and keeps the 24-bit RGB of the card background. That
        // value is passed to Service.addColorsWithTransparency with a status tint and a factor of
        // 0.2 for statuses NEW through IN_PROGRESS and for deferred orders. Every other status
        // uses the plain color.
        background_color = context.getResources().getColor(R.color.colorCardsBackground) & 0xFFFFFF;
        if (order.status >= Order.STATUS_NEW && order.status <= Order.STATUS_IN_PROGRESS) {
            vh.container.setCardBackgroundColor(Service.addColorsWithTransparency(
                    background_color,
                    Service.activeBackground,
                    0.2f));
        }else
        if (order.status == Order.STATUS_DEFERRED) {
            vh.container.setCardBackgroundColor(Service.addColorsWithTransparency(
                    background_color,
                    Service.scheduledBackground,
                    0.2f));
        }else {
            vh.container.setCardBackgroundColor(context.getResources().getColor(R.color.colorCardsBackground));
        }
        // Appending the order id gives each card's views a name unique to that order for
        // shared-element transitions.
        ViewCompat.setTransitionName(vh.container, "order_container_" + order.id);

        switch (order.status) {
            case Order.STATUS_NEW:
                vh.statusStr.setText(r.getString(R.string.c_fo_order_status_0));
                break;
            case Order.STATUS_TAKEN:
                // Seconds left until boarding: boarding_time minutes after driver_receive_time,
                // minus the current time, plus time_correction. For example boarding_time 10,
                // received at 1000 s, now 1300 s and correction 0 give 600 + 1000 - 1300 = 300. A
                // negative result turns the text red.
                long boarding_time = order.boarding_time*60 - (new Date()).getTime()/1000 + order.driver_receive_time + activity.time_correction;
                String color = "#8E8E91";
                if (boarding_time < 0) {
                    color = "red";
                }
                vh.statusStr.setText(Html.fromHtml(r.getString(R.string.c_fo_order_status_1, color, Order.formatTime(boarding_time))));

                break;
            case Order.STATUS_WAITING_FOR_CLIENT:
                // Seconds of waiting beyond the free period: now minus boarding_time2, minus
                // free_waiting minutes, minus time_correction. For example now 2000,
                // boarding_time2 1000 and free_waiting 5 give 700, shown in red. If the car
                // arrived before order_time, the difference (a negative number) is added, so
                // waiting before the ordered time does not count.
                long wait_time = (new Date()).getTime()/1000 - order.boarding_time2 - order.free_waiting * 60 - activity.time_correction;
                if (order.order_time > 0 && order.boarding_time2 - order.order_time < 0) {
                    wait_time += (order.boarding_time2 - order.order_time);
                }

                color = "#8E8E91";
                if (wait_time > 0) {
                    color = "red";
                }
                vh.statusStr.setText(Html.fromHtml(r.getString(R.string.c_fo_order_status_2, color, Order.formatTime(wait_time), order.free_waiting)));
                break;
            case Order.STATUS_IN_PROGRESS:
                // Ride duration in seconds since boarding_time3, adjusted by time_correction.
                long executing_time = new Date().getTime() / 1000 - order.boarding_time3 - activity.time_correction;
                vh.statusStr.setText(Html.fromHtml(r.getString(R.string.c_fo_order_status_3, Order.formatTime(executing_time))));
                break;
            case Order.STATUS_COMPLETE:
                vh.statusStr.setText(Html.fromHtml(r.getString(R.string.c_fo_order_status_4)));
                break;
            case Order.STATUS_CANCELED:
                vh.statusStr.setText(Html.fromHtml(r.getString(R.string.c_fo_order_status_5)));
                break;
            case Order.STATUS_DEFERRED:
                vh.statusStr.setText(Html.fromHtml(r.getString(R.string.c_fo_order_status_7, order.order_time_str)));
                break;
            default:
                vh.statusStr.setText("----------");
        }

        ViewCompat.setTransitionName(vh.statusStr, "status_str_" + order.id);

        // Rows are rebuilt on every bind because a recycled holder still holds the previous
        // order's rows.
        vh.addressesContainer.removeAllViews();
        for (int i=0 ; i<order.addresses.size() ; ++i) {
            View rowView = inflater.inflate(R.layout.addresses_row, vh.addressesContainer, false);
            if (rowView != null) {
                DestinationIndicatorView div = rowView.findViewById(R.id.divIcon);
                if (div != null) {
                    // Marker per stop: a single address gets SINGLE; otherwise the first gets
                    // START, the last END and the rest MIDDLE. Three stops give START, MIDDLE,
                    // END.
                    if (i == 0) {
                        if (order.addresses.size() == 1) {
                            div.setType(DestinationIndicatorView.IndicatorType.SINGLE);
                        } else {
                            div.setType(DestinationIndicatorView.IndicatorType.START);
                        }
                    } else if (i == order.addresses.size() - 1) {
                        div.setType(DestinationIndicatorView.IndicatorType.END);
                    } else {
                        div.setType(DestinationIndicatorView.IndicatorType.MIDDLE);
                    }
                }
                TextView addr = rowView.findViewById(R.id.tvAddress);
                if (addr != null) {
                    String entrance_str = "";
                    // The entrance is added only to the first address, as "address / entrance".
                    if (i == 0 && !order.entrance.equals("")) {
                        entrance_str = " / " + order.entrance;
                    }
                    addr.setText(order.addresses.get(i) + entrance_str);
                }
                vh.addressesContainer.addView(rowView, i);
            }
        }

        ViewCompat.setTransitionName(vh.addressesContainer, "addresses_container_" + order.id);

        vh.timeStr.setText(order.create_time2);

        // refresh runs on every bind of the last row until all_orders_loaded becomes true, so the
        // listener can be called again before the next page arrives.
        if (position == orders.size()-1 && !all_orders_loaded){
            if (listener != null) {
                listener.refresh();
            }
        }

    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    /**
     * Returns -1 for positions outside the list, such as NO_POSITION.
     */
    long getOrderId(int position) {
        if (position >= 0 && position < orders.size()){
            return orders.get(position).id;
        }
        return -1;
    }

    Order getOrder(int position) {
        if (position >= 0 && position < orders.size()){
            return orders.get(position);
        }
        return null;
    }


    public interface IClickListener{
        void onClick(int position, ViewHolder holder);
    }

    /**
     * Resets paging: no orders, a new empty active_pages set and loading re-enabled.
     */
    void clear(){
        orders.clear();
        active_pages = new HashSet<>();
        all_orders_loaded = false;
        notifyDataSetChanged();
    }

    /**
     * Counts only full pages because of integer division; 31 orders give 2.
     */
    int getPagesCount(){
        return orders.size()/PAGE_SIZE;
    }

    /**
     * Appends after the current orders and continues page numbering from the current size. With 15
     * orders loaded, the new ones start on page 1.
     */
    void addPage(List<Order> orders) {
        int i = this.orders.size();
        int page;
        for (Order order : orders) {
            page = i / PAGE_SIZE;
            i++;
            if (order.status < Order.STATUS_COMPLETE || order.status == Order.STATUS_DEFERRED) {
                active_pages.add(page);
            }
            this.orders.add(order);
        }
        notifyDataSetChanged();
    }

    /**
     * Walks the new list from its end. Each order already loaded replaces its old entry in place.
     * At the first unknown order, that order and all earlier ones in the new list are pushed to
     * the top one by one, which keeps their original order. Example: loaded [5,4,3] and new
     * [7,6,5] give 5 replaced, then 6 and 7 added at the top, for [7,6,5,4,3].
     */
    void updatePage(List<Order> orders){
        boolean found;
        boolean insert_occur = false;
        for (int i = orders.size()-1; i >= 0; i--) {
            if (!insert_occur) {
                // All the loaded pages are searched for an already known order: an active page may be past the second
                int start = 0;
                int finish = this.orders.size();
                found = false;
                for (int k = start; k < finish; k++) {
                    if (orders.get(i).id == this.orders.get(k).id) {
                        this.orders.set(k, orders.get(i));
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    this.orders.add(0, orders.get(i));
                    insert_occur = true;
                }
            }else
            {
                this.orders.add(0, orders.get(i));
            }
        }

        // An insertion shifts every position, so page indexes are recomputed from the whole list.
        // Without an insertion the set is left as it was.
        if (insert_occur) {
            active_pages.clear();
            int page;
            int finish = this.orders.size();
            for(int i=0; i < finish; i++)
            {
                if (this.orders.get(i).status < Order.STATUS_COMPLETE || this.orders.get(i).status == Order.STATUS_DEFERRED) {
                    page = i / PAGE_SIZE;
                    active_pages.add(page);
                }
            }
        }

        notifyDataSetChanged();
    }


    /**
     * Called from onBindViewHolder to ask for the next page of orders.
     */
    interface PageRefreshListener{
        void refresh();
    }
}
