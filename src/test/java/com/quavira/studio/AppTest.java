/*
 * Shared setup and helpers for the app's Robolectric tests. Before each test a MatchService on a
 * free port receives both service properties and the static manager is replaced. After each test
 * the manager's timers are cancelled through reflection and both servers are stopped. The helpers
 * act as a user and a process would: they log in directly at the service, seed saved matches,
 * start the main screen with permission and a location, and idle the main looper while answers
 * arrive on other threads. Reflection also reaches the manager's HTTP client and its private
 * steps.
 */
package com.quavira.studio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.quavira.studio.Putong.UserProfile;
import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.MatchService;

/**
 * Each test gets a fresh stand-in service on a free port, the app's addresses pointed at it, and a
 * fresh MatchManager, as the app has one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected MatchService service;
    private HttpServer other;

    @Before
    public void startService() throws Exception {
        service = new MatchService(0);
        service.start();
        String base = "http://127.0.0.1:" + service.port();
        System.setProperty("quavira.service", base);
        System.setProperty("quavira.lookup", base + "/check?access_key=test&fields=country_code");
        // A new manager per test, so no list state carries over from the previous test.
        BaseActivity.account = new MatchManager();
    }

    @After
    public void stopService() throws Exception {
        // Timers are cancelled first so nothing they schedule reaches the service after it stops.
        stopTimers();
        service.stop();
        // other exists only in tests that called answering.
        if (other != null) other.stop(0);
    }

    /** Points the app at a service that gives these answers in turn, the last one from then on. */
    protected void answering(String... answers) throws IOException {
        // Port 0 picks a free port. Only quavira.service moves to it; the lookup address stays on
        // the MatchService.
        other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger next = new AtomicInteger();
        other.createContext("/", exchange -> {
            // Every path and method gets status 200. getAndIncrement counts calls and min holds
            // the index at the last answer: with three answers, calls 0, 1 and 2 get them in
            // order, and call 3 and every later call get the third again.
            byte[] answer = answers[Math.min(next.getAndIncrement(), answers.length - 1)].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        other.start();
        System.setProperty("quavira.service", "http://127.0.0.1:" + other.getAddress().getPort());
    }

    /** Stops the MatchManager's timers, as the end of the app's process does. */
    protected static void stopTimers() throws Exception {
        // These names must match MatchManager's fields; a renamed timer makes getDeclaredField
        // throw.
        for (String name : new String[]{"refreshTimer", "cleanupTimer", "likeTimer"}) {
            Field timer = MatchManager.class.getDeclaredField(name);
            timer.setAccessible(true);
            ((Timer) timer.get(BaseActivity.account)).cancel();
        }
    }

    /** The app started again: a new process has a new MatchManager. */
    protected static MainActivity restart() throws Exception {
        stopTimers();
        // Saved preferences survive, so the new manager and screen start from what the previous
        // run saved.
        BaseActivity.account = new MatchManager();
        return start().get();
    }

    /** The last screen the activity opened; the location permission's request has no screen here. */
    protected static Intent nextScreen(Activity activity) {
        Intent next;
        // Each call pops one started intent in order; intents without a component are skipped, and
        // null comes back when none are left.
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next;
    }

    /** Presses the positive button of the dialog in front. */
    protected static void confirm() {
        // Idling first lets the dialog show; idling afterwards runs whatever the click posts.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The seeded account logged in at the service, its token saved as a log-in leaves it. */
    protected void saveLogin() throws Exception {
        // The same JSON a password log-in sends, with the number and password the service is
        // seeded with.
        String body = "{\"grant_type\":\"password\",\"countryCode\":\"1\",\"number\":\"6505550100\",\"password\":\"secret1\"}";
        Request request = new Request.Builder().url("http://127.0.0.1:" + service.port() + "/v1/oauth/token")
                .post(RequestBody.create(MediaType.get("application/json"), body)).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // The fields are set before saveToken because saveToken writes them together with the
            // token.
            MatchManager.account.countryCode = "1";
            MatchManager.account.nationalNumber = "6505550100";
            MatchManager.account.password = "secret1";
            // The answer must parse as JSON; without access_token the saved token stays as it was.
            MatchManager.account.saveToken(new JSONObject(response.body().string()), app());
        }
    }

    protected static UserProfile profile(String id, String name, int age, int distance, int signupDays, int activeMinutes) {
        UserProfile profile = new UserProfile();
        profile.id = id;
        profile.name = name;
        profile.age = age;
        profile.distance = distance;
        // The L suffix makes the product long: 25 days is 2160000000 ms, which exceeds the int
        // maximum of 2147483647. For example, signupDays 3 gives now minus 259200000 ms.
        profile.createdTime = new Date(System.currentTimeMillis() - signupDays * 86400000L);
        profile.updatedTime = new Date(System.currentTimeMillis() - activeMinutes * 60000L);
        profile.fetchedTime = new Date();
        return profile;
    }

    protected static void saveMatches(UserProfile... profiles) {
        // commit writes synchronously, so the list is stored under putong_matches_all before the
        // app starts reading it.
        prefs().edit().putString("putong_matches_all", new Gson().toJson(Arrays.asList(profiles))).commit();
    }

    /** The main screen, started with the location permission and a location in Paris. */
    protected static ActivityController<MainActivity> start() {
        Application app = app();
        // The permission is granted before setup, so startLocationUpdates registers listeners
        // instead of asking for permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.8566);
        here.setLongitude(2.3522);
        // Gives startLocationUpdates a last known GPS fix to hand to the manager.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // The Picasso provider is set up by hand because Robolectric does not create the
        // manifest's providers before the activity.
        Robolectric.setupContentProvider(PicassoProvider.class);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The main screen with its six matches loaded and the batch panel open. */
    protected MainActivity batchScreen() throws Exception {
        saveLogin();
        MainActivity main = start().get();
        // Waits until six entries of the unfiltered result are above 0, which this helper takes as
        // all six matches being loaded.
        await(() -> BaseActivity.account.filterMatches(new SearchRange(), false, false, null, main)
                .stream().filter(distance -> distance > 0).count() == 6);
        shadowOf(main).clickMenuItem(R.id.menu_batch);
        // The heatmap button exists only once the fragment transaction has run and the panel's
        // view is built.
        await(() -> main.findViewById(R.id.ExtraHeatmapButton) != null);
        return main;
    }

    /** Waits until none of the app's requests is in flight. */
    protected static void awaitQuiet() throws Exception {
        // MatchManager must have a field named httpClient. The dispatcher counts only running
        // calls, not queued ones.
        Field client = MatchManager.class.getDeclaredField("httpClient");
        client.setAccessible(true);
        Dispatcher dispatcher = ((OkHttpClient) client.get(BaseActivity.account)).dispatcher();
        await(() -> dispatcher.runningCallsCount() == 0);
    }

    /** Runs the main looper, and its clock, until the condition holds: answers come on other threads. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 10 s of wall time by failing the assertion.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round moves the looper clock 100 ms so delayed posts run, then sleeps 20 ms of
            // real time for other threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    protected static String latestMessage() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert dialog has been shown.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Calls one of MatchManager's private steps, as its timers and callbacks do. */
    protected static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        // types must match the declared parameters exactly; an exception thrown by the step comes
        // back wrapped in InvocationTargetException.
        Method method = MatchManager.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(BaseActivity.account, args);
    }
}
