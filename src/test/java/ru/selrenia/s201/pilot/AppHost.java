package ru.selrenia.s201.pilot;

import android.provider.Settings;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Does the host's part before the app starts, as a device would: its providers and its ANDROID_ID. */
class AppHost {

    static ActivityController<MainActivity> start() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "ru.selrenia.s201.pilot.firebaseinitprovider");
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }
}
