/*
 * Asks the server for a card-adding link and opens it in an embedded WebView, then leaves the
 * screen once the page flow reaches a finishing URL. Each onResume calls getGatewayURL, which
 * posts the first account's login and key, the device id, the stored city id and the language, and
 * expects a JSON reply. On success it loads the returned URL and sets isLinkRequested, so later
 * resumes and retries do nothing. On failure it shows an error panel whose retry button calls
 * getGatewayURL again. MyWebViewClient watches each page start and passes control to the
 * activity's back handling when a finishing URL appears.
 */
package ru.selrenia.s201.pilot;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_AddCard extends Fragment {
    private View v;
    private MainActivity mainAct;
    private WebView webView;
    private ProgressBar progressBar;
    private TextView tvError;
    private LinearLayout llError;

    /**
     * Once true, getGatewayURL returns at once, so a link is fetched at most once per fragment
     * instance; nothing in this class resets it.
     */
    private boolean isLinkRequested = false; // запрашивали ли мы ссылку?

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getGatewayURL dereferences mainAct, so it depends on this callback running before
        // onResume, which the fragment lifecycle guarantees.
        mainAct = (MainActivity)getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is cached and reused, but the lookups below run on every call so the
        // fields always point at the current views.
        if (v == null)
            v = inflater.inflate(R.layout.card_add_dialog, container, false);

        webView = v.findViewById(R.id.wvAddCard);
        // JavaScript is enabled for the pages loaded from the server-supplied URL.
        webView.getSettings().setJavaScriptEnabled(true);
        MyWebViewClient webViewClient = new MyWebViewClient();
        WebChromeClient chromeClient = new WebChromeClient();
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);

        progressBar = v.findViewById(R.id.pdProgress);
        llError = v.findViewById(R.id.llError);
        tvError = v.findViewById(R.id.tvError);

        Button bRetry = v.findViewById(R.id.bRetry);
        // The retry button may be absent from the layout, so it is wired only when found.
        if (bRetry != null) {
            bRetry.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getGatewayURL();
                }
            });
        }

        return v;
    }

    @Override
    public void onResume () {
        super.onResume();

        // Runs on every resume; after a successful link request the guard in getGatewayURL makes
        // it a no-op.
        getGatewayURL();
    }

    // получаем ссылку для добавления карты
    private void getGatewayURL () {
        if (isLinkRequested)
            return;

        llError.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        // When no city is stored, -1 is used and sent as the string "-1".
        long cityId = mainAct.sPref.getLong("city_id", -1);

        List<HttpRequest.KeyValuePair> keyValuePairList = new ArrayList<>(5);
        // Only the first account is used, so the accounts list must be non-empty or get(0) throws.
        keyValuePairList.add(new HttpRequest.KeyValuePair("login", mainAct.accounts.get(0).phone));
        keyValuePairList.add(new HttpRequest.KeyValuePair("dev_id", MainActivity.getDevID(mainAct)));
        keyValuePairList.add(new HttpRequest.KeyValuePair("key", mainAct.accounts.get(0).key));
        keyValuePairList.add(new HttpRequest.KeyValuePair("city_id", Long.valueOf(cityId).toString()));
        keyValuePairList.add(new HttpRequest.KeyValuePair("lang", getString(R.string.lang)));
        HttpRequest httpRequest = new HttpRequest("https://" + MainActivity.host + "/ajax/add_card.php",
                "POST", keyValuePairList, HttpRequest.RequestType.json, new HttpRequest.Callbacks()
        {
            @Override
            public void onCheck(boolean isOK) { }
            @Override
            public void onStringResult(String result) { }

            @Override
            public void onJSONResult(JSONObject result) {
                // A missing key leaves re or url null instead of aborting the callback.
                String re = null;
                try {
                    re = result.getString("result");
                } catch (JSONException e) {};
                String url = null;
                try {
                    url = result.getString("url");
                } catch (JSONException e) {};
                // Success needs result "1" and a url; result other than "1" with an error field
                // shows that error; anything else, e.g. a missing result or "1" without url, shows
                // the generic unknown error.
                if (re != null && re.equals("1") && url != null) {
                    // Set before loading so that a resume or retry during the page flow does not
                    // request a second link.
                    isLinkRequested = true;
                    webView.loadUrl(url);
                    progressBar.setVisibility(View.GONE);
                } else if (re != null && !re.equals("1") && result.has("error")) {
                    progressBar.setVisibility(View.GONE);
                    try {
                        // If reading the error fails, the text keeps its previous value but the
                        // panel is still shown.
                        tvError.setText(getString(R.string.pd_add_card_error, result.getString("error")));
                    } catch (JSONException e) { }
                    llError.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                    tvError.setText(getString(R.string.pd_add_card_error, getString(R.string.c_fa_unknown_error)));
                    llError.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError (String error) {
                // Request-level failures show the error text passed by HttpRequest inside the same
                // formatted message.
                progressBar.setVisibility(View.GONE);
                tvError.setText(getString(R.string.pd_add_card_error, error));
                llError.setVisibility(View.VISIBLE);
            }
        });
        httpRequest.start();
    }

    class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.d("SELRENIA", "Sberbank url: " + url);
            // Plain substring match: any page whose URL contains either string, e.g. one ending in
            // "finish.html?status=ok", ends the flow.
            if (url.contains("finish.html") || url.contains("www.sberbank.ru")) {
                    mainAct.onBackPressed();
            }
        }

        @Override
        public void onReceivedError (WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }
    }
}
