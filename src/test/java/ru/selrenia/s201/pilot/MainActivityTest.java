package ru.selrenia.s201.pilot;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void closeTheApp() throws Exception {
        AppHost.closeAll();
    }

    @Test
    public void startsWithThreeTabsAndFiveDrawerItems() throws Exception {
        MainActivity activity = AppHost.start().get();
        TabLayout tabs = activity.findViewById(R.id.tlMainTabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals(activity.getString(R.string.am_new_order), tabs.getTabAt(0).getText().toString());
        ListView drawer = activity.findViewById(R.id.left_drawer);
        assertEquals(5, drawer.getAdapter().getCount());
    }
}
