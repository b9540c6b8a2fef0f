package com.zalritra.play;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.jph.simple.SimpleActivity;
import com.zalritra.play.activity.HomeActivity;
import com.zalritra.play.activity.SettingAboutActivity;
import com.zalritra.play.activity.SettingDeviceInfoActivity;
import com.zalritra.play.activity.SettingInfoActivity;
import com.zalritra.play.activity.SettingNotificationActivity;
import com.zalritra.play.activity.SettingUserinfoActivity;
import com.zalritra.play.core.local.LocalProcessor;
import com.zalritra.play.host.Accounts;
import com.zalritra.play.host.Pushes;
import com.zalritra.play.widget.XCRoundRectImageView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestCase {

    private ActivityController<HomeActivity> homeScreen;
    private HomeActivity home;

    @Before
    public void signedIn() {
        Pushes.reset();
        server.sessions.put("settings-session", "ann@example.com");
        LocalProcessor.getInstance().entityKeyValueAccessor.put("login_session_token", "settings-session");
        LocalProcessor.getInstance().entityKeyValueAccessor.put("login_nickname", "Ann");
        // setup() takes Home through create, start and resume; idle then runs the work those steps
        // posted before any test reads the screen.
        homeScreen = Robolectric.buildActivity(HomeActivity.class).setup();
        home = homeScreen.get();
        idle();
    }

    @After
    public void english() {
        // The default locale is static for the whole JVM, so a test that switches it to Chinese
        // would otherwise change every later test.
        Locale.setDefault(Locale.US);
    }

    private static ListView list(Activity activity) {
        return find(activity, ListView.class, v -> true);
    }

    private static Intent clickRow(Activity activity, int position) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each call returns
        // only what its own click started, or null if the click started nothing.
        shadowOf(list(activity)).performItemClick(position);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The number of new-notification dots that the screen shows. */
    private static int dots(Activity screen) {
        // Searches the whole decor view, so dots outside the list, such as the one on Home's user
        // icon, are counted too; hidden views are left out.
        return views(screen.getWindow().getDecorView(), View.class,
                v -> v.getVisibility() == View.VISIBLE && res(v.getBackground()) == R.mipmap.play_list_icon_select_s).size();
    }

    @Test
    public void settingsRowsOpenTheirScreens() {
        SettingInfoActivity settings = settings(homeScreen).get();
        // The rows are filled after the screen starts, so the test waits for all five before
        // reading their texts.
        waitFor(() -> list(settings).getChildCount() == 5);
        assertTrue(texts(settings).containsAll(Arrays.asList("Ann", settings.getString(R.string.text_user_myuarm),
                settings.getString(R.string.text_user_notifications), settings.getString(R.string.text_user_help),
                settings.getString(R.string.text_user_about))));
        assertEquals(SettingUserinfoActivity.class.getName(), clickRow(settings, 0).getComponent().getClassName());
        assertEquals(SettingDeviceInfoActivity.class.getName(), clickRow(settings, 1).getComponent().getClassName());
        assertEquals(SettingNotificationActivity.class.getName(), clickRow(settings, 2).getComponent().getClassName());
        // The help row opens a web page through a VIEW intent rather than a screen of the app.
        Intent help = clickRow(settings, 3);
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(settings.getString(R.string.text_user_helpurl), help.getData().toString());
        assertEquals(SettingAboutActivity.class.getName(), clickRow(settings, 4).getComponent().getClassName());
    }

    @Test
    public void avatarFileThatDoesNotDecodeAfterItsUploadIsNotCached() throws Exception {
        // As on a device, a file that is no picture decodes to none.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // The upload route stores the file on the account for the session's email, so Ann's
        // account must exist before she uploads.
        Accounts.User ann = Accounts.add("ann@example.com", "secret1", "Ann");
        ActivityController<SettingInfoActivity> settings = settings(homeScreen);
        shadowOf(list(settings.get())).performItemClick(0);
        // Settings is paused before the next screen opens, as it would be when a real screen
        // covers it.
        ActivityController<SettingUserinfoActivity> info = open(settings.pause().get(), SettingUserinfoActivity.class);
        views(info.get(), XCRoundRectImageView.class).get(0).performClick();
        SimpleActivity simple = next(info.pause().get(), SimpleActivity.class);
        Intent pick = shadowOf(simple).getNextStartedActivityForResult().intent;
        File picked = new File(simple.getCacheDir(), "picked.png");
        Files.write(picked.toPath(), "not a picture".getBytes(StandardCharsets.UTF_8));
        // The result carries a file url to bytes that are not an image, so the app can upload them
        // but cannot decode them.
        shadowOf(simple).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        info.resume();
        // The server keeps the upload's bytes on Ann's account, so a non-null avatar means the
        // upload has arrived.
        waitFor(() -> ann.avatar != null);
        // The upload's reply reaches the screen a moment after the server stored the file.
        for (int i = 0; i < 50; i++) {
            idle();
            Thread.sleep(20);
        }
        // Nothing may be stored locally even though the server took the file, because the file did
        // not decode.
        assertNull(LocalProcessor.getInstance().entityKeyValueAccessor.get("login_avatar"));
    }

    @Test
    public void notificationsShowTheLanguagesNewestFirstAndTheDotFollowsNewOnes() throws Exception {
        ActivityController<SettingInfoActivity> settings = settings(homeScreen);
        // A value of "1" means the fetch found notifications newer than those already read;
        // opening the list sets it back to "0".
        waitFor(() -> "1".equals(LocalProcessor.getInstance().entityKeyValueAccessor.get("push_latest_id")));
        waitFor(() -> dots(settings.get()) == 1);

        // Back on Home twice before reading: it shows one dot, which reading removes.
        settings.pause();
        // Each resume of Home must keep the dot, because the notifications are still unread.
        homeScreen.resume().pause().resume().pause();
        assertEquals(1, dots(home));
        ActivityController<SettingNotificationActivity> notifications = Robolectric.buildActivity(
                SettingNotificationActivity.class, clickRow(settings.get(), 2)).setup();
        // Three rows: the English notifications only.
        waitFor(() -> list(notifications.get()).getChildCount() == 3);
        List<String> shown = texts(notifications.get());
        assertTrue(shown.contains("2026-12-01 08:00:00"));
        int newest = shown.indexOf("Firmware tips");
        // Newest first: Firmware tips, then New blocks, then Welcome.
        assertTrue(newest >= 0 && newest < shown.indexOf("New blocks") && shown.indexOf("New blocks") < shown.indexOf("Welcome"));
        assertFalse(shown.contains("欢迎"));
        assertEquals("0", LocalProcessor.getInstance().entityKeyValueAccessor.get("push_latest_id"));

        notifications.pause().stop().destroy();
        homeScreen.resume().pause();
        assertEquals(0, dots(home));

        // A new one on the server sets the dot again, on Home's user icon too; fetching the others
        // again stores none of them twice.
        Pushes.seeds.put(new JSONObject().put("notificationId", "n9").put("pushedAt", "2026-12-16T10:00:00.000Z")
                .put("language", "en").put("title", "Holiday hours").put("alert", "Support is closed on the 25th."));
        settings.resume();
        waitFor(() -> "1".equals(LocalProcessor.getInstance().entityKeyValueAccessor.get("push_latest_id")));
        // The three notifications stored earlier plus the new one; a fetch that stored the old
        // ones again would make this larger.
        assertEquals(4, LocalProcessor.getInstance().entityPushAccessor.listAllOfModelPushs().size());
        settings.pause().stop().destroy();
        homeScreen.resume();
        idle();
        // idle lets Home's resume work finish before its dots are counted.
        assertEquals(1, dots(home));

        // In Chinese the Chinese notifications show instead.
        Locale.setDefault(Locale.CHINA);
        List<String> titles = new java.util.ArrayList<>();
        LocalProcessor.getInstance().entityPushAccessor.listAllOfModelPushs().forEach(p -> titles.add(p.title));
        assertEquals(Arrays.asList("新积木", "欢迎"), titles);
    }

    @Test
    public void aboutShowsTheManifestVersion() {
        SettingAboutActivity about = start(SettingAboutActivity.class);
        // The label is followed by ": V" and the app's version name, which is 1.0 here.
        assertTrue(texts(about).contains(about.getString(R.string.text_user_currentversion) + ": V1.0"));
    }
}
