package com.zalritra.play;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.vise.baseble.ViseBluetooth;
import com.zalritra.play.activity.HomeActivity;
import com.zalritra.play.activity.RegisterActivity;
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

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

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
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    protected static List<String> texts(Activity activity) {
        return Start.texts(activity);
    }

    protected static HomeActivity home() {
        return start(HomeActivity.class);
    }
}
