/*
 * Drives the app's account flow as a user would: AppHost.start builds MainActivity against the
 * local taxi server, and waitFor or settle run the main looper until the server's answers reach
 * the views. Sign-in reads the SMS code back from the server's console and types it into the code
 * dialog. The test then checks the activity's accounts list and the drawer header. The restart
 * tests destroy the first activity before starting another, so only what the app stored carries
 * over. After each test, closeAll ends whatever is left.
 */
package ru.selrenia.s201.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Cities at the start, sign-in by phone, the balance in the drawer header, log-out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Runs after every test, passed or failed, so no activity or request of one test reaches the
     * next.
     */
    @After
    public void closeTheApp() throws Exception {
        AppHost.closeAll();
    }

    @Test
    public void startFillsCitiesTitleAndPhoneAndWelcomesANewUser() throws Exception {
        MainActivity activity = AppHost.start().get();
        Spinner cities = activity.findViewById(R.id.city_spinner);
        // The cities arrive from the server in the background, so the selection and the title are
        // read only once both cities are in the spinner.
        AppHost.waitFor("the cities", () -> cities.getCount() == 2);
        assertEquals("Пермь", cities.getSelectedItem().toString());
        assertEquals("Пилот", activity.taxiTitleStr.getText().toString());
        assertEquals("+73422000000", activity.phoneStr.getText().toString());
        // At start the welcome dialog is the latest one shown, and its message carries the 100 ₽ a
        // new user is given.
        AlertDialog welcome = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(welcome.isShowing());
        assertTrue(((TextView) welcome.findViewById(android.R.id.message)).getText().toString().contains("100 ₽"));
    }

    @Test
    public void signInByPhoneShowsPhoneAndBonusesAndAWrongCodeSignsNobodyIn() throws Exception {
        MainActivity activity = AppHost.start().get();
        activity.findViewById(R.id.bAddPhoneNumber).performClick();
        AppHost.settle(100);
        AlertDialog phoneDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) phoneDialog.findViewById(R.id.phone)).setText("8 (900) 111-22-01");
        phoneDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Until the server answers, the phone dialog is still the latest one; having a code field
        // is what tells the code dialog apart.
        AppHost.waitFor("the code dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.code) != null);
        AlertDialog codeDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The typed 8 (900) 111-22-01 comes back as +79001112201: the spaces, brackets and dashes
        // are dropped and the leading 8 becomes +7.
        assertEquals("Код отправлен на номер +79001112201", ((TextView) codeDialog.findViewById(R.id.codeMsg)).getText().toString());
        String code = AppHost.console("/console/sms?phone=+79001112201");

        // The code here is sure to be wrong: 1111 if the sent code is 0000, otherwise 0000.
        AppHost.enterCode(codeDialog, code.equals("0000") ? "1111" : "0000");
        TextInputLayout til = codeDialog.findViewById(R.id.tilCode);
        AppHost.waitFor("the error", () -> til.getError() != null);
        assertEquals("Неверный код", til.getError().toString());
        // The error shows on the field, and no account is added.
        assertEquals(0, activity.accounts.size());

        AppHost.enterCode(codeDialog, code);
        AppHost.waitFor("the account", () -> activity.accounts.size() == 1);
        // The header's phone becomes visible only after the account is stored, so it gets a wait
        // of its own.
        AppHost.waitFor("the header", () -> activity.findViewById(R.id.tvUserPhone).getVisibility() == View.VISIBLE);
        assertEquals("+79001112201", ((TextView) activity.findViewById(R.id.tvUserPhone)).getText().toString());
        AppHost.waitFor("the bonuses", () -> ((TextView) activity.findViewById(R.id.tvBonuses)).getText().toString().equals("Бонусы: 100"));
        assertEquals(View.GONE, activity.findViewById(R.id.bAddPhoneNumber).getVisibility());
    }

    @Test
    public void restartShowsTheSavedAccountWithItsBalanceFromTheServer() throws Exception {
        ActivityController<MainActivity> first = AppHost.start();
        AppHost.signIn(first.get(), "9001112202");
        // The activity is closed the way a user closes the app, so the next start must read the
        // account back from storage and its balance from the server.
        first.pause().stop().destroy();

        MainActivity activity = AppHost.start().get();
        TextView bonuses = activity.findViewById(R.id.tvBonuses);
        AppHost.waitFor("the bonuses", () -> bonuses.getText().toString().equals("Бонусы: 100"));
        assertEquals("+79001112202", ((TextView) activity.findViewById(R.id.tvUserPhone)).getText().toString());
    }

    @Test
    public void logOutAsksThenForgetsTheAccountAcrossARestart() throws Exception {
        ActivityController<MainActivity> first = AppHost.start();
        MainActivity activity = first.get();
        AppHost.signIn(activity, "9001112203");
        activity.findViewById(R.id.bLogout).performClick();
        AppHost.settle(100);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Выйти из аккаунта?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle(200);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bAddPhoneNumber).getVisibility());
        // After log-out the header hides the phone but keeps its space (INVISIBLE, not GONE) and
        // shows the add-phone button again.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tvUserPhone).getVisibility());
        first.pause().stop().destroy();

        // A fresh start shows that the account was removed from storage as well, not only from the
        // screen.
        MainActivity restarted = AppHost.start().get();
        AppHost.settle(300);
        assertEquals(0, restarted.accounts.size());
        assertEquals(View.VISIBLE, restarted.findViewById(R.id.bAddPhoneNumber).getVisibility());
    }
}
