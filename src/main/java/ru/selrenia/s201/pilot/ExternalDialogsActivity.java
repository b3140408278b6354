/*
 * Shows a dialog-style screen built from intent extras. It is either a car-arrived notice with a
 * looping sound and the time free waiting ends, or a ride-finished form that posts a like or
 * dislike, optional text, a ban flag and selected fail reasons to a server. onCreate creates the
 * MediaPlayer and hands the extras to showDialog, which switches on the "Type" extra. With no
 * extras, no stored cities or an unknown type, the screen finishes. The feedback field is shared
 * by the like, dislike and send handlers, and the player is reset or recreated by playSound before
 * each sound and released in onStop.
 */
package ru.selrenia.s201.pilot;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ExternalDialogsActivity extends AppCompatActivity {

    /**
     * Values of the "Type" extra that select which layout showDialog builds; any other value
     * closes the screen.
     */
    static final int D_CAR_ARRIVED = 1;
    static final int D_RIDE_FINISHED = 2;

    MediaPlayer mediaPlayer;

    /**
     * Stays -1 until showDialog reads the "Type" extra.
     */
    int current_dialog_type = -1;

    /**
     * Current rating for the finished ride: 1 after like, -1 after dislike, 0 while none is
     * chosen. It is sent as "feedback", decides whether fail reasons are added, and picks the
     * thanks message.
     */
    private int feedback = 0;

    /**
     * Raw resource id of the sound last started by playSound. The completion listener sets it back
     * to 0 only for non-looping sounds, so a looping sound keeps its id.
     */
    int sound_playing = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before showDialog calls setContentView, so the views built there use the transparent
        // dialog theme.
        setTheme(R.style.TransparentDialogDay);
        overridePendingTransition(R.anim.show_dialog_activity, R.anim.hide_dialog_activity);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // Without extras there is no dialog type to show. The player is created only on the path
        // that builds a dialog.
        if (extras != null) {
            initializeMediaPlayer();
            showDialog(extras);
        } else {
            finish();
        }
    }

    @Override
    protected void onStop() {
        // Releasing here ends the looping car-arrived sound as soon as the screen is no longer
        // visible.
        releaseMediaPlayer();
        super.onStop();
    }

    @Override
    public void finish() {
        super.finish();
        // Running the same animation pair after super.finish gives the closing transition. The
        // buttons, the thanks dialogs and the back key all close through this method.
        overridePendingTransition(R.anim.show_dialog_activity, R.anim.hide_dialog_activity);
    }

    /**
     * Builds one of the two layouts from the extras and sets it as the content view, wiring every
     * button to local views captured by the anonymous listeners.
     */
    private void showDialog(final Bundle extras) {
        current_dialog_type = extras.getInt("Type", -1);

        final SharedPreferences sPref = getSharedPreferences("SelreNia", MODE_PRIVATE);
        ArrayList<City> cities = MainActivity.loadCities(sPref);

        if (cities.size() == 0) { // No cities loaded
            finish();
            return;
        }

        // The currency comes from the first stored city and is appended to amounts with no space.
        // For example, order_total "350" becomes "350" followed by the currency string.
        final String currency_string = MainActivity.getCurrencyString(MainActivity.getCurrentCityCurrency(cities, cities.get(0).id), getResources());

        LayoutInflater inflater = getLayoutInflater();

        switch (current_dialog_type) {
            case D_RIDE_FINISHED:
                View view_ride_finished = inflater.inflate(R.layout.order_finished_dialog, null, false);

                ImageView ivIconRF = view_ride_finished.findViewById(R.id.ivIcon);
                TextView tvTitleRF = view_ride_finished.findViewById(R.id.tvTitle);
                final ImageButton bLikeRF = view_ride_finished.findViewById(R.id.bLike);
                final ImageButton bDislikeRF = view_ride_finished.findViewById(R.id.bDislike);
                final Button bSendFeedbackRF = view_ride_finished.findViewById(R.id.bSendFeedback);
                TextView tvDriverFailsRF = view_ride_finished.findViewById(R.id.tvDriverFails);
                final RecyclerView rvDriverFails = view_ride_finished.findViewById(R.id.rvDriverFails);
                TextView tvTipsRF = view_ride_finished.findViewById(R.id.tvTips);
                final Button bTip10RF = view_ride_finished.findViewById(R.id.bTip10);
                final Button bTip20RF = view_ride_finished.findViewById(R.id.bTip20);
                final Button bTip50RF = view_ride_finished.findViewById(R.id.bTip50);
                final Button bTip100RF = view_ride_finished.findViewById(R.id.bTip100);
                final Button bTip500RF = view_ride_finished.findViewById(R.id.bTip500);
                final TextInputLayout tilFeedbackRF = view_ride_finished.findViewById(R.id.tilFeedback);
                final CheckBox cbBanDriverRF = view_ride_finished.findViewById(R.id.cbBanDriver);
                // The preset ban flag both prechecks the box and decides whether the box is shown
                // after a like.
                final boolean ban_driver = extras.getBoolean("ban_driver", false);
                cbBanDriverRF.setChecked(ban_driver);
                TextInputEditText etFeedbackRF = view_ride_finished.findViewById(R.id.etFeedback);
                etFeedbackRF.setText(extras.getString("additional_feedback"));
                final TextView tvErrorMsgRF = view_ride_finished.findViewById(R.id.tvErrorMsg);

                // Draws the launcher bitmap with 64-pixel rounded corners when the icon view is
                // found.
                if (ivIconRF != null) {
                    Bitmap ic_launcher_bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                    if (ic_launcher_bitmap != null) {
                        RoundedBitmapDrawable circleBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), ic_launcher_bitmap);
                        circleBitmapDrawable.setCornerRadius(64.0f);
                        ivIconRF.setImageDrawable(circleBitmapDrawable);
                    }
                }

                final ImageView ivIllustrationRF = view_ride_finished.findViewById(R.id.ivIllustration);
                final TextView tvInfoRF = view_ride_finished.findViewById(R.id.tvInfo);

                final boolean is_only_feedback = extras.getBoolean("is_only_feedback");
                final boolean read_only = extras.getBoolean("read_only");

                // Feedback-only mode hides the header, illustration and order message, leaving
                // just the rating controls.
                if (is_only_feedback) {
                    if (ivIconRF != null)
                        ivIconRF.setVisibility(View.GONE);
                    tvTitleRF.setVisibility(View.GONE);
                    ivIllustrationRF.setVisibility(View.GONE);
                    tvInfoRF.setVisibility(View.GONE);
                } else {
                    ivIllustrationRF.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_order_complete));
                    tvInfoRF.setText(getString(R.string.order_finished_message, extras.getString("order_total") + currency_string));
                }

                // In read-only mode the rating buttons are disabled. A preset rating is still
                // applied below, because callOnClick runs the listener directly.
                if (read_only) {
                    bLikeRF.setEnabled(false);
                    bDislikeRF.setEnabled(false);
                }

                // The fail list stays hidden until the dislike handler shows it.
                rvDriverFails.setVisibility(View.GONE);
                tvDriverFailsRF.setVisibility(View.GONE);

                List<MainActivity.DriverFailReason> driverFailReasons = MainActivity.loadFailReasons(sPref);
                int[] fail_reasons = extras.getIntArray("fail_reasons");
                final HashSet<Integer> selected = new HashSet<>();

                // Preselect only the reasons that are still known
                if (fail_reasons != null) {
                    for (int reason : fail_reasons) {
                        for (MainActivity.DriverFailReason driver_fail_reason : driverFailReasons) {
                            if (reason == driver_fail_reason.id) {
                                selected.add(driver_fail_reason.id);
                                break;
                            }
                        }
                    }
                }

                rvDriverFails.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
                // The adapter receives the selected set, and the send handler later reads the
                // chosen ids back through getSelected.
                final DriverFailsAdapter adapter = new DriverFailsAdapter(this, driverFailReasons, selected);
                rvDriverFails.setAdapter(adapter);

                // Tip label and buttons are hidden here.
                tvTipsRF.setVisibility(View.GONE);
                bTip10RF.setVisibility(View.GONE);
                bTip20RF.setVisibility(View.GONE);
                bTip50RF.setVisibility(View.GONE);
                bTip100RF.setVisibility(View.GONE);
                bTip500RF.setVisibility(View.GONE);

                // Feedback text, ban box and send button stay hidden until a rating handler
                // reveals them.
                tilFeedbackRF.setVisibility(View.GONE);
                cbBanDriverRF.setVisibility(View.GONE);
                bSendFeedbackRF.setVisibility(View.GONE);
                bSendFeedbackRF.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Accounts are rebuilt from the keys phone_i and key_i for i below
                        // accounts_count. Only the first account supplies the login and key.
                        final ArrayList<LaTaxaAccount> accounts = new ArrayList<>();
                        for (int i = 0; i < sPref.getInt("accounts_count", 0); i++) {
                            accounts.add(new LaTaxaAccount(sPref.getString("phone_" + i, ""), sPref.getString("key_" + i, ""), getString(R.string.currency_rub)));
                        }

                        ApplicationInfo ai;
                        try {
                            // The server host comes from the "host" entry of the manifest
                            // meta-data. If the package lookup fails, nothing is sent.
                            ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                            return;
                        }

                        Bundle bundle = ai.metaData;
                        String host = (String) bundle.get("host");

                        // Every value is sent as a string: the rating as "1", "-1" or "0" and the
                        // ban box as "1" or "0".
                        List<HttpRequest.KeyValuePair> params = new ArrayList<>(4);
                        params.add(new HttpRequest.KeyValuePair("login", accounts.get(0).phone));
                        params.add(new HttpRequest.KeyValuePair("dev_id", MainActivity.getDevID(ExternalDialogsActivity.this)));
                        params.add(new HttpRequest.KeyValuePair("key", accounts.get(0).key));
                        params.add(new HttpRequest.KeyValuePair("lang", getString(R.string.lang)));
                        params.add(new HttpRequest.KeyValuePair("order_id", String.valueOf(extras.getLong("order_id"))));
                        params.add(new HttpRequest.KeyValuePair("feedback", String.valueOf(feedback)));
                        params.add(new HttpRequest.KeyValuePair("ban_driver", cbBanDriverRF.isChecked() ? "1" : "0"));
                        Editable feedback_text = etFeedbackRF.getText();
                        if (feedback_text != null)
                            params.add(new HttpRequest.KeyValuePair("feedback_text", feedback_text.toString()));

                        // Reasons go out only with a negative rating, one repeated "fail[]" pair
                        // per id. Reasons ticked before switching to like are therefore not sent.
                        if (feedback < 0) {
                            for (int fail_id : adapter.getSelected()) {
                                params.add(new HttpRequest.KeyValuePair("fail[]", String.valueOf(fail_id)));
                            }
                        }

                        // Clears any earlier error before a new attempt.
                        tvErrorMsgRF.setVisibility(View.GONE);

                        // The request is a POST to the host's send_feedback.php with a JSON reply;
                        // only onJSONResult and onError act on it.
                        HttpRequest request = new HttpRequest("https://" + host + "/ajax/send_feedback.php", "POST", params, HttpRequest.RequestType.json, new HttpRequest.Callbacks() {
                            @Override
                            public void onCheck(boolean result) {

                            }

                            @Override
                            public void onJSONResult(JSONObject result) {
                                if (result != null) {
                                    // A reply with "result" is parsed as an integer string. Only
                                    // code 1 shows a thanks dialog whose Close finishes the
                                    // screen; other codes leave the form as it is. A non-numeric
                                    // value throws NumberFormatException, which this catch does
                                    // not handle.
                                    if (result.has("result")) {
                                        try {
                                            int result_code = Integer.parseInt(result.getString("result"));
                                            if (result_code == 1) {
                                                // Only a positive rating gets the positive thanks;
                                                // -1 and 0 both get the negative message.
                                                if (feedback > 0) {
                                                    new AlertDialog.Builder(ExternalDialogsActivity.this)
                                                            .setMessage(R.string.positive_feedback_thanks)
                                                            .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    finish();
                                                                }
                                                            }).create().show();
                                                } else {
                                                    new AlertDialog.Builder(ExternalDialogsActivity.this)
                                                            .setMessage(R.string.negative_feedback_thanks)
                                                            .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    finish();
                                                                }
                                                            }).create().show();
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // A reply without "result" is treated as a failure, and
                                        // its "error" text is shown under the form.
                                        try {
                                            tvErrorMsgRF.setText(result.getString("error"));
                                            tvErrorMsgRF.setVisibility(View.VISIBLE);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onStringResult(String result) {

                            }

                            @Override
                            public void onError(String error) {
                                // Transport errors use the same error view as server errors, so a
                                // retry via send hides it again.
                                tvErrorMsgRF.setText(error);
                                tvErrorMsgRF.setVisibility(View.VISIBLE);
                            }
                        });

                        request.start();
                    }
                });

                Button bCloseRF = view_ride_finished.findViewById(R.id.bClose);
                bCloseRF.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

                // Kept in a variable so it can be attached to the like button and triggered by a
                // preset rating. It sets the rating to 1, hides the fail list, and shows the ban
                // box only when the ban flag was preset.
                final View.OnClickListener likeClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        feedback = 1;

                        ivIllustrationRF.setVisibility(View.GONE);
                        tvInfoRF.setVisibility(View.GONE);
                        bLikeRF.setImageResource(R.drawable.ic_thumb_up);
                        bDislikeRF.setImageResource(R.drawable.ic_thumb_down_empty);
                        tilFeedbackRF.setVisibility(View.VISIBLE);
                        // When editable, the send button appears; read-only instead locks the text
                        // field and ban box.
                        if (!read_only) {
                            bSendFeedbackRF.setVisibility(View.VISIBLE);
                        } else {
                            tilFeedbackRF.setEnabled(false);
                            tilFeedbackRF.setFocusable(false);
                            cbBanDriverRF.setEnabled(false);
                        }

                        if (ban_driver)
                            cbBanDriverRF.setVisibility(View.VISIBLE);
                        else
                            cbBanDriverRF.setVisibility(View.GONE);
                        rvDriverFails.setVisibility(View.GONE);
                        tvDriverFailsRF.setVisibility(View.GONE);
                    }
                };

                bLikeRF.setOnClickListener(likeClickListener);

                // Sets the rating to -1. The fail list and send button appear only when editable,
                // while the ban box is shown in both modes.
                bDislikeRF.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        feedback = -1;

                        ivIllustrationRF.setVisibility(View.GONE);
                        tvInfoRF.setVisibility(View.GONE);
                        bLikeRF.setImageResource(R.drawable.ic_thumb_up_empty);
                        bDislikeRF.setImageResource(R.drawable.ic_thumb_down);
                        tilFeedbackRF.setVisibility(View.VISIBLE);
                        if (!read_only) {
                            rvDriverFails.setVisibility(View.VISIBLE);
                            tvDriverFailsRF.setVisibility(View.VISIBLE);
                            // Asks for a new layout pass now that the list has changed from GONE
                            // to VISIBLE.
                            rvDriverFails.requestLayout();
                            bSendFeedbackRF.setVisibility(View.VISIBLE);
                        } else {
                            tilFeedbackRF.setEnabled(false);
                            tilFeedbackRF.setFocusable(false);
                            cbBanDriverRF.setEnabled(false);
                        }

                        cbBanDriverRF.setVisibility(View.VISIBLE);
                    }
                });

                // The rating is stored first; the matching handler then rebuilds the views for it.
                // Any value other than 1 or -1 leaves all rating-dependent views hidden.
                int current_feedback = extras.getInt("feedback");
                feedback = current_feedback;
                if (current_feedback == 1) {
                    bLikeRF.callOnClick();
                }else if (current_feedback == -1) {
                    bDislikeRF.callOnClick();
                }

                // Set only after all views are wired, so the screen first appears in its final
                // preset state.
                setContentView(view_ride_finished);

                break;
            case D_CAR_ARRIVED:
                // The extra is a string of Unix seconds, multiplied by 1000 for the millisecond
                // Date. A missing or non-numeric value makes parseLong throw
                // NumberFormatException.
                long free_waiting_end = Long.parseLong(extras.getString("free_waiting_end"));
                // Formats in the device's default time zone.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
                Date free_waiting_end_date = new Date(free_waiting_end * 1000);
                // For example, waiting_tariff "5" gives "5", a space, the currency string, "/" and
                // the localized minute word.
                String tariff = extras.getString("waiting_tariff") + " " + currency_string + "/" + getString(R.string.minute);

                View view_car_arrived = inflater.inflate(R.layout.car_arrived_dialog, null, false);

                ImageView ivIconCA = view_car_arrived.findViewById(R.id.ivIcon);
                TextView tvInfoCA = view_car_arrived.findViewById(R.id.tvInfo);
                Button bGoingOutCA = view_car_arrived.findViewById(R.id.bGoingOut);
                ImageView ivIllustrationCA = view_car_arrived.findViewById(R.id.ivIllustration);

                if (ivIconCA != null) {
                    Bitmap ic_launcher_bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                    if (ic_launcher_bitmap != null) {
                        RoundedBitmapDrawable circleBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), ic_launcher_bitmap);
                        circleBitmapDrawable.setCornerRadius(64.0f);
                        ivIconCA.setImageDrawable(circleBitmapDrawable);
                    }
                }

                if (ivIllustrationCA != null)
                    ivIllustrationCA.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_driver_is_waiting));

                if (tvInfoCA != null)
                    tvInfoCA.setText(getString(R.string.car_arrived_message, simpleDateFormat.format(free_waiting_end_date), tariff));

                if (bGoingOutCA != null) {
                    bGoingOutCA.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                }

                // The sound loops until the player is stopped or released, which happens in
                // onStop.
                playSound(R.raw.sound_4_2, true);

                setContentView(view_car_arrived);
                break;
            default:
                finish();
                break;
        }
    }

    /**
     * Stops and resets only a playing player. An IllegalStateException from a player in a bad
     * state is swallowed, and release then runs in every case. After this, the same object must
     * not be reused.
     */
    private void releaseMediaPlayer() {
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
        } catch (IllegalStateException ignored) {

        }
        mediaPlayer.release();
    }

    /**
     * Replaces the field with a fresh player. The error listener only logs. Because it returns
     * false, MediaPlayer then calls the completion listener, which clears sound_playing for a
     * non-looping sound.
     */
    private void initializeMediaPlayer() {
        mediaPlayer = new MediaPlayer();

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (!mp.isLooping())
                    sound_playing = 0;
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.d("SelreNia", "Service dialog activity media player error: " + what + " extra:" + extra);
                return false;
            }
        });
    }

    /**
     * Stops only while playing and swallows state errors. The player must be reset and prepared
     * again before it can play.
     */
    private void stopPlayback() {
        try {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
        } catch (IllegalStateException ignored) {

        }
    }

    private void playSound(int resId, boolean loop) {
        try {
            // If reset fails because the player is in an unusable state, it is released and
            // replaced with a new one carrying the same listeners.
            mediaPlayer.reset();
        } catch (IllegalStateException ignored) {
            mediaPlayer.release();
            initializeMediaPlayer();
        }

        AssetFileDescriptor afd = getResources().openRawResourceFd(resId);
        // A resource that cannot be opened as a descriptor leaves the player reset and silent.
        if (afd == null) return;

        try {
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The descriptor can be closed once setDataSource returns, because the player keeps
            // its own reference.
            afd.close();

            // prepare is synchronous, so start follows immediately. sound_playing is updated only
            // when all steps succeed; an IOException leaves it unchanged.
            mediaPlayer.prepare();
            mediaPlayer.start();
            mediaPlayer.setLooping(loop);
            sound_playing = resId;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Routes back through finish so the closing animation runs.
        finish();
    }
}
