/*
 * Exercises the drawer's pages and the account extras against the local taxi server: promo codes,
 * favourite routes, bank cards, the rates and rules pages, about and sharing. Helpers from
 * OrdersTest, NewOrderTest and AppHost bring the app to a starting state. Each step then clicks a
 * view and waits, running the main looper, until the server's answer shows. drawerItem opens a
 * drawer entry by its position. bankPage does the browser's part on the bank's page, since the
 * shadowed WebView only records the address it was asked to load.
 */
package ru.selrenia.s201.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

/** Promo codes, favourites, cards, the rates and rules pages, about, sharing. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {

    @After
    public void closeTheApp() throws Exception {
        AppHost.closeAll();
    }

    /**
     * Clicks through the list's own item path with no child view, then gives the page 800 ms to
     * open. Positions, as the tests below use them: 0 rates, 1 rules, 2 promo code, 3 about, 4
     * sharing.
     */
    static void drawerItem(MainActivity activity, int position) throws Exception {
        activity.mDrawerList.performItemClick(null, position, position);
        AppHost.settle(800);
    }

    @Test
    public void aPromoCodeAddsBonusesAndAnUnknownOneShowsTheError() throws Exception {
        MainActivity activity = OrdersTest.signedIn("9001116601");
        drawerItem(activity, 2);
        AlertDialog dialog = NewOrderTest.latestDialog();
        ((TextView) dialog.findViewById(R.id.etCode)).setText("NOSUCHCODE");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TextInputLayout til = dialog.findViewById(R.id.tilCode);
        // An unknown code keeps the dialog open and puts the server's error on the field.
        AppHost.waitFor("the error", () -> til.getError() != null);
        assertEquals("Промокод не найден", til.getError().toString());

        ((TextView) dialog.findViewById(R.id.etCode)).setText("WELCOME50");
        // The same dialog takes a second code: 50 added to the starting 100 gives the 150 the
        // header must show.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor("the bonuses", () -> NewOrderTest.text(activity, R.id.tvBonuses).equals("Бонусы: 150"));
        // The result dialog repeats both numbers, the amount added and the new total.
        assertTrue(AppHost.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Начислено бонусов: 50. Всего бонусов: 150"));
    }

    @Test
    public void favouritesAreAddedFromTheOrderListedRepeatedAndDeleted() throws Exception {
        MainActivity activity = OrdersTest.signedIn("9001116602");
        TaxiServerCalls.placeOrder(activity, "Пермь, улица Ленина, 10", "Пермь, улица Пушкина, 20");
        Fragment_Order screen = OrdersTest.openTheOnlyOrder(activity);
        ImageButton star = screen.getView().findViewById(R.id.ibFavorites);
        // The star toggles the route three times (add, remove, add), and each change is confirmed
        // by the activity's favorites list and a toast.
        star.performClick();
        AppHost.waitFor("the favourite", () -> activity.favorites.size() == 1);
        assertEquals("Маршрут добавлен в избранное", ShadowToast.getTextOfLatestToast());
        AppHost.settle(1500);
        star.performClick();
        AppHost.waitFor("the removal", () -> activity.favorites.size() == 0);
        assertEquals("Маршрут удалён из избранного", ShadowToast.getTextOfLatestToast());
        AppHost.settle(1500);
        star.performClick();
        AppHost.waitFor("the favourite", () -> activity.favorites.size() == 1);

        // Back from the order to the main screen, whose third tab lists the favourites.
        activity.onBackPressed();
        AppHost.settle(500);
        ((TabLayout) activity.findViewById(R.id.tlMainTabs)).getTabAt(2).select();
        AppHost.settle(800);
        RecyclerView favourites = activity.findViewById(R.id.favoritesList);
        AppHost.waitFor("the favourites", () -> favourites.getChildCount() == 1);
        // Repeating backwards swaps the ends: the saved destination becomes the pickup and the
        // saved pickup becomes the first destination, as the two checks below show.
        favourites.getChildAt(0).findViewById(R.id.bRepeatBackwards).performClick();
        AppHost.settle(300);
        // The repeat asks for confirmation before it fills the form.
        NewOrderTest.latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor("the form", () -> ((AddressTextView) activity.findViewById(R.id.from)).getAddress().equals("Пермь, улица Пушкина, 20"));
        assertEquals("Пермь, улица Ленина, 10", NewOrderTest.destination(activity, 0).getAddress());

        ((TabLayout) activity.findViewById(R.id.tlMainTabs)).getTabAt(2).select();
        AppHost.settle(800);
        // The tab is opened anew, so the list is looked up again rather than reused from the
        // earlier visit.
        RecyclerView again = activity.findViewById(R.id.favoritesList);
        AppHost.waitFor("the favourites", () -> again.getChildCount() == 1);
        again.getChildAt(0).findViewById(R.id.ibDelete).performClick();
        AppHost.settle(300);
        NewOrderTest.latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The route must be gone both from the activity's list and from the adapter on screen.
        AppHost.waitFor("the deletion", () -> activity.favorites.size() == 0 && again.getAdapter().getItemCount() == 0);
    }

    /** The browser's part on the bank's page: opens it, submits the card, follows the redirect. */
    static String bankPage(String url, String pan, String expire, String holder) throws Exception {
        // Fetches the page as the browser would and checks that it holds a form to fill in.
        try (java.io.InputStream page = new URL(url).openStream()) {
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains("<form"));
        }
        // Posts the card to the bind address next to the page's own. Redirects are not followed,
        // so the 302's Location, the page the browser would open next, can be returned.
        HttpURLConnection bind = (HttpURLConnection) new URL(url.replace("/bank/pay", "/bank/bind")).openConnection();
        bind.setInstanceFollowRedirects(false);
        bind.setDoOutput(true);
        // The expiry and the holder are URL-encoded, because a slash or a space would otherwise
        // break the form body; the card number is digits only.
        bind.getOutputStream().write(("pan=" + pan + "&expire=" + TaxiServerCalls.enc(expire) + "&cardholder=" + TaxiServerCalls.enc(holder)).getBytes());
        assertEquals(302, bind.getResponseCode());
        return bind.getHeaderField("Location");
    }

    @Test
    public void aCardIsAddedOnTheBanksPageListedChosenAndDeleted() throws Exception {
        // Starts from a priced route, so the form's payment button is ready to use.
        MainActivity activity = NewOrderTest.startWithRoute();
        AppHost.signIn(activity, "9001116603");
        ShadowDialogs.dismissAll();
        activity.findViewById(R.id.bPayment).performClick();
        AppHost.settle(800);
        activity.findViewById(R.id.bAddCard).performClick();
        AppHost.settle(800);
        WebView web = activity.findViewById(R.id.wvAddCard);
        // The WebView records the bank's address it was told to load, and bankPage then does the
        // browser's part on that page.
        AppHost.waitFor("the bank's page", () -> shadowOf(web).getLastLoadedUrl() != null);
        String finish = bankPage(shadowOf(web).getLastLoadedUrl(), "4276380012345678", "12/30", "Ivan Petrov");
        assertTrue(finish.contains("finish.html"));
        // Hands the redirect target to the app's WebViewClient as a page start, which is the
        // signal for the app to close the card page and list the card.
        shadowOf(web).getWebViewClient().onPageStarted(web, finish, null);
        // The card page must be gone and the masked number shown: of 4276380012345678, only the
        // first four and the last four digits remain.
        AppHost.waitFor("the card in the list", () -> activity.findViewById(R.id.wvAddCard) == null
                && AppHost.shows(activity, "4276 **** **** 5678"));
        // The holder's name is shown in capitals.
        assertTrue(AppHost.shows(activity, "IVAN PETROV"));

        ListView payments = activity.findViewById(R.id.lvPaymentTypes);
        // The new card is the last entry in the list.
        int card = payments.getCount() - 1;
        payments.performItemClick(payments.getChildAt(card), card, card);
        // Choosing the card returns to the order form, whose payment button then shows the card's
        // last digits.
        AppHost.waitFor("the form", () -> activity.fm.findFragmentById(R.id.content_frame) instanceof Fragment_Main);
        assertTrue(NewOrderTest.text(activity, R.id.bPayment).contains("5678"));

        activity.findViewById(R.id.bPayment).performClick();
        AppHost.settle(800);
        ListView again = activity.findViewById(R.id.lvPaymentTypes);
        // The delete icon on the card's row, which is again the last row.
        again.getChildAt(again.getCount() - 1).findViewById(R.id.ibDelete).performClick();
        AppHost.settle(300);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The user leaves the page before the deletion's answer comes.
        activity.onBackPressed();
        // The deletion must still reach the account's cards even though the page that asked for it
        // has been left.
        AppHost.waitFor("the deletion", () -> activity.accounts.get(0).cards.size() == 0);
        AppHost.settle(500);
        activity.findViewById(R.id.bPayment).performClick();
        AppHost.settle(800);
        // The reopened list still has its other entries, but not the card.
        AppHost.waitFor("the list without the card", () -> ((ListView) activity.findViewById(R.id.lvPaymentTypes)).getCount() > 0
                && !AppHost.shows(activity, "4276 **** **** 5678"));
    }

    @Test
    public void theRatesAndRulesPagesShowTheServersContentAndKeepIt() throws Exception {
        MainActivity activity = NewOrderTest.startWithCities();
        // The rates page loads the server's text into the WebView and also stores it under
        // text_rates in the preferences, so the two must match.
        drawerItem(activity, 0);
        WebView rates = activity.findViewById(R.id.webView);
        AppHost.waitFor("the rates", () -> shadowOf(rates).getLastLoadDataWithBaseURL() != null
                && shadowOf(rates).getLastLoadDataWithBaseURL().data.startsWith("<h2>Тарифы</h2>"));
        assertEquals(shadowOf(rates).getLastLoadDataWithBaseURL().data, activity.sPref.getString("text_rates", ""));
        activity.onBackPressed();
        AppHost.settle(500);

        // The rules page has two tabs; the second shows the privacy text, which is loaded and
        // stored under text_privacy in the same way.
        drawerItem(activity, 1);
        WebView terms = activity.findViewById(R.id.wvTerms);
        AppHost.waitFor("the terms", () -> shadowOf(terms).getLastLoadDataWithBaseURL() != null
                && shadowOf(terms).getLastLoadDataWithBaseURL().data.startsWith("<h2>Правила</h2>"));
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(1).select();
        AppHost.settle(300);
        WebView privacy = activity.findViewById(R.id.wvPrivacy);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabPrivacy).getVisibility());
        AppHost.waitFor("the privacy", () -> shadowOf(privacy).getLastLoadDataWithBaseURL() != null
                && shadowOf(privacy).getLastLoadDataWithBaseURL().data.startsWith("<h2>Политика конфиденциальности</h2>"));
        assertTrue(activity.sPref.getString("text_privacy", "").startsWith("<h2>Политика"));
    }

    @Test
    public void aboutShowsTheAppAndSharingSendsTheLinkWithTheReferralCode() throws Exception {
        MainActivity activity = OrdersTest.signedIn("9001116604");
        // About shows the app's name and its version, 156, the same number the crash report
        // carries.
        drawerItem(activity, 3);
        assertTrue(AppHost.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Пилот"));
        assertTrue(AppHost.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Версия: 156"));
        ShadowDialogs.dismissAll();

        // Sharing first explains the referral bonus, then opens a chooser when the positive button
        // is pressed.
        drawerItem(activity, 4);
        android.app.AlertDialog share = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppHost.shows(share.getWindow().getDecorView(), "вы оба получите 50 ₽ бонусов"));
        share.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle(200);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The chooser wraps the send intent, whose text starts with the app's link and a referral
        // code ending in the signed-in phone's last four digits, 6604.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Заказывайте такси Пилот\nhttp://localhost/?referrer=P6604"));
    }

    @Test
    public void aPaymentOptionKeepsItsIconWhenTheCitiesAreLoadedAgain() throws Exception {
        MainActivity activity = NewOrderTest.startWithCities();
        // The cities stored in the preferences are loaded again; the fourth option of the first
        // city is a payment option and must keep its card icon through that round trip.
        CarOption payByCard = MainActivity.loadCities(activity.sPref).get(0).car_options.get(3);
        assertTrue(payByCard.is_payment);
        assertEquals(CarOption.PaymentIcon.CARD, payByCard.paymentIcon);
    }
}
