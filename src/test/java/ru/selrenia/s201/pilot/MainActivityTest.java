package ru.selrenia.s201.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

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

    @Test
    public void aCrashIsUploadedWithTheVersionThenHandedOn() throws Exception {
        // The runtime's own handler, which ends the process on a device; the app's handler hands the exception on to it.
        List<Throwable> handedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        AppHost.start();
        // A thread with a looper that dies of an exception: the upload's answer (and the handler's exit) would come
        // on that looper, which no longer runs.
        Thread crashing = new Thread(() -> {
            Looper.prepare();
            throw new IllegalStateException("Сбой для проверки");
        });
        crashing.start();
        crashing.join();
        AppHost.waitFor("the report", () -> OrdersTest.console("/console/crashes").contains("Сбой для проверки"));
        String report = OrdersTest.console("/console/crashes");
        assertTrue(report, report.contains("version=[156]") && report.contains("prog=[SelreNia]"));
        assertEquals("Сбой для проверки", handedOn.get(0).getMessage());
    }
}
