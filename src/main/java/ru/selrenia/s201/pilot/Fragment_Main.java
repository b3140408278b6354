/*
 * Hosts the main screen's three pages (new order, order list and favourites) in a pager tied to a
 * TabLayout. The pager adapter builds a new page on each getItem call and reports every page as
 * changed, so resetting the adapter or calling notifyDataSetChanged rebuilds the pages.
 * refreshTabs does this on every resume and keeps the selected tab. The other methods pass work
 * from the activity to pages looked up by fragment tag, and showOrdersList records which order the
 * list should open with before that rebuild.
 */
package ru.selrenia.s201.pilot;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.material.tabs.TabLayout;

@SuppressWarnings("StatementWithEmptyBody")
public class Fragment_Main extends Fragment {

    MyPagesAdapter pagesAdapter;
    TabLayout tabLayout;
    private ViewPagerNoSwipe viewPager;
    private View v;


    public Fragment_Main() {
        // Required empty public constructor
    }

    /**
     * Called once the requested order has been shown, so later rebuilds of the order list no
     * longer ask to show it.
     */
    void specifiedOrderShown() {
        pagesAdapter.orderShown();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is built once and reused whenever the fragment's view is created again.
        if (v != null) {
            return v;
        }
        v = inflater.inflate(R.layout.fragment_primary_tabs, container, false);
        viewPager = v.findViewById(R.id.vpMainPages);
        tabLayout = v.findViewById(R.id.tlMainTabs);
        viewPager.setSwipeEnabled();
        pagesAdapter = new MyPagesAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagesAdapter);
        tabLayout.setupWithViewPager(viewPager);

        try {
            // Selecting the order list tab calls that page's onResume directly, so the list
            // refreshes on every switch to it and not only on a lifecycle resume.
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    if (tab.getPosition() == 1) {
                        Fragment_Orders fragment_orders = pagesAdapter.getFragment_orders();
                        if (fragment_orders != null) fragment_orders.onResume();
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) { }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {}
            });
        } catch (Exception ignored) {

        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshTabs();
    }

    /**
     * Resetting the adapter drops the pages and may move the TabLayout selection, so the previous
     * position is remembered and selected again if it changed.
     */
    void refreshTabs() {
        pagesAdapter.clearCache();
        int tabVisible = tabLayout.getSelectedTabPosition();
        viewPager.setAdapter(pagesAdapter);
        if (tabVisible != tabLayout.getSelectedTabPosition()) {
            TabLayout.Tab tab = tabLayout.getTabAt(tabVisible);
            if (tab != null) tab.select();
        }
    }


    /**
     * Passes an address check result to the new order page if that page exists.
     */
    void onAddressCheckResult(int index, int result, String address, float lat,
                              float lon, String entrance) {

        Fragment_NewOrder fragment_NewOrder = pagesAdapter.getFragment_NewOrder();
        if (fragment_NewOrder != null) {
            fragment_NewOrder.onAddressCheckResult(index, result, address, lat,
                    lon, entrance);
        }
    }

    /**
     * When no saved new order can be loaded, addRace is called so the page has something to edit.
     */
    void reloadSavedOrderInfo() {
        Fragment_NewOrder fragment_NewOrder = pagesAdapter.getFragment_NewOrder();
        if (fragment_NewOrder != null) {
            if (!fragment_NewOrder.loadNewOrder()) fragment_NewOrder.addRace();
        }
    }

    /**
     * The order list reads these values from arguments built in getItem, so they take effect only
     * because notifyDataSetChanged together with POSITION_NONE recreates that page.
     */
    void showOrdersList(Boolean showLastOrder, String showOrderID) {
        pagesAdapter.setShowOrder(showLastOrder, showOrderID);
        pagesAdapter.notifyDataSetChanged();
    }

    class MyPagesAdapter extends FragmentStatePagerAdapterWithClearCache {

        /**
         * Passed to the order list as showLast and showId; false and "-1" are the values used when
         * no particular order is requested.
         */
        private boolean showLastOrder = false;
        private String showOrderId = "-1";
        Fragment_NewOrder fragment_newOrder;
        Fragment_Orders fragment_orders;
        Fragment_Favorites fragment_favorites;

        MyPagesAdapter(FragmentManager fm) {
            super(fm);
        }

        void setShowOrder(boolean last, String orderId) {
            showLastOrder = last;
            showOrderId = orderId;
        }

        void orderShown() {
            showLastOrder = false;
            showOrderId = "-1";
        }

        /**
         * Looks up the fragment stored under tag "0" in the base adapter's fragment manager,
         * returning null if there is none.
         */
        Fragment_NewOrder getFragment_NewOrder() {
            return  (Fragment_NewOrder) this.mFragmentManager.findFragmentByTag("0");
        }

        Fragment_Orders getFragment_orders() {
            return (Fragment_Orders) this.mFragmentManager.findFragmentByTag("1");
        }

        @Override
        public Fragment getItem(int position) {

            // Every call builds a new page instance, and any position outside 0 to 2 throws.
            switch (position) {
                case 0 : fragment_newOrder = new Fragment_NewOrder();
                         return fragment_newOrder;
                case 1 : fragment_orders = new Fragment_Orders();
                         Bundle bundle = new Bundle();
                         bundle.putBoolean("showLast",showLastOrder);
                         bundle.putString("showId", showOrderId);
                         fragment_orders.setArguments(bundle);
                         return fragment_orders;
                case 2 : fragment_favorites = new Fragment_Favorites();
                         return fragment_favorites;
            }
            throw new RuntimeException("Wrong fragment requested for pager!");
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if(position < 0 || position > 2) {
                return null;
            }
            switch(position) {
                case 0 : return getString(R.string.am_new_order);
                case 1 : return getString(R.string.am_my_orders);
                case 2 : return getString(R.string.am_favorites);
            }
            return "";
        }

        /**
         * Returning POSITION_NONE for every page makes the pager discard and recreate all pages on
         * each data change.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        /**
         * Returns the inverted drawable for a selected tab and the plain one otherwise. It returns
         * null for positions outside 0 to 2 or when the fragment has no activity.
         */
        Drawable getIcon(int position, boolean selected) {

            if(position < 0 || position > 2) {
                return null;
            }
            MainActivity activity = (MainActivity) getActivity();
            if (activity == null) return null;
            switch(position) {
                case 0 : if (selected) {
                             return VectorDrawableCompat.create(getResources(),
                                     R.drawable.ic_add_circle_inv,
                                     activity.getTheme());
                         } else {
                              return VectorDrawableCompat.create(getResources(), R.drawable.ic_add_circle,
                                 activity.getTheme());
                         }
                case 1 : if (selected) {
                             return VectorDrawableCompat.create(getResources(),
                                     R.drawable.ic_list_inv,
                                     activity.getTheme());
                         } else {
                             return VectorDrawableCompat.create(getResources(),
                                     R.drawable.ic_list,
                                     activity.getTheme());
                         }
                case 2 : if (selected) {
                             return VectorDrawableCompat.create(getResources(),
                                    R.drawable.ic_favorite_inv,
                                    activity.getTheme());
                         } else {
                              return VectorDrawableCompat.create(getResources(),
                                     R.drawable.ic_favorite,
                                     activity.getTheme());
                         }
            }
            return null;
        }
    }

}
