/*
 * Lets the user choose when the taxi should arrive: either "now" or at a set date and time. The
 * choice is made in a card holding a mode list and two tabs, one with a date picker and one with a
 * time picker. onCreateView builds the views once and grows the card out of the rectangle passed
 * in the arguments; onResume reloads the saved moment through loadInfo and fills the pickers.
 * Picker listeners write only the dt...T working fields. saveInfo copies them (or zeros for "now")
 * into the dt... fields and preferences, and animateAndClose shrinks the card back and pops it off
 * the back stack.
 */
package ru.selrenia.s201.pilot;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.Calendar;
import java.util.Locale;

public class Fragment_GetDateTime extends Fragment {

    private TabHost tabHost;               // Таб хост с двумя табами - дата и время
    private TextView dateTextView;         // Поле для вывода даты в свернутый таб тайм пикера
    private TextView timeTextView;         // Поле для вывода времени в свернутый таб тайм пикера
    private DatePicker dp;                 // Пикер даты
    private TimePicker tp;                 // Пикер времени
    private Button bSave;                  // Кнопка сохранения результата
    private int dtMinute;                  // Время подачи такси (сохраненное в настройках)
    private int dtHour;
    private int dtDay;
    private int dtMonth;
    /**
     * A year of 0 means the taxi is wanted now; loadInfo also sets it to 0 when the saved moment
     * has passed, leaving the other saved fields with their old values. Months here are 1-based,
     * unlike DatePicker and Calendar.
     */
    private int dtYear;
    private int dtMinuteT;                  // Время подачи такси (выбираемое при помощи пикера)
    private int dtHourT;
    private int dtDayT;
    private int dtMonthT;
    /**
     * Month is kept 1-based as in the saved fields; the DatePicker listener adds 1 and onResume
     * subtracts 1 when initialising the picker.
     */
    private int dtYearT;
    private CardView cardView;             // Карта, в которой нарисован диалог
    /**
     * Root view, kept across onCreateView calls so the tabs and listeners are set up only on the
     * first call.
     */
    private View v;
    /**
     * Rectangle of the panel the card grows from and shrinks back into, read from the arguments;
     * the left and top values are used as TranslateAnimation deltas from the card's laid-out
     * position.
     */
    private int panelPosTop;
    private int panelPosLeft;
    private int panelWidth;
    private int panelHeight;
    /**
     * Item 0 means "now" and any other checked item means a chosen date and time; saveInfo and
     * onResume depend on that numbering.
     */
    private ListView modesListView;

    /**
     * Told through selectionChanged after each save, when it is set.
     */
    Fragment_NewOrder.Callbacks callback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Only the first call inflates and wires the views, for example when the fragment comes
        // back from the back stack.
        if (v==null) {
            v = inflater.inflate(R.layout.fragment_date_time_picker, container, false);

            dp = v.findViewById(R.id.date_picker);
            tp = v.findViewById(R.id.time_picker);
            tp.setIs24HourView(true);
            tabHost = v.findViewById(R.id.dateTimeTabs);

            // setup must be called before adding tabs to a TabHost that was found by id.
            tabHost.setup();

            TabHost.TabSpec tabSpec = tabHost.newTabSpec("date");
            // Each tab gets a custom indicator, and its title TextView is kept so it can show the
            // chosen date or time.
            View tabView = inflater.inflate(R.layout.date_time_picker_tab,tabHost,false);
            dateTextView = tabView.findViewById(R.id.tabTitle);
            tabSpec.setContent(R.id.date_picker);
            tabSpec.setIndicator(tabView);
            tabHost.addTab(tabSpec);

            // Кнопка сохранения - сохранить дату и время и закрыть диалог
            bSave = v.findViewById(R.id.bSave);
            // Saving stores the choice, closes the card and turns the drawer indicator back on.
            if (bSave != null) {
                bSave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        saveInfo();
                        animateAndClose();
                        MainActivity activity = (MainActivity) getActivity();
                        if (activity != null) activity.drawerToggle.setDrawerIndicatorEnabled(true);
                    }

                });
            }

            tabSpec = tabHost.newTabSpec("time");
            tabView = inflater.inflate(R.layout.date_time_picker_tab,tabHost,false);
            timeTextView = tabView.findViewById(R.id.tabTitle);
            tabSpec.setIndicator(tabView);

            tabSpec.setContent(R.id.time_picker);
            tabHost.addTab(tabSpec);
            // The time tab is shown first.
            tabHost.setCurrentTab(1);

            // Only the working fields and the tab title change here; nothing is stored until
            // saveInfo.
            tp.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker view, int hour, int minute) {
                    dtHourT = hour;
                    dtMinuteT = minute;
                    timeTextView.setText(String.format(Locale.getDefault(),"%02d:%02d", hour, minute));
                }
            });

            modesListView = v.findViewById(R.id.lvRideTimeMode);
            if (modesListView != null) {
                final Context context = getContext();
                if (context != null) {
                    DateTimeListViewAdapter modesAdapter = new DateTimeListViewAdapter(context);
                    modesListView.setAdapter(modesAdapter);
                    modesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Choosing "now" locks the pickers, then saves and closes at once with
                            // no need for the save button. Any other item unlocks the pickers,
                            // shows the save button and colours the tab titles as active.
                            if (position == 0) {
                                tabHost.getTabWidget().setEnabled(false);
                                tabHost.getTabContentView().setEnabled(false);
                                tp.setEnabled(false);
                                dp.setEnabled(false);
                                saveInfo();
                                animateAndClose();
                            } else {
                                tabHost.getTabWidget().setEnabled(true);
                                tabHost.getTabContentView().setEnabled(true);
                                tp.setEnabled(true);
                                dp.setEnabled(true);
                                if (bSave != null) bSave.setVisibility(View.VISIBLE);
                                // Resources.getColor(int, Theme) exists only from API 23, so older
                                // devices use the one-argument form.
                                if (Build.VERSION.SDK_INT < 23) {
                                    dateTextView.setTextColor(getResources().getColor(R.color.colorButtonText));
                                    timeTextView.setTextColor(getResources().getColor(R.color.colorButtonText));
                                } else {
                                    dateTextView.setTextColor(getResources().getColor(R.color.colorPrimary,
                                            context.getTheme()));
                                    timeTextView.setTextColor(getResources().getColor(R.color.colorPrimary,
                                            context.getTheme()));
                                }
                            }
                        }
                    });
                }
            }
        }

        // Missing keys fall back to -1; with no arguments at all the fields keep their default 0.
        Bundle bundle = getArguments();
        if (bundle != null) {
            panelPosLeft = bundle.getInt("eLeft",-1);
            panelPosTop = bundle.getInt("eTop",-1);
            panelWidth = bundle.getInt("eWidth",-1);
            panelHeight = bundle.getInt("eHeight",-1);
        }

        cardView  = v.findViewById(R.id.cvDateTime);
        // Posted so that it runs after layout, when the measured size the panel size is divided by
        // is known. Example: a 300 px wide panel and a 600 px wide card start the card at scale
        // 0.5, and over 500 ms it grows to 1 while sliding from (panelPosLeft, panelPosTop) to its
        // place.
        if (cardView != null)
            cardView.post(new Runnable() {
                @Override
                public void run() {

                    AnimationSet animationSet = new AnimationSet(true);
                    animationSet.setInterpolator(new AccelerateInterpolator());
                    Animation anim1 = new ScaleAnimation((float) panelWidth / (float) cardView.getMeasuredWidth(), 1.0f,
                            (float) panelHeight / (float) cardView.getMeasuredHeight(), 1.0f);
                    animationSet.addAnimation(anim1);
                    anim1 = new TranslateAnimation(panelPosLeft, 0, panelPosTop, 0);
                    animationSet.addAnimation(anim1);
                    animationSet.setDuration(500);
                    cardView.startAnimation(animationSet);
                }
            });

        return v;
    }

    /**
     * Reverses the opening animation, shrinking and sliding the card back into the panel
     * rectangle. When it ends, the fragment is popped and the activity's title, taxi info panel
     * and drawer indicator are restored. It uses cardView, which is set in onCreateView, so it
     * needs the view to exist.
     */
    private void animateAndClose() {

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setInterpolator(new DecelerateInterpolator());
        Animation anim1 = new ScaleAnimation(1,
                (float)panelWidth/(float)cardView.getMeasuredWidth(),
                1,
                (float)panelHeight/(float)cardView.getMeasuredHeight());
        animationSet.addAnimation(anim1);
        anim1 = new TranslateAnimation(0, panelPosLeft, 0, panelPosTop);
        animationSet.addAnimation(anim1);
        animationSet.setDuration(500);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The pop waits for the animation to end so the card is seen shrinking before it
                // is removed.
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) {
                    FragmentManager fm = activity.getSupportFragmentManager();
                    fm.popBackStack();
                    activity.titleT.setVisibility(View.GONE);
                    activity.taxiInfoContainer.setVisibility(View.VISIBLE);
                    activity.drawerToggle.setDrawerIndicatorEnabled(true);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        cardView.startAnimation(animationSet);
    }

    @Override
    public void onResume() {

        Calendar c;

        super.onResume();
        // loadInfo must run first, because it sets dtYear to 0 for an expired saved time and the
        // branches below read dtYear.
        loadInfo();

        //Формирование текущей даты и времени
        c = Calendar.getInstance();
        // The current time with seconds set to 0, later used as the earliest date the date picker
        // allows.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE),0);
        long curTime = c.getTimeInMillis();

        // Example: nothing saved, or a saved time already past, gives dtYear 0, so the pickers
        // start at today's date and the current hour and minute. A future saved time is shown as
        // it was stored.
        if (dtYear == 0) {
            dtDayT   = c.get(Calendar.DAY_OF_MONTH);
            dtMonthT = c.get(Calendar.MONTH) + 1;
            dtYearT  = c.get(Calendar.YEAR);
        } else {
            dtDayT   = dtDay;
            dtMonthT = dtMonth;
            dtYearT  = dtYear;
        }
        dateTextView.setText(String.format(Locale.getDefault(),"%02d.%02d.%04d",
                dtDayT, dtMonthT,dtYearT));

        // Если сохраненный год нулевой - считаем, что такси нужно подать "сейчас"
        if (dtYear == 0) {
            dtHourT = c.get(Calendar.HOUR_OF_DAY);
            dtMinuteT = c.get(Calendar.MINUTE);
        } else {
            dtHourT = dtHour;
            dtMinuteT = dtMinute;
        }
        timeTextView.setText(String.format(Locale.getDefault(),"%02d:%02d", dtHourT, dtMinuteT));

        // Дата "минимум" - сегодня, это не меняем
        dp.setMinDate(curTime);
        // DatePicker months are 0-based, so the stored 1-based month is reduced by one here and
        // increased by one in the listener.
        dp.init(dtYearT, dtMonthT - 1, dtDayT, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker datePicker, int year, int month, int day) {
                dtYearT = year;
                dtMonthT = month + 1;
                dtDayT = day;
                dateTextView.setText(String.format(Locale.getDefault(),"%02d.%02d.%04d", day, month + 1, year));
            }
        });
        // setHour and setMinute replaced setCurrentHour and setCurrentMinute in API 23.
        if (Build.VERSION.SDK_INT >= 23) {
            tp.setHour(dtHourT);
            tp.setMinute(dtMinuteT);
        } else {
            tp.setCurrentHour(dtHourT);
            tp.setCurrentMinute(dtMinuteT);
        }
        // The UI follows the mode. "Now" checks item 0 and greys out the pickers; a scheduled time
        // checks item 1 and shows the save button.
        if (dtYear == 0) {
            tabHost.getTabWidget().setEnabled(false);
            tabHost.getTabContentView().setEnabled(false);
            tp.setEnabled(false);
            dp.setEnabled(false);
            if (Build.VERSION.SDK_INT < 23) {
                dateTextView.setTextColor(getResources().getColor(R.color.colorDisabled));
                timeTextView.setTextColor(getResources().getColor(R.color.colorDisabled));
            } else {
                Context context = getContext();
                if (context != null) {
                    dateTextView.setTextColor(getResources().getColor(R.color.colorDisabled, context.getTheme()));
                    timeTextView.setTextColor(getResources().getColor(R.color.colorDisabled, context.getTheme()));
                }
            }
            modesListView.setItemChecked(0,true);
        } else {
            modesListView.setItemChecked(1,true);
            if (bSave != null) bSave.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Stores the mode checked in the list. Item 0 stores all zeros, meaning "now"; any other
     * position, including -1 when nothing is checked, stores the working date and time. The values
     * go to the activity's preferences under the keys loadInfo reads, and then the callback is
     * told. Without the mode list nothing is stored.
     */
    private void saveInfo() {

        int selectedRadioButton = 0;

        if (modesListView != null) {

            selectedRadioButton = modesListView.getCheckedItemPosition();
            if (selectedRadioButton==0) {
                dtYear = 0;
                dtMonth = 0;
                dtDay = 0;
                dtHour = 0;
                dtMinute = 0;
            } else {
                dtYear = dtYearT;
                dtMonth = dtMonthT;
                dtDay = dtDayT;
                dtHour = dtHourT;
                dtMinute = dtMinuteT;
            }

            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                SharedPreferences.Editor editor = activity.sPref.edit();
                editor.putInt("dtYear", dtYear);
                editor.putInt("dtMonth", dtMonth);
                editor.putInt("dtDay", dtDay);
                editor.putInt("dtHour", dtHour);
                editor.putInt("dtMinute", dtMinute);
                editor.apply();
            }
            if (callback != null) callback.selectionChanged();
        }

    }

    /**
     * Reads the saved moment, with 0 as the default for each field, and sets dtYear to 0 when that
     * moment is not strictly later than now. Example: a saved time of 10:00 with the clock at
     * 10:05 turns the order into "now". A stored year of 0 builds a moment far in the past, so
     * dtYear stays 0. Nothing changes if the fragment has no activity.
     */
    private void loadInfo() {

        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {return;}
        SharedPreferences sPref = activity.sPref;

        dtYear = sPref.getInt("dtYear", 0);
        dtMonth = sPref.getInt("dtMonth", 0);
        dtDay = sPref.getInt("dtDay", 0);
        dtHour = sPref.getInt("dtHour", 0);
        dtMinute = sPref.getInt("dtMinute", 0);

        Calendar c = Calendar.getInstance();
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE),0);
        long curTime = c.getTimeInMillis();
        // This set leaves the seconds at the 0 set above, so the comparison is made to the minute.
        c.set(dtYear, dtMonth - 1, dtDay, dtHour, dtMinute);
        if (curTime >= c.getTimeInMillis()) dtYear = 0;
    }

}
