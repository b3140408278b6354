/*
 * Lets the user choose extra car options for the city passed as the "city" argument, in a card
 * that animates in from and back into a panel rectangle, like the payment screen. onResume builds
 * the list from the city's car_options and the saved selection, which is kept as Gson JSON under
 * "selected_options". The Save button writes the adapter's selection back, notifies the callback,
 * shrinks the card into the panel and pops the back stack once the animation ends.
 */
package ru.selrenia.s201.pilot;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ListView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

public class Fragment_RideOptions extends Fragment {
    private ListView listView;
    private OptionsListAdapter listAdapter;
    /**
     * Set by whoever creates this fragment; saveInfo calls its selectionChanged after each save,
     * and it may be null.
     */
    Fragment_NewOrder.Callbacks callback;
    private CardView cardView;
    /**
     * Panel rectangle from the "eLeft", "eTop", "eWidth" and "eHeight" arguments, each -1 when its
     * key is absent.
     */
    private int panelPosLeft, panelPosTop, panelWidth, panelHeight;

    /**
     * Cached root view, inflated once; later onCreateView calls reuse it and its listeners.
     */
    private View v;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (v == null) {
            v = inflater.inflate(R.layout.fragment_options, container, false);
            listView = v.findViewById(R.id.lvOptions);

            Button btnSave = v.findViewById(R.id.bSave);
            if (btnSave != null) {
                btnSave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The selection is saved and the callback notified before the exit
                        // animation, so the caller sees the change right away.
                        saveInfo();
                        AnimationSet as = new AnimationSet(true);
                        as.setInterpolator(new DecelerateInterpolator());
                        // Scales about the top-left corner down to the panel's share of the card;
                        // e.g. a 200 px panel over an 800 px card ends at 0.25 width. The
                        // translate then moves that corner by the panel's offsets.
                        as.addAnimation(new ScaleAnimation(1.0f, panelWidth * 1f / cardView.getMeasuredWidth(), 1.0f, panelHeight * 1.0f / cardView.getMeasuredHeight()));
                        as.addAnimation(new TranslateAnimation(0, panelPosLeft * 1.0f, 0, panelPosTop * 1.0f));
                        as.setDuration(500);
                        as.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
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
                        MainActivity ma = (MainActivity) getActivity();
                        // The drawer indicator is turned back on at once, and again when the
                        // animation ends.
                        if (ma != null) ma.drawerToggle.setDrawerIndicatorEnabled(true);
                    }
                });
            }
        }

        // Re-read on every call, so a reused view animates against the current panel rectangle.
        Bundle bundle;
        if ((bundle = getArguments()) != null) {
            panelPosLeft    = bundle.getInt("eLeft", -1);
            panelPosTop     = bundle.getInt("eTop", -1);
            panelWidth      = bundle.getInt("eWidth", -1);
            panelHeight     = bundle.getInt("eHeight", -1);
        }

        cardView = v.findViewById(R.id.cvRideOptions);
        if (cardView != null) {
            // Posted so it runs after layout, when the measured sizes used in the scale ratios are
            // known.
            cardView.post(new Runnable() {
                @Override
                public void run() {
                    AnimationSet as = new AnimationSet(true);
                    as.setInterpolator(new AccelerateInterpolator());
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

        Bundle bundle;
        if ((bundle = getArguments()) != null) {
            City city;
            // Without arguments or a "city" entry, no adapter is set and the list stays empty.
            if ((city = (City) bundle.getSerializable("city")) != null) {
                CarOptionsList selectedOptions = loadInfo();
                CarOptionsList carOptions = city.car_options;

                MainActivity ma;
                if ((ma = (MainActivity) getActivity()) != null) {
                    // The adapter is built only while attached to an activity.
                    listAdapter = new OptionsListAdapter(carOptions, selectedOptions, MainActivity.getCurrencyString(city.currency, getResources()), ma);
                    listView.setAdapter(listAdapter);
                }
            }
        }
    }

    /**
     * Returns an empty list when detached or when nothing has been saved yet; otherwise Gson turns
     * the saved JSON back into a CarOptionsList.
     */
    private CarOptionsList loadInfo() {
        MainActivity ma;
        if ((ma = (MainActivity)getActivity()) == null) return new CarOptionsList();
        String selected_options_str = ma.sPref.getString("selected_options", null);
        if (selected_options_str != null) {
            Gson gson = new Gson();
            return gson.fromJson(selected_options_str, CarOptionsList.class);
        } else {
            return new CarOptionsList();
        }
    }

    /**
     * Saves what loadInfo reads back. listAdapter must already be set, which only happens after
     * onResume found a city. When detached, nothing is saved and the callback is not called.
     */
    private void saveInfo() {
        MainActivity ma;
        if ((ma = (MainActivity)getActivity()) == null) return;
        Gson gson = new Gson();
        String json = gson.toJson(listAdapter.selectedOptions);

        SharedPreferences.Editor editor = ma.sPref.edit();
        editor.putString("selected_options", json);
        editor.apply();

        if (callback != null) callback.selectionChanged();
    }
}
