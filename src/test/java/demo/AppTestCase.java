/*
 * Base for the Robolectric tests. Before each test it puts back the app's static state, starts a
 * local backend server, points the game and data-SDK URLs at it, and sets this device's
 * ANDROID_ID. Tests then call start() to launch MainActivity and use waitFor or received to poll
 * for async results. The server is stopped after each test.
 */
package demo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.umeng.analytics.MobclickAgent;

import demo.AppSySDK.AppsSySDK;
import demo.AppSySDK.DataUpload;
import demo.game.GameUpload;
import demo.game.HttpData;
import demo.game.PlatformManager;
import demo.game.YiDunManager;
import demo.topon.FullVideoAd;
import demo.topon.InterstitialAd;
import demo.topon.NativeExpress;
import demo.topon.RewardVideoAd;
import demo.topon.SyAdManager;
import demo.wxapi.WxRegApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.BackendServer;

/**
 * Starts the app as the program does, against the stand-in backend. Robolectric keeps one class
 * loader for every test, so the app's static state is put back first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static final String ANDROID_ID = "android-1";

    protected BackendServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startBackend() throws Exception {
        // MobclickAgent and the ATSDK class are reset along with the app's classes. ATSDK is
        // loaded by name.
        for (Class<?> c : new Class<?>[]{DataUpload.class, AppsSySDK.class, GameUpload.class, YiDunManager.class,
                WxRegApi.class, SyAdManager.class, RewardVideoAd.class, NativeExpress.class, InterstitialAd.class,
                FullVideoAd.class, MainActivity.class, PlatformManager.class, MobclickAgent.class,
                Class.forName("com.anythink.core.api.ATSDK")}) {
            resetStatics(c);
        }
        server = new BackendServer(0);
        server.start();
        HttpData.httpUrl = server.gameUrl();
        // This runs after the reset, so getInstance builds a fresh instance and the URL is set on
        // it. init does not overwrite ServerUrl.
        AppsSySDK.getInstance().ServerUrl = server.sdkUrl();
        // This is set before start(), so AppsSySDK.init reads "android-1".
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, ANDROID_ID);
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    /** Launches MainActivity: created, started and resumed. */
    protected MainActivity start() {
        // setup runs create, start and resume, so onResume has already started the duration timer.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Runs the main looper until done holds, for at most 10 s. */
    protected static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // The deadline is 10000 ms. The check runs before each idle, so a condition still false
        // after the deadline fails the test with the given text.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // idle runs tasks posted to the main looper, such as runOnUiThread work. The 20 ms
            // sleep gives background threads time to move on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** What the stand-in accepted at an endpoint, once it holds count requests. */
    protected List<JSONObject> received(String endpoint, int count) throws InterruptedException {
        // This returns every request received so far, which can be more than count.
        waitFor(count + " x " + endpoint, () -> server.received(endpoint).size() >= count);
        return server.received(endpoint);
    }

    protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Only fields declared on the target's own class are found, not inherited ones.
     */
    protected static Object getField(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    // Maps and lists are emptied; the app's own singletons, flags and counters go back to unset.
    private static void resetStatics(Class<?> c) throws Exception {
        // Maps and collections are emptied even when final, since only their contents change.
        // Other final fields are skipped. Boolean fields become false and int fields 0. Fields
        // whose type is under demo., such as singleton instances and MainActivity.m_mainActivity,
        // become null. Fields of other types, such as String or long, keep their values.
        for (Field f : c.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            f.setAccessible(true);
            Object value = f.get(null);
            if (value instanceof Map) {
                ((Map<?, ?>) value).clear();
            } else if (value instanceof Collection) {
                ((Collection<?>) value).clear();
            } else if (Modifier.isFinal(f.getModifiers())) {
                continue;
            } else if (f.getType() == boolean.class || f.getType() == Boolean.class) {
                f.set(null, false);
            } else if (f.getType() == int.class) {
                f.set(null, 0);
            } else if (f.getType().getName().startsWith("demo.")) {
                f.set(null, null);
            }
        }
    }
}
