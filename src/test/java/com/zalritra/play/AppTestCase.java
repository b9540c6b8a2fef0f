package com.zalritra.play;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.vise.baseble.ViseBluetooth;
import com.zalritra.play.activity.HomeActivity;
import com.zalritra.play.activity.RegisterActivity;
import com.zalritra.play.activity.SettingInfoActivity;
import com.zalritra.play.core.ProcessorTransfer;
import com.zalritra.play.core.blockly.BlocklyProcessor;
import com.zalritra.play.core.local.LocalProcessor;
import com.zalritra.play.core.local.db.DatabaseHelper;
import com.zalritra.play.core.remote.RemoteProcessor;
import com.zalritra.play.global.Global;
import com.zalritra.play.host.Accounts;
import com.zalritra.play.host.Arm;
import com.zalritra.play.host.Start;
import com.zalritra.play.host.StudioServer;
import com.zalritra.play.host.WebViewHost;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: clears the singletons that outlive one Robolectric test, and drives
 * the screens as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /** The studio server stand-in, started before the app first reads Global.server_url. */
    protected static StudioServer server;

    @BeforeClass
    public static void startHost() {
        server = StudioServer.start();
    }

    @Before
    public void clearSingletons() throws Exception {
        clear(RemoteProcessor.class, "instance");
        clear(LocalProcessor.class, "instance");
        clear(BlocklyProcessor.class, "instance");
        clear(ProcessorTransfer.class, "instance");
        clear(DatabaseHelper.class, "mInstance");
        clear(ViseBluetooth.class, "instance");
        Arm.install();
        Accounts.reset();
        RegisterActivity.g_email = RegisterActivity.g_passw = null;
        // As App.onCreate does, for this test's App.
        ProcessorTransfer.getInstance();
        RemoteProcessor.getInstance().setmApp(Global.mApp);
    }

    /** Ends the pages' Node processes that the test's WebViews started. */
    @After
    public void closePages() {
        WebViewHost.closeAll();
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work that other threads post. */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        idle();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached");
        }
    }

    protected static <T extends Activity> T start(Class<T> type) {
        T activity = Robolectric.buildActivity(type).setup().get();
        idle();
        return activity;
    }

    /** Starts the activity that the given one asked for last, as Android would. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        return open(from, type).get();
    }

    protected static List<String> texts(Activity activity) {
        return Start.texts(activity);
    }

    protected static HomeActivity home() {
        return start(HomeActivity.class);
    }

    /** Like next(), keeping the controller to drive the screen's later lifecycle. */
    protected static <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    /** Taps Home's user icon and opens the settings screen it asks for. */
    protected static ActivityController<SettingInfoActivity> settings(ActivityController<HomeActivity> home) {
        find(home.get(), ImageView.class, v -> res(v.getDrawable()) == R.mipmap.login_icon_user_center).performClick();
        return open(home.pause().get(), SettingInfoActivity.class);
    }

    /** Scans and links the first arm found, without the screens. */
    protected static void scanAndLink() {
        RemoteProcessor remote = RemoteProcessor.getInstance();
        remote.bleScanningOn();
        waitFor(() -> !remote.bleScanneds().isEmpty());
        remote.bleConnectToPeripheral(remote.bleScanneds().get(0));
        waitFor(remote::bleConnected);
    }

    /** The latest alert's message; "" while none has shown. */
    protected static String dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The resource the drawable was made from; 0 for none. */
    protected static int res(Drawable drawable) {
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    /** The views of the type under root that pass the test, in tree order. */
    protected static <V extends View> List<V> views(View root, Class<V> type, Predicate<V> test) {
        List<V> out = new ArrayList<>();
        if (type.isInstance(root) && test.test(type.cast(root))) {
            out.add(type.cast(root));
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            out.addAll(views(((ViewGroup) root).getChildAt(i), type, test));
        }
        return out;
    }

    protected static <V extends View> List<V> views(Activity screen, Class<V> type) {
        return views(screen.getWindow().getDecorView(), type, v -> true);
    }

    /** The first view of the type under root that passes the test, or null. */
    protected static <V extends View> V find(View root, Class<V> type, Predicate<V> test) {
        List<V> found = views(root, type, test);
        return found.isEmpty() ? null : found.get(0);
    }

    protected static <V extends View> V find(Activity screen, Class<V> type, Predicate<V> test) {
        return find(screen.getWindow().getDecorView(), type, test);
    }
}
