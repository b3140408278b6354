/*
 * Shows the payment methods allowed in the saved city as a list inside a card, which grows out of
 * a panel rectangle given in the arguments and shrinks back into it when closed. onCreateView
 * inflates the view once and reuses it on later calls, and onResume calls refreshList, which
 * rebuilds the adapter from the city's payment types, the first account's cards and the city's car
 * options, then checks the saved choice. Tapping an item stores the choice in shared preferences,
 * runs MainActivity's choosePaymentCallback, plays the exit animation and pops the back stack.
 * Deleting a card goes to the server and then refetches account info before refreshing the list.
 */
package ru.selrenia.s201.pilot;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.json.JSONObject;

import static ru.selrenia.s201.pilot.City.PaymentTypes.ACCOUNT;
import static ru.selrenia.s201.pilot.City.PaymentTypes.CARD;
import static ru.selrenia.s201.pilot.City.PaymentTypes.CASH;
import static ru.selrenia.s201.pilot.City.PaymentTypes.OPTION;

public class Fragment_Payment extends Fragment implements View.OnClickListener {
    private EnumSet<City.PaymentTypes> paymentTypes;
    private CardInfoList cards;
    /**
     * Rectangle of the panel the card animates from and back into, read from the "eLeft", "eTop",
     * "eWidth" and "eHeight" arguments, each -1 when its key is absent.
     */
    private int panelPosLeft, panelPosTop, panelWidth, panelHeight;

    private PaymentTypeListAdapter listAdapter;
    private ListView paymentsList;
    private Button addCardButton;
    private FloatingActionButton addCardFAB;

    private MainActivity mainAct;
    private CardView updateView, cardView;

    /**
     * Cached root view: inflation and listener setup happen only on the first onCreateView, while
     * the arguments and the entrance animation are redone on every call.
     */
    private View v;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // refreshList, the item listener and the delete callback all use mainAct, so they depend
        // on this having run first; onResume comes after onActivityCreated in the fragment
        // lifecycle.
        mainAct = (MainActivity)getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (v == null) {
            v = inflater.inflate(R.layout.fragment_payment, container, false);
            paymentsList = v.findViewById(R.id.lvPaymentTypes);
            if (paymentsList != null) {
                paymentsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        PaymentTypeListAdapter.PaymentInfo pi = (PaymentTypeListAdapter.PaymentInfo)listAdapter.getItem(position);
                        // An expired card cannot be chosen: the tap is ignored and nothing is
                        // saved.
                        if (pi.cardInfo != null && pi.cardInfo.isExpired) return;

                        SharedPreferences.Editor editor = mainAct.sPref.edit();
                        editor.putString("paymentType", pi.type.toString());
                        // Non-card choices store an empty card id; refreshList reads the card id
                        // only when the saved type is CARD.
                        editor.putString("paymentCardId", pi.cardInfo != null? pi.cardInfo.id : "");
                        editor.putLong("paymentOptionId", pi.optionId);
                        editor.apply();

                        // The callback runs before the exit animation starts, and the preferences
                        // were already written by apply(), so it sees the new choice.
                        if (mainAct.choosePaymentCallback != null) mainAct.choosePaymentCallback.onChoosed();

                        AnimationSet as = new AnimationSet(true);
                        as.setInterpolator(new DecelerateInterpolator());
                        // With no pivot given, scaling is about the top-left corner, down to the
                        // panel's share of the measured size; e.g. a 300 px panel over a 900 px
                        // card ends at 1/3 width. The translate then moves that corner by the
                        // panel's left and top offsets.
                        as.addAnimation(new ScaleAnimation(1.0f, panelWidth * 1f / cardView.getMeasuredWidth(), 1.0f, panelHeight * 1.0f / cardView.getMeasuredHeight()));
                        as.addAnimation(new TranslateAnimation(0, panelPosLeft * 1.0f, 0, panelPosTop * 1.0f));
                        as.setDuration(500);
                        as.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) { }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // The back stack is popped only once the animation ends; if the
                                // fragment has lost its activity by then, nothing is popped or
                                // restored.
                                MainActivity ma = (MainActivity)getActivity();
                                if (ma != null) {
                                    ma.getSupportFragmentManager().popBackStack();
                                    ma.titleT.setVisibility(View.GONE);
                                    ma.taxiInfoContainer.setVisibility(View.VISIBLE);
                                    ma.drawerToggle.setDrawerIndicatorEnabled(true);
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        cardView.startAnimation(as);
                    }
                });
            }

            addCardButton = v.findViewById(R.id.bAddCard);
            if (addCardButton != null) {
                addCardButton.setOnClickListener(this);
                Context ctx = getContext();
                if (ctx != null) {
                    VectorDrawableCompat d = VectorDrawableCompat.create(getResources(), R.drawable.ic_credit_card_add, ctx.getTheme());
                    addCardButton.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                }
            }

            addCardFAB = v.findViewById(R.id.fabAddCard);
            if (addCardFAB != null) {
                addCardFAB.setOnClickListener(this);
            }
        }

        // Arguments are read again on every call, so a reused view still animates against the
        // current panel rectangle.
        Bundle bundle;
        if ((bundle = getArguments()) != null) {
            panelPosLeft    = bundle.getInt("eLeft", -1);
            panelPosTop     = bundle.getInt("eTop", -1);
            panelWidth      = bundle.getInt("eWidth", -1);
            panelHeight     = bundle.getInt("eHeight", -1);
        }

        updateView = v.findViewById(R.id.cvUpdateProgress);

        cardView = v.findViewById(R.id.cvPaymentTypes);
        if (cardView != null) {
            // Posted so it runs after layout, when getMeasuredWidth and getMeasuredHeight hold
            // real sizes for the scale ratios.
            cardView.post(new Runnable() {
                @Override
                public void run() {
                    AnimationSet as = new AnimationSet(true);
                    as.setInterpolator(new AccelerateInterpolator());
                    // Mirror of the exit animation: starts at the panel's size and offset and
                    // grows to full size in place.
                    as.addAnimation(new ScaleAnimation(panelWidth * 1f / cardView.getMeasuredWidth(), 1.0f, panelHeight * 1.0f / cardView.getMeasuredHeight(), 1.0f));
                    as.addAnimation(new TranslateAnimation(panelPosLeft * 1.0f, 0, panelPosTop * 1.0f, 0));
                    as.setDuration(500);
                    cardView.startAnimation(as);

                }
            });
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshList();
    }

    void refreshList() {
        if (!isAdded()) return; // the answer came after the user left the page
        Log.d("SELRENIA", "payment types refresh");
        // Shows the card and hides the progress view; the FAB part uses the paymentTypes and cards
        // from the previous refresh and is skipped on the first one, when paymentTypes is still
        // null.
        toggleProgress(false);

        // The first account is used when any exist; otherwise a placeholder account with empty
        // fields and the rouble currency string stands in.
        LaTaxaAccount acc = new LaTaxaAccount("", "", getString(R.string.currency_rub));
        if (mainAct.accounts != null && mainAct.accounts.size() > 0) acc = mainAct.accounts.get(0);
        long city_id = mainAct.sPref.getLong("city_id", 0);
        ArrayList<City> cities = MainActivity.loadCities(mainAct.sPref);
        CarOptionsList carOptionsList = new CarOptionsList();
        paymentTypes = EnumSet.noneOf(City.PaymentTypes.class); // no city known yet (or no longer): no payment types
        // The saved "city_id" defaults to 0; if several cities share the id, the last match wins.
        for (City city : cities)
           if (city.id == city_id) {
                paymentTypes = city.paymentTypes;
                carOptionsList = city.car_options;
           }
        cards = acc.cards;

        Context ctx = getContext();
        if (ctx != null) {
            // The adapter and the list are rebuilt only while a Context is available.
            listAdapter = new PaymentTypeListAdapter(ctx, paymentTypes, cards, carOptionsList, MainActivity.getCurrencyString(MainActivity.getCurrentCityCurrency(cities, city_id), getResources()), ptlaCallback);
            paymentsList.setAdapter(listAdapter);
        }

        // Card payments with no saved cards show the large add button; with cards the FAB is shown
        // instead; without card payments both are hidden.
        if (paymentTypes.contains(City.PaymentTypes.CARD)) {
            if (cards.size() == 0) {
                addCardButton.setVisibility(View.VISIBLE);
                addCardFAB.hide();
            } else {
                addCardButton.setVisibility(View.GONE);
                addCardFAB.show();
            }
        } else {
            addCardButton.setVisibility(View.GONE);
            addCardFAB.hide();
        }

        // Restore the saved choice; a missing card or option falls back to cash
        String selectedPayment = mainAct.sPref.getString("paymentType", City.PaymentTypes.CASH.toString());
        String cardId = mainAct.sPref.getString("paymentCardId", null);
        long optionId = mainAct.sPref.getLong("paymentOptionId", 0);
        PaymentTypeListAdapter.PaymentInfo selectedPI = new PaymentTypeListAdapter.PaymentInfo();
        boolean found = false;
        // Example: a saved CARD whose id is no longer among the account's cards, or a saved OPTION
        // whose id matches no extern_id in the city's options, is checked as CASH.
        switch (selectedPayment) {
            case "CASH":    selectedPI.type = CASH; break;
            case "ACCOUNT": selectedPI.type = ACCOUNT; break;
            case "CARD":
                if (cardId != null && cards != null) {
                    selectedPI.type = CARD;
                    for (int i = 0; i < cards.size(); i++) {
                        if (cards.get(i).id.equals(cardId)) {
                            selectedPI.cardInfo = cards.get(i);
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        selectedPI.type = CASH;
                    }
                } else {
                    selectedPI.type = CASH;
                }
                break;
            case "OPTION":
                selectedPI.type = OPTION;
                for (int i = 0; i < carOptionsList.size(); i++) {
                    if (carOptionsList.get(i).extern_id == optionId) {
                        selectedPI.optionId = optionId;
                        found = true;
                        break;
                    }
                }
                if (!found) selectedPI.type = CASH;
                break;
        }
        // The rebuilt PaymentInfo is matched against the adapter's items to find which row to
        // check.
        int position = listAdapter.getItemPosition(selectedPI);
        paymentsList.setItemChecked(position, true);
    }

    @Override
    public void onClick(View v) {
        // Both the large add button and the FAB are routed here.
        addCard();
    }

    /**
     * Passed to the adapter, which calls onCardDelete for a card. The request uses the first
     * account's phone as login and its key, so at least one account must exist.
     */
    private PaymentTypeListAdapter.Callback ptlaCallback = new PaymentTypeListAdapter.Callback() {
        @Override
        public void onCardDelete(CardInfo cardInfo) {
            toggleProgress(true);
            // Unlike refreshList, a missing "city_id" is sent here as -1.
            long city_id = mainAct.sPref.getLong("city_id", -1);

            List<HttpRequest.KeyValuePair> kvp = new ArrayList<>(6);
            kvp.add(new HttpRequest.KeyValuePair("login", mainAct.accounts.get(0).phone));
            kvp.add(new HttpRequest.KeyValuePair("dev_id", MainActivity.getDevID(mainAct)));
            kvp.add(new HttpRequest.KeyValuePair("key", mainAct.accounts.get(0).key));
            kvp.add(new HttpRequest.KeyValuePair("city_id", Long.valueOf(city_id).toString()));
            kvp.add(new HttpRequest.KeyValuePair("binding_id", cardInfo.id));
            kvp.add(new HttpRequest.KeyValuePair("lang", getString(R.string.lang)));

            HttpRequest hr = new HttpRequest("https://" + MainActivity.host + "/ajax/delete_card.php", "POST", kvp, HttpRequest.RequestType.json, new HttpRequest.Callbacks() {
                @Override
                public void onJSONResult(JSONObject jo) {
                    // The JSON body is not read; success refetches the account info so the card
                    // list matches the server, and only then is the progress hidden and the list
                    // rebuilt.
                    mainAct.requestAccountInfo(new MainActivity.AccountInfoRequested() {
                        @Override
                        public void onResult() {
                            toggleProgress(false);
                            refreshList();
                        }
                    });
                }

                @Override
                public void onCheck(boolean authenticated) { }

                @Override
                public void onError(String str) {
                    // On failure the server's message is shown and the list is rebuilt from the
                    // unchanged local data.
                    AlertDialog.Builder adb = new AlertDialog.Builder(mainAct, R.style.MyAlertDialogStyle);
                    adb.setTitle(R.string.error);
                    adb.setMessage(str);
                    adb.create().show();
                    toggleProgress(false);
                    refreshList();
                }

                @Override
                public void onStringResult(String str) { }
            });
            hr.start();
        }
    };

    /**
     * Swaps the card for the progress view while a request runs. The FAB is touched only under the
     * same rule refreshList uses to show it: card payments allowed and at least one card.
     * paymentTypes and cards are both set in refreshList, so cards is assigned whenever
     * paymentTypes is non-null.
     */
    private void toggleProgress(boolean enabled) {
        if (paymentTypes != null && paymentTypes.contains(CARD) && cards.size() > 0) {
            if (enabled) addCardFAB.hide();
            else         addCardFAB.show();
        }

        if (updateView != null) updateView.setVisibility(enabled? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the card's space in the layout while the progress view
        // is up.
        if (cardView != null)   cardView.setVisibility(enabled? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * With no account, phone confirmation runs first. Once confirmed, any added bonuses are shown,
     * account info is requested and the list refreshed after it, and the account is marked
     * confirmed. With an account, Fragment_AddCard replaces the content on the back stack.
     */
    private void addCard() {
        if (mainAct.accounts.size() == 0) {
            mainAct.addPhone("", new MainActivity.OnPhoneNumberConfirmed() {
                @Override
                public void phoneConfirmed(String phone, String key, float bonuses, float totalBonuses) {
                    if (bonuses > 0) mainAct.showBonusesAddedDialog(bonuses, totalBonuses);
                    mainAct.requestAccountInfo(new MainActivity.AccountInfoRequested() {
                        @Override
                        public void onResult() { refreshList(); }
                    });
                    mainAct.accountConfirmed();
                }
            });
        } else {
            Fragment_AddCard fp = new Fragment_AddCard();
            mainAct.fm.beginTransaction().replace(R.id.content_frame, fp).addToBackStack("fragment_add_card").commit();
            mainAct.titleT.setText(R.string.pd_addcard_title);
        }
    }
}
