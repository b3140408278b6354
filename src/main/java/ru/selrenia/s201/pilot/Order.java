/*
 * Holds one taxi order: its route addresses, chosen options, driver car details, timings, position
 * data, feedback and prices, with status codes as int constants. It is Serializable, so it can be
 * stored or passed whole. Two static helpers format a count of seconds as minutes and seconds and
 * build a vertical view with one row per route address.
 */
package ru.selrenia.s201.pilot;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

class Order implements Serializable {

   long id;
    long city_id = 0;
    ArrayList<Address> addresses = new ArrayList<>();
    /**
     * Transient, so it is not serialized and is null after deserialization, because field
     * initializers do not run then.
     */
    transient ArrayList<Address> old_addresses = new ArrayList<>();
    String entrance = "";
    CarOptionsList car_options = new CarOptionsList();
    long order_time;
    float find_driver_time;
    int free_waiting;
    int boarding_time;
    int status;
    String marka = "";
    String model = "";
    String nomer = "";
    String color = ""; 
    String order_time_str = "";
    long create_time;
    String create_time2;
    GeoPoint taxiLocation = new GeoPoint(0, 0);
    float taxiBearing = 0;
    long driver_receive_time;
    long boarding_time2;
    long boarding_time3;
    GeoPoint boardingLocation = new GeoPoint(0, 0);
    FeedbackInfo feedback = new FeedbackInfo();
    int rating = -1;
    float fix_price = 0;
    float discount;
    float total = 0;

    /**
     * Status values run from 0 to 5, then 7.
     */
    static final int STATUS_NEW = 0;
    static final int STATUS_TAKEN = 1;
    static final int STATUS_WAITING_FOR_CLIENT = 2;
    static final int STATUS_IN_PROGRESS = 3;
    static final int STATUS_COMPLETE = 4;
    static final int STATUS_CANCELED = 5;
    static final int STATUS_DEFERRED = 7;

    static class FeedbackInfo implements Serializable {
        int[] fails;
        String info;
        int feedback;
        boolean ban_driver = false;
    }

    /**
     * Java division truncates toward zero, so a minus sign is added by hand only when minutes is
     * zero. For example, -30 gives "-0:30", -90 gives "-1:30" and 125 gives "2:05".
     */
    static String formatTime(long _secs) {
        long minutes = _secs/60;
        long seconds = Math.abs(_secs%60);
        String textSec = String.valueOf(seconds);
        return ((_secs < 0 && minutes == 0) ? "-" : "") + minutes + ":" + (seconds < 10 ? "0" + textSec : textSec) ;
    }

    static View getRouteView(Order order, Context context) {
        LinearLayout aContainer = new LinearLayout(context);
        aContainer.setOrientation(LinearLayout.VERTICAL);

        LayoutInflater inflater = LayoutInflater.from(context);
        for (int i = 0; i < order.addresses.size(); i++) {
            String destination = order.addresses.get(i).title;

            // Inflated with the container as parent but not attached, so the row gets the
            // container's layout params before it is added below.
            View v = inflater.inflate(R.layout.addresses_row, aContainer, false);
            DestinationIndicatorView divIcon = v.findViewById(R.id.divIcon);
            // A layout without the indicator or address view still gets its row added, just
            // without that part.
            if (divIcon != null) {
                // A single address gets SINGLE. With three addresses the rows get START, MIDDLE
                // and END.
                if (i == 0) {
                    if (order.addresses.size() == 1) {
                        divIcon.setType(DestinationIndicatorView.IndicatorType.SINGLE);
                    } else {
                        divIcon.setType(DestinationIndicatorView.IndicatorType.START);
                    }
                } else {
                    if (i == order.addresses.size() - 1) {
                        divIcon.setType(DestinationIndicatorView.IndicatorType.END);
                    } else {
                        divIcon.setType(DestinationIndicatorView.IndicatorType.MIDDLE);
                    }
                }
            }
            TextView tvAddr = v.findViewById(R.id.tvAddress);
            if (tvAddr != null) {
                StringBuilder sb = new StringBuilder(destination);
                if (i == 0) {
                    // The entrance is added only to the first address. For example, address "A"
                    // with entrance "2" shows as "A / 2".
                    if (!order.entrance.equals("")) {
                        sb.append(" / ");
                        sb.append(order.entrance);
                    }
                }
                destination = sb.toString();
                tvAddr.setText(destination);
            }
            aContainer.addView(v);
        }
        return aContainer;
    }
}
