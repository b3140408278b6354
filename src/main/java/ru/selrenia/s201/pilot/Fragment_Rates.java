/*
 * Shows a rates page as HTML in a WebView. The last body received is kept in shared preferences
 * under "text_rates" and shown at once; a spinner appears instead when that cache is blank. Every
 * onCreateView and every swipe-to-refresh calls refreshInfo, which on success loads the new body
 * and writes it back to the cache. Failures show an error text only while no page is visible.
 */
package ru.selrenia.s201.pilot;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_Rates extends Fragment {
    private WebView webView;
    private TextView noConnectionStr;
    private String baseUrl;
    private ProgressBar progress;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String lang = getString(R.string.lang);
        // Used both as the request URL and as the base URL for resolving relative links in the
        // loaded HTML.
        baseUrl = "https://" + MainActivity.host + "/?ajax&lang=" + lang + "&id=2";
        View v = inflater.inflate(R.layout.fragment_page, container, false);

        progress = v.findViewById(R.id.ordersProgress);

        swipeRefreshLayout = v.findViewById(R.id.swipeRefreshRates);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshInfo();
                }
            });
        }

        MainActivity ma = (MainActivity)getActivity();

        webView = v.findViewById(R.id.webView);
        if (webView != null) {
            int background;
            // getColor with a theme needs API 23; if there is no activity, plain white is used.
            if (Build.VERSION.SDK_INT >= 23) {
                background = ma != null? getResources().getColor(R.color.colorBackground, ma.getTheme()) : Color.WHITE;
            } else {
                background = getResources().getColor(R.color.colorBackground);
            }
            webView.setBackgroundColor(background);
        }

        noConnectionStr = v.findViewById(R.id.noConnection);

        if (ma != null) {
            String lastHTML = ma.sPref.getString("text_rates", "");
            // A blank or whitespace-only cache, the default "" included, hides the WebView and
            // shows the spinner until the first response arrives.
            if (lastHTML != null && lastHTML.trim().equals("")) {
                webView.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
            } else {
                webView.loadDataWithBaseURL(baseUrl, lastHTML, "text/html", "UTF-8", null);
                webView.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
            }
        }

        // Without a WebViewClient, tapped links could open outside the app; with the default
        // client they load inside this WebView.
        webView.setWebViewClient(new WebViewClient());

        refreshInfo();

        return v;
    }

    private void refreshInfo() {
        // Any earlier error text is cleared before each new request.
        noConnectionStr.setVisibility(View.GONE);

        HttpRequest hr = new HttpRequest(baseUrl, "GET", null, HttpRequest.RequestType.json, new HttpRequest.Callbacks() {
            @Override
            public void onJSONResult(JSONObject jo) {
                progress.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                if (jo != null) {
                    try {
                        // The response must carry the page as a string under "body"; a missing key
                        // throws JSONException, which is handled below.
                        String body = jo.getString("body");
                        webView.loadDataWithBaseURL(baseUrl, body, "text/html", "UTF-8", null);
                        webView.setVisibility(View.VISIBLE);
                        MainActivity ma = (MainActivity)getActivity();
                        if (ma != null) {
                            SharedPreferences.Editor editor = ma.sPref.edit();
                            editor.putString("text_rates", body);
                            editor.apply();
                        }
                    } catch (NumberFormatException | JSONException e) {
                        e.printStackTrace();
                        // An error shows only when no page is visible; if a cached page is on
                        // screen, a failed refresh leaves it in place with no message.
                        if (webView.getVisibility() == View.GONE) {
                            noConnectionStr.setText(R.string.c_fa_unknown_error);
                            noConnectionStr.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    if (webView.getVisibility() == View.GONE) {
                        noConnectionStr.setText(R.string.c_fa_unknown_error);
                        noConnectionStr.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onStringResult(String str) {

            }

            @Override
            public void onError(String str) {
                progress.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                if (webView.getVisibility() == View.GONE) {
                    noConnectionStr.setText(R.string.c_fa_unknown_error);
                    noConnectionStr.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCheck(boolean authenticated) {

            }
        });

        hr.start();
    }
}
