package com.example.doanotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import doastub.DoaWebService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs each test against the web service stand-in, started in-process with the shipped data, on a
 * phone that has its push token.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    DoaWebService service;
    PausedExecutorService requests;

    @Before
    public void startService() throws Exception {
        service = new DoaWebService(new File("stubs/data.json"));
        setToken("phone-token");
    }

    /** The next test's application keeps its token and its files in its own folders. */
    @After
    public void stopService() throws Exception {
        service.stop();
        FirebaseApp.clearInstancesForTest();
        FirebaseInstanceId.clearInstancesForTest();
        Field fileProviderRoots = FileProvider.class.getDeclaredField("sCache");
        fileProviderRoots.setAccessible(true);
        ((Map<?, ?>) fileProviderRoots.get(null)).clear();
    }

    /** Puts the token where Firebase keeps the one Google's service issued: subtype "", sender 0, scope "*"; null removes it. */
    static void setToken(String token) {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.gms.appid", 0).edit().putString("|T|0|*", token).commit();
    }

    /** The screens' requests wait until answerThenStop(). */
    void holdRequests() {
        requests = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(requests);
    }

    /** Runs the held requests, then stops the service before their answers reach the screens. */
    void answerThenStop() {
        requests.runAll();
        service.stop();
        ShadowLooper.idleMainLooper();
    }

    static String webservices() {
        return RuntimeEnvironment.getApplication().getString(R.string.doa_webservices);
    }

    static String token() {
        return String.valueOf(FirebaseInstanceId.getInstance().getToken());
    }

    /** AsyncTask answers arrive on the main looper from a background thread: idle it until done. */
    static void until(Callable<Boolean> done) throws Exception {
        until(done, 0);
    }

    /** The same, moving the main looper's clock on by step ms each time: never after a failed call. */
    static void until(Callable<Boolean> done, long step) throws Exception {
        for (int i = 0; i < 1000 && !done.call(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.call());
    }

    static void swipe(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** The intent the activity started last, which must open that screen. */
    static Intent started(Activity from, Class<?> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Starts the screen that the activity asked for, with the intent it built. */
    static <T extends Activity> T opened(Activity from, Class<T> screen) {
        return Robolectric.buildActivity(screen, started(from, screen)).setup().get();
    }

    /** Runs the request for a confirmation code and reads the code the service prints for the farmer. */
    static String confirmationCode(Runnable request) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Matcher code = Pattern.compile("confirmation code for " + token() + ": (\\d+)").matcher("");
        System.setOut(new PrintStream(printed, true));
        try {
            request.run();
            until(() -> code.reset(printed.toString()).find());
        } finally {
            System.setOut(out);
        }
        return code.group(1);
    }

    static void register(String name) throws Exception {
        String code = confirmationCode(() -> RestService.doGet(webservices() + "get_token_confirm/" + token()));
        JSONObject member = new JSONObject().put("mr_token", token()).put("mr_name", name).put("mr_tel", "0812345678")
                .put("mr_card_id", "1234567890123").put("mr_confirm_id", code).put("mr_email", "");
        assertEquals(1, RestService.doGet(webservices() + "register_mobile/?json=" + URLEncoder.encode(member.toString(), "UTF-8")).getInt("status"));
    }

    /** A report of this phone's, as the officers' side holds it. */
    JSONObject report(String gid, String answer, String read) throws Exception {
        JSONObject report = new JSONObject().put("gid", gid).put("mr_token", token()).put("pi_date", "2026-12-0" + gid)
                .put("p_name", "ข้าว").put("pi_detail", "ใบไหม้ " + gid).put("pi_checker_result", answer).put("pi_read", read)
                .put("pi_lat", "13.85").put("pi_long", "100.55").put("district", "ลาดยาว").put("amphoe", "จตุจักร").put("province", "กรุงเทพมหานคร");
        service.data.getJSONArray("reports").put(report);
        return report;
    }
}
