package com.quavira.studio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import standin.MatchService;

/**
 * Each test gets a fresh stand-in service on a free port, the app's addresses pointed at it, and a
 * fresh MatchManager, as the app has one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected MatchService service;

    @Before
    public void startService() throws Exception {
        service = new MatchService(0);
        service.start();
        String base = "http://127.0.0.1:" + service.port();
        System.setProperty("quavira.service", base);
        System.setProperty("quavira.lookup", base + "/check?access_key=test&fields=country_code");
        BaseActivity.account = new MatchManager();
    }

    @After
    public void stopService() throws Exception {
        for (String name : new String[]{"refreshTimer", "cleanupTimer", "likeTimer"}) {
            Field timer = MatchManager.class.getDeclaredField(name);
            timer.setAccessible(true);
            ((Timer) timer.get(BaseActivity.account)).cancel();
        }
        service.stop();
    }

    /** Runs the main looper, and its clock, until the condition holds: answers come on other threads. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    protected static String latestMessage() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Calls one of MatchManager's private steps, as its timers and callbacks do. */
    protected static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = MatchManager.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(BaseActivity.account, args);
    }
}
