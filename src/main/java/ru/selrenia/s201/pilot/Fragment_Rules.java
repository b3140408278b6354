/*
 * Shows two HTML documents, terms and privacy, each in its own WebView on one of two tabs. Any
 * copy cached in shared preferences is shown at once, and then a fresh one is fetched from the
 * server. onCreateView wires the tab switch and pull-to-refresh handlers, loads the cached HTML
 * and starts one request per document through updateInfo. Each request's callbacks hide that tab's
 * spinner, then either load and cache the returned "body" field or show an error in the single
 * noConnection text that both tabs share. sPref must be set in onAttach before onCreateView reads
 * it.
 */
package ru.selrenia.s201.pilot;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_Rules extends Fragment {
// <editor-fold defaultstate="collapsed" desc=" Variables ">
    private TabLayout tabLayout;
    private SwipeRefreshLayout swipeRefreshTerms, swipeRefreshPrivacy;
    private RelativeLayout tabRules, tabPrivacy;
    private ProgressBar pbTerms, pbPrivacy;
    private WebView webViewTerms, webViewPrivacy;
    private TextView noConnectionStr;
    /**
     * Set in onAttach, read when loading cached HTML and written when a fresh body arrives.
     */
    private SharedPreferences sPref;
    /**
     * Built in onCreateView and used both as the request URL and as the WebView base URL, so
     * refreshes hit the same address.
     */
    private String termsUrl, privacyUrl;

// </editor-fold>

// <editor-fold defaultstate="collapsed" desc=" Overridden events ">
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fetched here because onAttach runs before onCreateView, which reads the cached pages
        // from these preferences straight away.
        sPref = context.getSharedPreferences("SelreNia", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        String lang = getString(R.string.lang);

        // The two URLs differ only in the id query value; lang comes from a string resource, so
        // the request carries the app's current language.
        termsUrl = "https://" + MainActivity.host + "/?ajax&lang=" + lang + "&id=3";
        privacyUrl = "https://" + MainActivity.host + "/?ajax&lang=" + lang + "&id=6";

        final View view = inflater.inflate(R.layout.fragment_rules, container, false);

        tabRules = view.findViewById(R.id.tabRules);
        tabPrivacy = view.findViewById(R.id.tabPrivacy);
        tabLayout = view.findViewById(R.id.tabLayout);

        if (tabLayout != null) {
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    int selectedPosition = tabLayout.getSelectedTabPosition();
                    // Position 0 shows the terms container and 1 the privacy one; other positions
                    // change nothing. Unselect and reselect need no action because the next select
                    // sets both visibilities.
                    if (selectedPosition == 0) {
                        tabRules.setVisibility(View.VISIBLE);
                        tabPrivacy.setVisibility(View.GONE);
                    }
                    if (selectedPosition == 1) {
                        tabRules.setVisibility(View.GONE);
                        tabPrivacy.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
        }

        noConnectionStr = view.findViewById(R.id.noConnection);
        // Stays hidden until a request fails while its WebView has nothing on screen.
        noConnectionStr.setVisibility(View.GONE);

        pbTerms = view.findViewById(R.id.pbTerms);
        pbPrivacy = view.findViewById(R.id.pbPrivacy);

        int backgroundColor = Color.WHITE;
        // The getColor overload that takes a theme exists from API 23; if no activity is attached,
        // the background stays white.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null)
                backgroundColor = getResources().getColor(R.color.colorBackground, activity.getTheme());
        } else
            backgroundColor = getResources().getColor(R.color.colorBackground);

        webViewTerms = view.findViewById(R.id.wvTerms);
        if (webViewTerms != null) {
            webViewTerms.setBackgroundColor(backgroundColor);
            // A plain WebViewClient keeps link navigation inside the WebView instead of handing it
            // to an external browser.
            webViewTerms.setWebViewClient(new WebViewClient());
        }

        webViewPrivacy = view.findViewById(R.id.wvPrivacy);
        if (webViewPrivacy != null) {
            webViewPrivacy.setBackgroundColor(backgroundColor);
            webViewPrivacy.setWebViewClient(new WebViewClient());
        }

        swipeRefreshTerms = view.findViewById(R.id.swipeRefreshTerms);
        if (swipeRefreshTerms != null) {
            swipeRefreshTerms.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Pull-to-refresh reruns the same fetch, and the request callbacks stop the
                    // refresh indicator.
                    updateInfo(webViewTerms, pbTerms, swipeRefreshTerms, termsUrl, "text_rules");
                }
            });
        }

        swipeRefreshPrivacy = view.findViewById(R.id.swipeRefreshPrivacy);
        if (swipeRefreshPrivacy != null) {
            swipeRefreshPrivacy.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    updateInfo(webViewPrivacy, pbPrivacy, swipeRefreshPrivacy, privacyUrl, "text_privacy");
                }
            });
        }

        String rules = sPref.getString("text_rules", "");
        // An empty string means nothing is cached yet, so the WebView is hidden and the spinner
        // shown. That GONE state later lets the request callbacks decide whether to show an error,
        // so a tab with cached text never shows one.
        if (rules != null && rules.equals("")) {
            webViewTerms.setVisibility(View.GONE);
            pbTerms.setVisibility(View.VISIBLE);
        } else {
            // Cached HTML is shown immediately; the base URL lets relative links and resources
            // resolve against the server.
            webViewTerms.loadDataWithBaseURL(termsUrl, rules, "text/html", "UTF-8", null);
            webViewTerms.setVisibility(View.VISIBLE);
            pbTerms.setVisibility(View.GONE);
        }

        String privacy = sPref.getString("text_privacy", "");
        if (privacy != null && privacy.equals("")) {
            webViewPrivacy.setVisibility(View.GONE);
            pbPrivacy.setVisibility(View.VISIBLE);
        } else {
            webViewPrivacy.loadDataWithBaseURL(privacyUrl, privacy, "text/html", "UTF-8", null);
            webViewPrivacy.setVisibility(View.VISIBLE);
            pbPrivacy.setVisibility(View.GONE);
        }

        // Both documents are fetched each time the view is created, even when cached, so the cache
        // only fills the gap until the response arrives.
        updateInfo(webViewTerms, pbTerms, swipeRefreshTerms, termsUrl, "text_rules");
        updateInfo(webViewPrivacy, pbPrivacy, swipeRefreshPrivacy, privacyUrl, "text_privacy");

        return view;
    }

    // </editor-fold>

// <editor-fold defaultstate="collapsed" desc=" Private methods ">
    private void updateInfo(final WebView webView, final ProgressBar progress,
                            final SwipeRefreshLayout swipeRefreshLayout,
                            final String url, final String name) {

        // Sends a GET for url and expects JSON. The request is built here on the main thread, so
        // its callbacks run there and may touch views. name is the preference key under which the
        // returned body is cached.
        HttpRequest request = new HttpRequest(url, "GET", null, HttpRequest.RequestType.json,
                new HttpRequest.Callbacks() {

                    public void onJSONResult(JSONObject result) {
                        // The spinner and refresh indicator are cleared first so that they stop on
                        // every outcome, including the error paths below.
                        progress.setVisibility(View.GONE);
                        swipeRefreshLayout.setRefreshing(false);

                        try {
                            if (result != null) {
                                // getString throws JSONException when "body" is missing; the catch
                                // below handles that as an unknown error.
                                String body = result.getString("body");
                                webView.loadDataWithBaseURL(url, body, "text/html", "UTF-8", null);
                                webView.setVisibility(View.VISIBLE);
                                noConnectionStr.setVisibility(View.GONE);

                                // Saved asynchronously with apply, and read back as the cached
                                // page the next time the view is created.
                                SharedPreferences.Editor ed = sPref.edit();
                                ed.putString(name, body);
                                ed.apply();
                            } else {
                                // A null result is reported only if the WebView is still hidden;
                                // when cached or earlier content is on screen, the failure shows
                                // nothing.
                                if (webView.getVisibility() == View.GONE) {
                                    noConnectionStr.setText(R.string.c_fa_unknown_error);
                                    noConnectionStr.setVisibility(View.VISIBLE);
                                }
                            }
                        } catch (NumberFormatException | JSONException e) {
                            e.printStackTrace();

                            if (webView.getVisibility() == View.GONE) {
                                noConnectionStr.setText(R.string.c_fa_unknown_error);
                                noConnectionStr.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    // Not reached, because a json request routes success to onJSONResult.
                    public void onStringResult(String result) { }

                    public void onError(String error) {
                        progress.setVisibility(View.GONE);
                        swipeRefreshLayout.setRefreshing(false);

                        // Same rule as above: the connection error appears only when this tab has
                        // no page showing. Because noConnectionStr is shared, the message from
                        // whichever tab fails last is the one displayed.
                        if (webView.getVisibility() == View.GONE) {
                            noConnectionStr.setText(R.string.c_fr_connection_error);
                            noConnectionStr.setVisibility(View.VISIBLE);
                        }
                    }

                    // Called only for checkImage requests, so it is left empty here.
                    public void onCheck(boolean status) {

                    }
                });

        request.start();
    }

// </editor-fold>

}
