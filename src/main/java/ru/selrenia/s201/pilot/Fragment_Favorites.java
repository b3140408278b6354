/*
 * Shows the user's favorite orders in a RecyclerView with pull-to-refresh, and lets each one be
 * repeated, repeated with its addresses reversed, or deleted after a confirmation dialog. The list
 * data lives in the activity's favorites list; updateFavorites asks the activity to reload it with
 * this fragment as listener, and onComplete refreshes the adapter and stops the spinner. When
 * there is no account, onResume shows a phone-confirmation panel instead of the list, and
 * phoneConfirmed reloads everything once a phone is added. The adapter is rebuilt on every resume
 * because its callbacks capture the current activity.
 */
package ru.selrenia.s201.pilot;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Fragment_Favorites extends Fragment implements View.OnClickListener, MainActivity.OnPhoneNumberConfirmed,
        MainActivity.onFavoritesUpdate
{
    private View v;
    private RelativeLayout noPhoneNumberLayout;

    private FavoritesRVAdapter adapter;
    private RecyclerView favoritesList;

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * At construction the fragment is not yet attached, so getActivity returns null and
     * refreshAdapter builds nothing; the real adapter is created in onResume.
     */
    public Fragment_Favorites() {
        super ();

        refreshAdapter();
    }

    /**
     * Each call replaces the adapter with one bound to act.favorites; positions passed to the
     * callbacks index that list.
     */
    private void refreshAdapter () {
        final MainActivity act = (MainActivity)getActivity();
        if (act == null) return;

        adapter = new FavoritesRVAdapter(act.favorites, getContext(), new FavoritesRVAdapter.onClickListener() {
            @Override
            public void clicked(int position) {

            }

            @Override
            public void repeat(int position) {
                final Order o = act.favorites.get(position);
                // With no addresses, nothing is saved, so the new-order screen opens without
                // overwriting the stored addresses.
                if (o.addresses.size() > 0)
                    act.saveNewOrderAddresses(o);
                act.showNewOrder();
            }

            @Override
            public void repeatBackwards(int position) {
                // Builds a new order whose addresses are the favorite's in reverse, e.g. [A, B, C]
                // becomes [C, B, A]; only addresses and city_id are copied, and the favorite's own
                // list is not changed.
                final Order favorite = act.favorites.get(position);

                final Order o = new Order();
                ArrayList<Address> addresses = new ArrayList<>();
                for (int i = favorite.addresses.size() - 1; i >= 0; i--) {
                    addresses.add(favorite.addresses.get(i));
                }
                o.addresses = addresses;
                o.city_id = favorite.city_id;
                // Unlike repeat, this saves even when the address list is empty.
                act.saveNewOrderAddresses(o);
                act.showNewOrder();
            }

            @Override
            public void swiped(View v, int pos) {
                // The dialog message is HTML built by the adapter from the swiped order.
                final Order o = act.favorites.get(pos);
                final String message = FavoritesRVAdapter.getTripInfo(o, getContext());
                new AlertDialog.Builder(act, R.style.MyAlertDialogStyle)
                        .setTitle(R.string.c_fa_delete)
                        .setMessage(Html.fromHtml(message))
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The favorite's id is what the server removes; the credentials
                                // come from the first account, so at least one account is
                                // required.
                                final long orderID = o.id;
                                List<HttpRequest.KeyValuePair> keyValuePairList = new ArrayList<>(5);
                                keyValuePairList.add(new HttpRequest.KeyValuePair("login", act.accounts.get(0).phone));
                                keyValuePairList.add(new HttpRequest.KeyValuePair("dev_id", MainActivity.getDevID(act)));
                                keyValuePairList.add(new HttpRequest.KeyValuePair("key", act.accounts.get(0).key));
                                keyValuePairList.add(new HttpRequest.KeyValuePair("id", String.valueOf(orderID)));
                                keyValuePairList.add(new HttpRequest.KeyValuePair("lang", getString(R.string.lang)));
                                HttpRequest httpRequest = new HttpRequest("https://" + MainActivity.host + "/ajax/remove_from_favorites.php",
                                        "POST", keyValuePairList, HttpRequest.RequestType.json,
                                        new HttpRequest.Callbacks()
                                        {
                                            @Override
                                            public void onCheck(boolean isOK) {
                                            }

                                            @Override
                                            public void onStringResult(String result) {
                                            }

                                            @Override
                                            public void onJSONResult(JSONObject result) {
                                                // optInt returns 0 when result is missing, so any
                                                // reply other than result 1 counts as a failure and
                                                // only shows a toast; on success the row at the
                                                // swiped position is dropped.
                                                if (result != null && result.optInt("result") == 1)
                                                    adapter.remove(pos);
                                                else
                                                    Toast.makeText(getContext(), getResources().getString(R.string.c_fa_unknown_error), Toast.LENGTH_SHORT).show();
                                            }

                                            @Override
                                            public void onError(String error) {
                                                Toast.makeText(getContext(), getResources().getString(R.string.c_fa_unknown_error), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                );
                                httpRequest.start();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining restores the swiped row by resetting its alpha and
                                // fading it in from 0 to 1 over 200 ms.
                                v.setAlpha(1f);
                                // Переключаем анимацию
                                Animation animation1 = new AlphaAnimation(0.0f, 1.0f);
                                animation1.setDuration(200);
                                v.startAnimation(animation1);
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Passes this fragment as the update listener, whose onComplete ends the refresh spinner.
     */
    private void updateFavorites () {
        MainActivity act = (MainActivity)getActivity();
        if (act == null) return;

        act.getFavorites(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The cached view is returned at once, so the setup below runs only once per fragment
        // instance.
        if (v != null) return v;

        final MainActivity  act = (MainActivity)getActivity();

        v = inflater.inflate(R.layout.fragment_favorites, container, false);

        favoritesList = v.findViewById(R.id.favoritesList);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        favoritesList.setLayoutManager(mLayoutManager);
        AppCompatButton bConfirm = v.findViewById(R.id.bConfirm);
        if (bConfirm != null)
            bConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This fragment is given as the phone-confirmation listener; the empty string
                    // is passed as the first argument.
                    if (act != null)
                        act.addPhone("", Fragment_Favorites.this);
                }
            });

        swipeRefreshLayout = v.findViewById(R.id.srlFavoritesList);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateFavorites();
            }
        });

        noPhoneNumberLayout = v.findViewById(R.id.rlNoPhoneNumber);

        return v;
    }

    @Override
    public void onResume () {
        super.onResume();

        final MainActivity  act = (MainActivity)getActivity();
        if (act == null) return;

        // Without an account, the list is hidden and no reload is started, since the requests here
        // read accounts.get(0).
        if (act.accounts.size() == 0) {
            noPhoneNumberLayout.setVisibility(View.VISIBLE);
            favoritesList.setVisibility(View.GONE);
            return;
        }

        noPhoneNumberLayout.setVisibility(View.GONE);
        favoritesList.setVisibility(View.VISIBLE);

        // The adapter is rebuilt here because the constructor-time call ran without an activity.
        refreshAdapter();
        favoritesList.setAdapter(adapter);

        // update favorites
        swipeRefreshLayout.setRefreshing(true);
        updateFavorites();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void phoneConfirmed (String phone, String key, float bonuses, float totalBonuses) {
        MainActivity act = (MainActivity)getActivity();
        if (act == null) return;

        // The bonus dialog appears only when the confirmation awarded a positive amount.
        if (bonuses > 0) {
            act.showBonusesAddedDialog(bonuses, totalBonuses);
        }

        act.getFavorites(this);
        // Rerunning onResume hides the no-phone panel now that an account exists, rebinds the
        // adapter and starts the spinner.
        onResume();
    }

    @Override
    public void onComplete () {
        // The activity's list is shared with the adapter, so notifying it re-binds the rows to the
        // reloaded data.
        adapter.notifyDataSetChanged();
        swipeRefreshLayout.setRefreshing(false);
    }
}
