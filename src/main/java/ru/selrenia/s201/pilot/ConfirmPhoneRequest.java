/*
 * Sends a phone number and its confirmation code to the server, and turns a positive reply into a
 * stored account. The constructor captures the activity, the request fields and two callbacks, and
 * reads the language string once. run then posts six form fields through a background HttpRequest.
 * On a result above zero, the account is added to the activity's list and saved, the code dialog
 * is closed, favorites are refreshed, and onConfirm receives the phone, key and bonuses. Otherwise
 * errorCallback receives the result code, or 0 when the request itself fails.
 */
package ru.selrenia.s201.pilot;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmPhoneRequest {
	interface ErrorCallback {
		void onError(int error_code);
	}

	private MainActivity sender;
    private String phone, code, referrer, defaultCurrency;
    private MainActivity.OnPhoneNumberConfirmed onConfirm;
    private ErrorCallback errorCallback;
    private final String lang;

	public ConfirmPhoneRequest(MainActivity mainActivity, String phone, String code, String referrer, String defaultCurrency, MainActivity.OnPhoneNumberConfirmed onConfirm, ErrorCallback errorCallback) {
		sender = mainActivity;
		this.phone = phone;
		this.code = code;
		this.referrer = referrer;
		this.onConfirm = onConfirm;
		this.defaultCurrency = defaultCurrency;
		this.errorCallback = errorCallback;
		this.lang = sender.getString(R.string.lang);
	}

	public void run() {
		List<HttpRequest.KeyValuePair> post = new ArrayList<HttpRequest.KeyValuePair>(5);
		post.add(new HttpRequest.KeyValuePair("phone", phone));
		post.add(new HttpRequest.KeyValuePair("dev_id", MainActivity.getDevID(sender)));
		post.add(new HttpRequest.KeyValuePair("code", code));
		post.add(new HttpRequest.KeyValuePair("lang", lang));
		post.add(new HttpRequest.KeyValuePair("referrer", referrer));
		// A city that was never stored in preferences is sent as "0".
		post.add(new HttpRequest.KeyValuePair("city_id", String.valueOf(sender.sPref.getLong("city_id", 0L))));

		new HttpRequest("https://" + MainActivity.host + "/ajax/confirm_code.php", "POST", post, HttpRequest.RequestType.json, new HttpRequest.Callbacks() {
			@Override
			public void onJSONResult(JSONObject result) {
				try {
					// The result arrives as a string and is parsed to an int: values above zero
					// take the success branch, and zero or below are handed to errorCallback.
					int rez = Integer.parseInt(result.getString("result"));
					if(rez > 0) {
						// Missing optional fields fall back to the default currency and to 0 for
						// both bonus amounts, so a reply with only result, phone and key still
						// succeeds.
						String currency = result.has("currency") ? result.getString("currency") : defaultCurrency;
						float registration_bonuses = result.has("added_bonuses") ? Float.parseFloat(result.getString("added_bonuses")) : 0;
						float total_bonuses = result.has("bonuses") ? Float.parseFloat(result.getString("bonuses")) : 0;

						// The account is built from the phone and key in the reply, not from the
						// fields that were sent.
						LaTaxaAccount acc = new LaTaxaAccount(result.getString("phone"), result.getString("key"), currency);
						// The account is added and saved before the dialog closes and before
						// onConfirm runs, so the callback sees it already stored.
						sender.accounts.add(acc);
						sender.saveAccounts();
						sender.code_alert.dismiss();
						sender.getFavorites(null);
						if(onConfirm != null) onConfirm.phoneConfirmed(acc.phone, acc.key, registration_bonuses, total_bonuses);
					} else {
						if(errorCallback != null) errorCallback.onError(rez);
					}
				} catch (JSONException json) {
					json.printStackTrace();
				}
			}

			@Override
			public void onStringResult(String result) {

			}

			@Override
			public void onError(String message) {
				// A transport failure reports 0, the same value that a zero result from the server
				// would pass on.
				if(errorCallback != null) errorCallback.onError(0);
			}

			@Override
			public void onCheck(boolean status) {

			}
		}).start();
	}
}
