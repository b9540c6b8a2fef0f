/*
 * Robolectric tests of the robot-arm side: scanning and linking over Bluetooth LE through Home and
 * the linking screen, moving the arm from the control screen, and the device-info screen. They
 * also cover the rules underneath: how commands are encoded as lines, how replies are parsed and
 * routed, and how button reports reach listeners. The test host's Arm plays the device: it
 * advertises, records every line it receives, and can send reports or drop the link. Every test
 * starts on Home, signed in by a token written straight into the key-value table. Encoding and
 * reply tests skip the link by capturing lines with unlinkedService and answering them with reply.
 */
package com.zalritra.play;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalritra.play.activity.HomeActivity;
import com.zalritra.play.activity.LinkingActivity;
import com.zalritra.play.activity.MainActivity;
import com.zalritra.play.activity.SettingDeviceInfoActivity;
import com.zalritra.play.activity.SettingInfoActivity;
import com.zalritra.play.core.local.LocalProcessor;
import com.zalritra.play.core.remote.AbstractRemoteMessengerProtocol;
import com.zalritra.play.core.remote.RemoteProcessor;
import com.zalritra.play.core.remote.ble.RemoteMainCtrlService;
import com.zalritra.play.global.Global;
import com.zalritra.play.host.Arm;
import com.zalritra.play.widget.CustomSemicircleJoystickView;
import com.zalritra.play.widget.CustomSlider;
import com.vise.baseble.model.BluetoothLeDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ArmTest extends AppTestCase {

    /**
     * Kept so Home can be resumed after the screens it opened finish, as Android would.
     */
    private ActivityController<HomeActivity> homeScreen;
    private HomeActivity home;

    @Before
    public void signedIn() {
        // A stored token is enough for Home to stay open instead of asking for sign-in.
        LocalProcessor.getInstance().entityKeyValueAccessor.put("login_session_token", "arm-session");
        homeScreen = Robolectric.buildActivity(HomeActivity.class).setup();
        home = homeScreen.get();
        idle();
    }

    /** Stops the scan and send timers, which would otherwise outlive the test. */
    @After
    public void scanOff() {
        RemoteProcessor.getInstance().bleScanningOff();
    }

    // --- the jobs, through their screens ---

    @Test
    public void connectListsTheArmsAndLinksTheOneTapped() {
        // A second, Pro-model arm advertised next to the one each test installs at
        // C0:FF:EE:00:00:01.
        Arm.advertise(Arm.PRO, "Arm 2", "C0:FF:EE:00:00:02");
        LinkingActivity linking = openLinking();
        List<String> shown = texts(linking);
        RemoteProcessor remote = RemoteProcessor.getInstance();
        // Each row shows the arm's device name and its address without colons.
        assertTrue(shown.containsAll(Arrays.asList(remote.deviceName(Arm.ADDRESS), "C0FFEE000001",
                remote.deviceName("C0:FF:EE:00:00:02"), "C0FFEE000002")));
        String title = remote.deviceName("C0:FF:EE:00:00:02");
        // Only the Pro model's name ends in " Pro".
        assertTrue(title.endsWith(" Pro") && !remote.deviceName(Arm.ADDRESS).endsWith(" Pro"));

        connectRow(linking, "C0FFEE000002");
        // After linking, Home shows the arm's name, the connected label and the Pro picture.
        assertTrue(texts(home).containsAll(Arrays.asList(title, home.getString(R.string.text_home_connected))));
        assertTrue(find(home, ImageView.class, v -> res(v.getBackground()) == R.mipmap.login_img_pro).isShown());

        // the sync that follows a link: its commands reach the arm and its answers reach the app
        waitFor(() -> "C0FFEE000002".equals(LocalProcessor.getInstance().localCtrlUniqueCode));
        assertEquals(Arm.API, LocalProcessor.getInstance().localCtrlApiVersion);
        // Each received line has the form "#n code ...", so field 1 is the command code.
        List<String> codes = Arm.received().stream().map(line -> line.split(" ")[1]).collect(Collectors.toList());
        assertEquals(Arrays.asList("G0", "M2213"), codes.subList(0, 2)); // reset, report off, then the queries
        assertTrue(codes.containsAll(Arrays.asList("P2231", "P2232", "P2200", "P2204", "P2205")));
    }

    @Test
    public void onlyTheTappedArmsRowReadsConnecting() {
        LinkingActivity linking = openLinking();
        ListView list = find(linking, ListView.class, v -> true);
        // Connect is tapped on the only row, which belongs to the arm at ...01.
        find(list, TextView.class, v -> linking.getString(R.string.text_home_connect).equals(text(v))).performClick();
        // Arm 2 is listed first, so the row that showed the arm being linked now shows Arm 2.
        Arm.advertise(Arm.PRO, "Arm 2", "C0:FF:EE:00:00:02");
        // Both arms are listed before the labels are compared.
        waitFor(() -> row(list, "C0FFEE000002") != null && row(list, "C0FFEE000001") != null);
        // The connecting label must follow the arm that was tapped, not its old position in the
        // list.
        assertEquals(linking.getString(R.string.text_home_connect), label(row(list, "C0FFEE000002")));
        assertEquals(linking.getString(R.string.text_home_connecting), label(row(list, "C0FFEE000001")));
    }

    @Test
    public void anArmLinksThoughARescanNoLongerListsIt() {
        RemoteProcessor remote = RemoteProcessor.getInstance();
        // Takes the first arm heard and links it, then rescans; the rescan starts an empty list.
        remote.bleScanningOn();
        waitFor(() -> !remote.bleScanneds().isEmpty());
        remote.bleConnectToPeripheral(remote.bleScanneds().get(0));
        remote.bleScanningOn(); // a fresh scan, stopped before it hears the arm again
        remote.blePauseScan();
        waitFor(remote::bleConnected);
        // The list stays empty, so the link was made with the device taken before the rescan.
        assertTrue(remote.bleScanneds().isEmpty());
        // The default arm is identified as a Swift.
        assertEquals(RemoteProcessor.UarmType.UarmType_Swift, remote.curConnectedUarmType);
    }

    @Test
    @Config(qualifiers = "w667dp-h375dp-land")
    public void controlMovesTheArm() {
        link();
        MainActivity main = openMain();
        // The session token must never appear in the log.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("arm-session")));

        CustomSemicircleJoystickView pad = find(main, CustomSemicircleJoystickView.class, v -> true);
        float[] top = center(pad);
        top[1] -= pad.getHeight() / 2f + 5; // just above the rim, straight ahead
        // A drag to the rim, straight ahead, sends polar length 300, rotation 90 and height 150 at
        // speed 20.
        drag(main, top, 0, 0, () -> sent("G2201 S300 R90 H150 F20"));
        // Set from the arm's values, the pad keeps each side: xPercent 0 is right, as a drag gives.
        pad.setXPercent(0.25f);
        assertEquals(0.25f, pad.xPercent, 0.01f);
        pad.setYPercent(0.5f);
        // Setting y afterwards must leave x where it was set.
        assertEquals(0.25f, pad.xPercent, 0.01f);

        // The height slider is the shown one that is taller than wide; dragging down 40 px lowers
        // z below 140, and the line sent carries z rounded.
        CustomSlider height = find(main, CustomSlider.class, v -> v.isShown() && v.getHeight() > v.getWidth());
        drag(main, center(height.mBall), 0, 40, () -> LocalProcessor.getInstance().zAxisValue < 140
                && sent(" R90 H" + (int) Math.rint(LocalProcessor.getInstance().zAxisValue) + " F20"));

        // The rotate button swaps in the horizontal rotation slider.
        find(main, ImageView.class, v -> v.isShown() && res(v.getBackground()) == R.mipmap.main_btn_rotate).performClick();
        idle();
        CustomSlider rotation = find(main, CustomSlider.class, v -> v.isShown() && v.getWidth() > v.getHeight());
        // Dragging right raises the angle above 100, sent as G2202 N3 with the angle rounded, at
        // speed 12000.
        drag(main, center(rotation.mBall), 40, 0, () -> LocalProcessor.getInstance().rotateAngleValue > 100
                && sent("G2202 N3 V" + (int) Math.rint(LocalProcessor.getInstance().rotateAngleValue) + " F12000"));

        ImageView pump = find(main, ImageView.class, v -> res(v.getBackground()) == R.mipmap.main_v_switch_off);
        // Turning the pump on sends both M2231 V1 and M2232 V1, and the switch picture changes
        // once the state is set.
        pump.performClick();
        waitFor(() -> res(pump.getBackground()) == R.mipmap.main_v_switch_on);
        assertTrue(sent("M2231 V1") && sent("M2232 V1"));

        // The home move may already have been sent before this point, so the count is taken before
        // Reset is tapped.
        int homes = count("G0 X150 Y0 Z150 F20");
        find(main, ImageView.class, v -> res(v.getDrawable()) == R.mipmap.main_btn_reset).performClick();
        waitFor(() -> count("G0 X150 Y0 Z150 F20") == homes + 1);

        find(main, ImageView.class, v -> res(v.getDrawable()) == R.mipmap.main_v_back).performClick();
        assertTrue(main.isFinishing());
        // Leaving the control screen turns both outputs off and homes the arm once more.
        waitFor(() -> sent("M2231 V0") && sent("M2232 V0") && count("G0 X150 Y0 Z150 F20") == homes + 2);

        homeScreen.resume();
        MainActivity again = openMain();
        // Disconnect on a reopened control screen closes it, and Home then offers Connect again.
        find(again, TextView.class, v -> "Disconnect".equals(text(v))).performClick();
        idle();
        assertTrue(again.isFinishing());
        homeScreen.resume();
        assertTrue(texts(home).contains(home.getString(R.string.text_home_connect)));
        assertFalse(texts(home).contains(home.getString(R.string.text_home_connected)));
    }

    @Test
    public void deviceInfoShowsWhatTheArmReports() {
        link();
        SettingInfoActivity settings = settings(homeScreen).get();
        ListView rows = find(settings, ListView.class, v -> true);
        // Row 0 of the settings list is the user entry, so row 1 is the arm.
        rows.performItemClick(rows.getChildAt(1), 1, 1); // my arm
        SettingDeviceInfoActivity info = next(settings, SettingDeviceInfoActivity.class);
        String firmware = info.getString(R.string.text_user_firmware);
        String serial = info.getString(R.string.text_user_serialno);
        // The firmware text is "V" plus the API version, followed by a bracketed part.
        assertTrue(texts(info).stream().anyMatch(t -> t.startsWith(firmware + ": V" + Arm.API + " (")));
        assertTrue(texts(info).contains(serial + ": C0FFEE000001"));
        // The arm picture is the one image that has a background resource.
        ImageView picture = find(info, ImageView.class, v -> res(v.getBackground()) != 0);
        assertTrue(res(picture.getBackground()) != R.mipmap.user_product_line); // the arm's, not the outline
        TextView connect = find(info, TextView.class, v -> info.getString(R.string.text_home_connect).equals(text(v)));
        // Connect is hidden while an arm is linked.
        assertFalse(connect.isShown());

        // Dropping the link from the arm's side updates the open screen in place: both fields read
        // no device, the outline picture returns and Connect is shown.
        Arm.dropLink();
        idle();
        String none = info.getString(R.string.text_user_nodevice);
        assertTrue(texts(info).containsAll(Arrays.asList(firmware + ": " + none, serial + ": " + none)));
        assertTrue(connect.isShown() && res(picture.getBackground()) == R.mipmap.user_product_line);
        connect.performClick();
        // Connect on this screen leads to the linking screen.
        next(info, LinkingActivity.class);
    }

    // --- the rules they rest on ---

    @Test
    public void linkingNeedsBluetoothOnAndLocationGranted() {
        // With Bluetooth off, the connect tap shows the open-Bluetooth alert.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        tapConnect();
        assertEquals(home.getString(R.string.text_ble_open), dialog());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Reset first, so the alert checked next must be a new one.
        ShadowAlertDialog.reset();
        tapConnect();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(home.getString(R.string.text_ble_open), dialog());
        // With location denied, the same alert shows again and the linking screen is never
        // started.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void repliesAreParsedIntoKeysAndValues() {
        // "$" holds the sequence number and each letter key holds the rest of its token; OK is
        // true in either case, and runs of spaces are skipped.
        Map<String, Object> reply = Global.gCode2Dict("$12  OK V3.2.0");
        assertEquals("12", reply.get("$"));
        assertEquals("3.2.0", reply.get("V"));
        assertEquals(true, reply.get("OK"));
        assertFalse(reply.containsKey("E"));
        reply = Global.gCode2Dict("$3 ok B90.00 L45");
        assertEquals(Arrays.asList(true, "90.00", "45"), Arrays.asList(reply.get("OK"), reply.get("B"), reply.get("L")));
        // An E token is kept only as the flag true, without its number.
        assertEquals(true, Global.gCode2Dict("$4 E20").get("E"));
        // A null reply parses to an empty map.
        assertTrue(Global.gCode2Dict(null).isEmpty());
    }

    @Test
    public void repliesReachTheCommandThatAskedForThem() {
        List<String> sent = unlinkedService();
        RemoteProcessor remote = RemoteProcessor.getInstance();
        LocalProcessor local = LocalProcessor.getInstance();

        remote.bleCmdGetPumpe(null, null, null);
        // The pump query's answer V1 sets the local pump state.
        reply(sent, 1, "OK V1");
        assertTrue(local.isLocalPumpeOn);
        remote.bleCmdSetPumpe(false, null, null, null);
        reply(sent, 1, "OK V1"); // a set reports what was asked
        assertFalse(local.isLocalPumpeOn);

        remote.bleCmdGetAngle(null, null, null);
        reply(sent, 1, "B10 L20 R30 H40"); // no OK: not taken
        reply(sent, 1, "OK B10 L20 R30 H40"); // the command was answered and is gone
        // Still 0: the reply without OK was not applied, and the later OK reply found no command
        // left to answer.
        assertEquals(0, local.rotateAngleValue, 0);
        remote.bleCmdGetAngle(null, null, null);
        reply(sent, 1, "OK B10 L20 R30 H40");
        assertEquals(40, local.rotateAngleValue, 0);

        remote.bleCmdGetUniqueCode(null, null, null);
        remote.bleCmdGetApiVersion(null, null, null);
        // Answered in reverse order of sending, each reply still reaches its own command by
        // sequence number.
        reply(sent, 1, "OK V4.0.0");
        reply(sent, 2, "OK VAB12");
        assertEquals(Arrays.asList("4.0.0", "AB12"), Arrays.asList(local.localCtrlApiVersion, local.localCtrlUniqueCode));

        List<Map> answers = new ArrayList<>();
        remote.bleCmdGetGripper(null, answers::add, null);
        reply(sent, 1, "OK V1"); // a caller's own callback takes the answer
        assertEquals("1", answers.get(0).get("V"));
        // With a callback given, the local gripper state is left unchanged.
        assertFalse(local.isLocalGripperOn);

        remote.bleCmdGetSoftVersion(null, null, null);
        reply(sent, 1, "OK V" + Arm.SOFTWARE); // the soft version, not the hard one
        assertEquals(Arrays.asList(Arm.SOFTWARE, ""), Arrays.asList(local.localCtrlSoftVersion, local.localCtrlHardVersion));
        remote.bleCmdGetPolarCoordinate(null, answers::add, null);
        reply(sent, 1, "OK S150.00 R90.00 H120.00");
        assertEquals("120.00", answers.get(1).get("H"));
    }

    @Test
    public void reportsFromTheArmReachTheirListeners() {
        // scanAndLink links the first arm found without going through the screens.
        scanAndLink();
        List<String> heard = new ArrayList<>();
        RemoteProcessor.getInstance().addObserver(new AbstractRemoteMessengerProtocol() {
            @Override
            public void didBleReportMenu(BluetoothLeDevice device, Integer v) {
                heard.add("menu " + v);
            }

            @Override
            public void didBleReportPlay(BluetoothLeDevice device, Integer v) {
                heard.add("play " + v);
            }
        });
        // Reports start with @4; button B0 is menu and B1 is play.
        Arm.report("@4 B0 V1");
        Arm.report("@4 B1 V0"); // each button's value is passed on as reported
        Arm.report("@4 B7 V1"); // no such button: ignored
        idle();
        // Only the two known buttons reach the listener, in the order reported.
        assertEquals(Arrays.asList("menu 1", "play 0"), heard);
    }

    @Test
    public void commandsAreEncodedAsLines() {
        List<String> sent = unlinkedService();
        RemoteProcessor remote = RemoteProcessor.getInstance();
        // For example, 150.5 becomes 150 and 151.5 becomes 152, while 20.4 becomes 20.
        remote.bleCmdSetPolarCoordinateS(150.5f, 151.5f, 20.4f, 20, null, null, null);
        // Zero is written -0, positive values get +, -2.6 becomes -3, and the speed keeps two
        // decimals: 1.5 gives F1.50.
        remote.bleCmdSetRelativeMoveX(10.4f, 0, -2.6f, 1.5f, null, null, null);
        Locale language = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // writes 1,50
        try {
            remote.bleCmdSetRelativeMoveX(0, 10, 0, 1.5f, null, null, null);
        } finally {
            // Restored in finally, so a failure here cannot change the language for later tests.
            Locale.setDefault(language);
        }
        // Report on and off are M2213 V1 and M2213 V0.
        remote.bleCmdSetReport(true, null, null, null);
        remote.bleCmdSetReport(false, null, null, null);
        // values round half to even; a relative move signs each value and writes a point in any language
        assertEquals(Arrays.asList("G2201 S150 R152 H20 F20\n", "G2204 X+10 Y-0 Z-3 F1.50\n",
                        "G2204 X-0 Y+10 Z-0 F1.50\n", "M2213 V1\n", "M2213 V0\n"),
                sent.stream().map(line -> line.substring(line.indexOf(' ') + 1)).collect(Collectors.toList()));
    }

    @Test
    public void aFailedAvatarUploadTellsTheCaller() throws Exception {
        server.sessions.put("gone-session", "gone@example.com"); // its account is gone, so the server fails
        LocalProcessor.getInstance().entityKeyValueAccessor.put("login_session_token", "gone-session");
        File avatar = File.createTempFile("avatar", ".png");
        avatar.deleteOnExit();
        // Three bytes are enough, because the failure comes from the session, not the file.
        Files.write(avatar.toPath(), new byte[] {1, 2, 3});
        List<Error> errors = new ArrayList<>();
        // The callback gets a non-null error when the server fails.
        RemoteProcessor.getInstance().httpCmdUploadAvatar(avatar, (json, error) -> errors.add(error));
        waitFor(() -> errors.size() == 1);
        assertTrue(errors.get(0) != null);
    }

    // --- helpers ---

    private LinkingActivity openLinking() {
        tapConnect();
        // Pausing Home lets next() start the screen that the tap asked for.
        homeScreen.pause();
        return next(home, LinkingActivity.class);
    }

    /** Home's connect button, which reads "Connected" while linked. */
    private void tapConnect() {
        // Matched by prefix, so the same lookup finds the button in either state.
        find(home, Button.class, v -> v.getText().toString().startsWith(home.getString(R.string.text_home_connect))).performClick();
        idle();
    }

    /** The list's row that shows the address, or null. */
    private static View row(ListView list, String address) {
        // A row is a direct child of the list that holds a TextView whose text is exactly the
        // address.
        return find(list, View.class, v -> v.getParent() == list && find(v, TextView.class, t -> address.equals(text(t))) != null);
    }

    /** The row's connect button's label. */
    private static String label(View row) {
        // The first clickable TextView in a row is its connect button.
        return text(views(row, TextView.class, v -> v.hasOnClickListeners()).get(0));
    }

    private void connectRow(LinkingActivity linking, String address) {
        ListView list = find(linking, ListView.class, v -> true);
        View row = row(list, address);
        find(row, TextView.class, v -> linking.getString(R.string.text_home_connect).equals(text(v))).performClick();
        // The linking screen finishes once the link is made; Home is then resumed to show it.
        waitFor(linking::isFinishing);
        homeScreen.resume();
        idle();
    }

    /** Links the installed arm through Home and the linking screen, and waits for the sync that follows. */
    private void link() {
        connectRow(openLinking(), "C0FFEE000001");
        // A non-null unique code marks the sync as done.
        waitFor(() -> LocalProcessor.getInstance().localCtrlUniqueCode != null);
    }

    private MainActivity openMain() {
        tapConnect();
        homeScreen.pause();
        return next(home, MainActivity.class);
    }

    /** A service that queues commands without a link; returns the lines the app sends. */
    private static List<String> unlinkedService() {
        RemoteProcessor.getInstance().bleWraper.connectedService = new RemoteMainCtrlService(null);
        List<String> sent = new ArrayList<>();
        // Each sent line reaches observers through didBleSendString, which is how the lines are
        // captured.
        RemoteProcessor.getInstance().addObserver(new AbstractRemoteMessengerProtocol() {
            @Override
            public void didBleSendString(BluetoothLeDevice device, String line) {
                sent.add(line);
            }
        });
        return sent;
    }

    /** The app hears the answer to the command it sent back (1 = last). */
    private static void reply(List<String> sent, int back, String answer) {
        String line = sent.get(sent.size() - back);
        // A sent "#7 P2231" with answer "OK V1" becomes "$7 OK V1", the reply form that carries
        // the same sequence number.
        RemoteProcessor.getInstance().messenger.didBleResponse(null, "$" + line.substring(1, line.indexOf(' ')) + " " + answer);
    }

    private static boolean sent(String part) {
        return count(part) > 0;
    }

    private static int count(String part) {
        // Counts the received lines that contain the part anywhere, so a part may be any substring
        // of a command.
        return (int) Arm.received().stream().filter(line -> line.contains(part)).count();
    }

    private static float[] center(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // a frame lays the screen out
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre, in window coordinates, where touches are dispatched.
        return new float[] {at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    /**
     * Puts a finger down at the point, moves it by (dx, dy) and holds it there, still reporting moves
     * (so a value the app's 3 s resync puts back is moved again), until done; then lifts it.
     */
    private static void drag(Activity screen, float[] at, float dx, float dy, BooleanSupplier done) {
        touch(screen, MotionEvent.ACTION_DOWN, at[0], at[1]);
        waitFor(() -> {
            touch(screen, MotionEvent.ACTION_MOVE, at[0] + dx, at[1] + dy);
            return done.getAsBoolean();
        });
        touch(screen, MotionEvent.ACTION_UP, at[0] + dx, at[1] + dy);
    }

    private static void touch(Activity screen, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        screen.dispatchTouchEvent(event);
        // Each event is recycled after dispatch, and the looper is idled so the app's posted
        // handlers run before the next event.
        event.recycle();
        idle();
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }
}
