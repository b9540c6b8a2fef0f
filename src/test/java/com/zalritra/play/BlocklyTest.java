/*
 * Runs the Blockly project screen against a simulated host and arm under Robolectric. The tests
 * cover syncing projects, playing a project's blocks, event blocks fired by arm reports, deleting,
 * the read-only workspace view and the help overlay. Each test starts signed in, with a fresh user
 * whose session token is known both to the server and to local storage, and any run is stopped
 * afterwards. Helpers read the screen's private fields by reflection, find list rows by title, and
 * filter the arm's received lines down to bare commands. Timing relies on waitFor polling and on
 * holds, which asserts that a condition stays true over a span of idling.
 */
package com.zalritra.play;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalritra.play.activity.BlocklyActivity;
import com.zalritra.play.activity.BlocklyAskActivity;
import com.zalritra.play.activity.BlocklyShowActivity;
import com.zalritra.play.core.blockly.BlocklyProcessor;
import com.zalritra.play.core.local.LocalProcessor;
import com.zalritra.play.core.local.db.DatabaseConstants;
import com.zalritra.play.core.local.db.DatabaseHelper;
import com.zalritra.play.core.local.db.EntityProjectAccessor;
import com.zalritra.play.core.model.ModelProject;
import com.zalritra.play.global.Global;
import com.zalritra.play.host.Accounts;
import com.zalritra.play.host.Arm;
import com.zalritra.play.host.Projects;
import com.zalritra.play.view.BlocklyProAdaper;
import com.zalritra.play.view.PlayBomView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BlocklyTest extends AppTestCase {

    private static final String EMAIL = "bo@example.com";
    private Accounts.User user;
    /**
     * Set by each test that opens the screen; bar is the player bar taken from the screen's
     * private playBomView field.
     */
    private BlocklyActivity screen;
    private PlayBomView bar;

    @Before
    public void signedIn() {
        Projects.reset();
        user = Accounts.add(EMAIL, "secret1", "Bo");
        server.sessions.put("blockly-session", EMAIL);
        LocalProcessor.getInstance().entityKeyValueAccessor.put(Global.login_session_token, "blockly-session");
        LocalProcessor.getInstance().entityKeyValueAccessor.put(Global.login_object_id, user.objectId);
    }

    @After
    public void stopped() {
        BlocklyProcessor.getInstance().stopRun();
    }

    /** The user's projects as already synced. */
    private void stored(String... names) {
        // Uses the host's XML and id for each name, so local rows match the host copies and a
        // later sync sees them as unchanged.
        for (String name : names) {
            LocalProcessor.getInstance().entityProjectAccessor.createEntityProjectWithName(name, Projects.xml.get(name),
                    user.objectId, "", "", Projects.id(name));
        }
    }

    private List<ModelProject> saved() {
        return LocalProcessor.getInstance().entityProjectAccessor.listModelProjectsWithUserID(user.objectId);
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static ListView list(BlocklyActivity screen) {
        return field(screen, "tableView");
    }

    /** The shown rows' titles, e.g. "1 Square". */
    private static List<String> rows(BlocklyActivity screen) {
        List<String> titles = new ArrayList<>();
        // Only laid-out child views are read, each through the ViewHolder in its tag, so a row
        // scrolled out of view would be missing.
        for (int i = 0; i < list(screen).getChildCount(); i++) {
            titles.add(((BlocklyProAdaper.ViewHolder) list(screen).getChildAt(i).getTag()).titleLabel.getText().toString());
        }
        return titles;
    }

    private static int row(BlocklyActivity screen, String name) {
        List<String> titles = rows(screen);
        for (int i = 0; i < titles.size(); i++) {
            // Titles carry a leading number, so the match is on a space plus the name: "1 Square"
            // matches Square, but "1 BigSquare" does not.
            if (titles.get(i).endsWith(" " + name)) {
                return i;
            }
        }
        throw new AssertionError(name + " not in " + titles);
    }

    /** Stores the projects, links the arm and picks the first of them on the screen, until the bar shows its blocks. */
    private void picked(String blocks, String... projects) {
        // Order matters: projects must be stored and the arm linked before the screen starts, so
        // the list and the run can see both.
        stored(projects);
        scanAndLink();
        screen = start(BlocklyActivity.class);
        bar = field(screen, "playBomView");
        shadowOf(list(screen)).performItemClick(row(screen, projects[0]));
        // Tapping a row loads that project; the wait ends once the bar's label reads the expected
        // count, e.g. "0 / 2".
        waitFor(() -> progress(bar).equals(blocks));
    }

    /** Plays Buttons until its main blocks have beeped, leaving its event blocks; returns where its lines start. */
    private int buttonsPlaying() {
        picked("0 / 2", "Buttons");
        // Counting received lines first lets lines(from) see only this run's commands.
        int from = Arm.received().size();
        tap(bar.startBtn);
        waitFor(() -> lines(from).contains("M2210 F440 T100"));
        return from;
    }

    /** The commands the arm took from the given line on, without their numbers and without the app's queries. */
    private static List<String> lines(int from) {
        List<String> lines = new ArrayList<>();
        // Whole lines of the form "#n Pn" are dropped, and any other line loses its "#n " prefix,
        // e.g. "#12 G0 X150 Y0 Z150 F20" becomes "G0 X150 Y0 Z150 F20".
        Arm.received().subList(from, Arm.received().size()).stream().filter(l -> !l.matches("#\\d+ P\\d+"))
                .forEach(l -> lines.add(l.replaceFirst("^#\\d+ ", "")));
        return lines;
    }

    private static void tap(View view) {
        // Fails the test if the view is hidden or disabled, instead of clicking something a user
        // could not reach.
        assertTrue(view.isShown() && view.isEnabled());
        view.performClick();
    }

    /** Idles a while, the condition holding throughout. */
    private static void holds(BooleanSupplier condition) throws InterruptedException {
        // Forty rounds of idle plus a 20 ms sleep span roughly 0.8 s, with the condition checked
        // on every round.
        for (int i = 0; i < 40; i++) {
            idle();
            assertTrue(condition.getAsBoolean());
            Thread.sleep(20);
        }
    }

    private static String progress(PlayBomView bar) {
        // The label reads "done / total", e.g. "4 / 10".
        return bar.progressLabel.getText().toString();
    }

    @Test
    public void syncDownloadsTheUsersProjectsThenOnlyChangedOnesAndNamesFailures() {
        // The local store starts empty, so the first sync fetches all three host projects.
        screen = start(BlocklyActivity.class);
        ImageView download = field(screen, "downloadBtn");
        tap(download);
        waitFor(() -> dialog().equals("3 projects are downloaded."));
        waitFor(() -> list(screen).getChildCount() == 3);
        assertEquals(Arrays.asList("Buttons", "Sensors", "Square"), names(saved()));

        // Only Square's content now differs from its stored copy, so the second sync counts just
        // one download.
        Projects.xml.put("Square", Projects.xml.get("Square").replace(">150<", ">160<"));
        // Wave reuses the Sensors XML but is marked failing, so it is named in the failure message
        // and never saved.
        Projects.xml.put("Wave", Projects.xml.get("Sensors"));
        Projects.failing.add("Wave");
        tap(download);
        waitFor(() -> dialog().startsWith("1 projects are downloaded. Failed to download 1 projects"));
        assertTrue(dialog().endsWith(": Wave"));
        assertEquals(Arrays.asList("Buttons", "Sensors", "Square"), names(saved()));
        assertTrue(ModelProject.filter(saved(), Projects.id("Square")).content.contains(">160<"));
    }

    @Test
    public void syncLeftBeforeItEndsSavesTheProjectsWithoutASummary() {
        // Built through a controller so the screen can be destroyed while the sync is still
        // running.
        ActivityController<BlocklyActivity> controller = Robolectric.buildActivity(BlocklyActivity.class).setup();
        screen = controller.get();
        tap(field(screen, "downloadBtn"));
        // Captures the dialog the sync showed on starting; after leaving, no summary may replace
        // it.
        String syncing = dialog();
        tap(find(screen, ImageView.class, v -> res(v.getDrawable()) == R.mipmap.login_arrow_back_top_left));
        controller.pause().stop().destroy();
        // The sync still completes and saves all three projects after the screen is gone.
        waitFor(() -> saved().size() == 3);
        assertEquals(syncing, dialog());
    }

    private static List<String> names(List<ModelProject> projects) {
        List<String> names = new ArrayList<>();
        projects.forEach(p -> names.add(p.name));
        // Sorted in natural order so comparisons do not depend on storage order.
        names.sort(null);
        return names;
    }

    @Test
    public void playRunsEachBlockOnTheArmInOrderAndPausesResumesAndStops() throws Exception {
        picked("0 / 10", "Square");
        int from = Arm.received().size();
        tap(bar.startBtn);
        // Pausing after the fourth block leaves a known point to resume from.
        waitFor(() -> progress(bar).equals("4 / 10"));
        tap(bar.pauseBtn);
        // The snapshot below is taken only after any move in progress has ended, so commands sent
        // before the pause are not counted.
        waitFor(() -> !BlocklyProcessor.getInstance().isCurrentBlocklyMoving);
        int held = Arm.received().size();
        holds(() -> lines(held).isEmpty() && progress(bar).equals("4 / 10"));
        tap(bar.startBtn);
        // On finishing, the bar resets to "0 / 10" and shows Start again.
        waitFor(() -> lines(from).size() == 13 && progress(bar).equals("0 / 10") && bar.startBtn.isShown());
        assertEquals(Arrays.asList("M2213 V0", "M2213 V0", "M2231 V1", "G0 X150 Y0 Z100 F6000",
                "G2204 X+20 Y-0 Z-0 F6000.00", "G2204 X-0 Y+20 Z-0 F6000.00", "M2213 V0",
                "G2204 X+20 Y-0 Z-0 F6000.00", "G2204 X-0 Y+20 Z-0 F6000.00", "G2202 N0 V90 F6000",
                "G2202 N3 V135 F6000", "G0 X150 Y0 Z150 F20", "G0 X150 Y0 Z150 F20"), lines(from));
        // The run ends once: the finish checks still pending send nothing more.
        holds(() -> lines(from).size() == 13);

        tap(bar.startBtn);
        waitFor(() -> progress(bar).equals("2 / 10"));
        int before = Arm.received().size();
        tap(bar.stopBtn);
        // The run is over once the last received line is the reset move.
        waitFor(() -> Arm.received().get(Arm.received().size() - 1).endsWith(" G0 X150 Y0 Z150 F20"));
        assertTrue(BlocklyProcessor.getInstance().runningBlocklyInfos.isEmpty() && bar.startBtn.isShown());
        // The project switched the pump on, so Stop switches it off.
        assertTrue(lines(before).contains("M2231 V0"));
        int stopped = Arm.received().size();
        // Nothing follows Stop's own reset, though a finish check was pending for up to a second.
        holds(() -> lines(stopped).isEmpty());
        holds(() -> lines(stopped).isEmpty());
    }

    @Test
    public void theRunEndsOnlyAfterItsLastBlocksWait() throws Exception {
        // A single wait block of three seconds, so the run has one block that takes time without
        // sending any arm command.
        Projects.xml.put("Wait", "<xml xmlns=\"https://developers.google.com/blockly/xml\"><block type=\"wait\" id=\"wt1\" x=\"20\" y=\"20\">"
                + "<value name=\"SECONDS\"><shadow type=\"math_number\" id=\"wt1v\"><field name=\"NUM\">3</field></shadow></value></block></xml>");
        picked("0 / 1", "Wait");
        int from = Arm.received().size();
        tap(bar.startBtn);
        waitFor(() -> progress(bar).equals("1 / 1"));
        // 3 s: the arm is not reset, and the run goes on, while the wait lasts
        holds(() -> BlocklyProcessor.getInstance().runState == 1);
        // Only the two commands sent at start have gone out; the reset waits for the block to end.
        holds(() -> BlocklyProcessor.getInstance().runState == 1 && lines(from).size() == 2);
        // After the wait, runState falls to 0 and exactly one more line, the reset, is sent.
        waitFor(() -> BlocklyProcessor.getInstance().runState == 0 && lines(from).size() == 3);
        assertEquals(Arrays.asList("M2213 V0", "M2213 V0", "G0 X150 Y0 Z150 F20"), lines(from));
    }

    @Test
    public void theArmsButtonsAndTipSensorRunTheirEventBlocks() {
        int from = buttonsPlaying();
        // The first button is reported twice; the expected list fixes what both reports and the
        // later ones send, in order.
        Arm.report("@4 B0 V1");
        Arm.report("@4 B0 V1");
        waitFor(() -> lines(from).contains("M2231 V1"));
        Arm.report("@4 B1 V1");
        waitFor(() -> lines(from).contains("M2232 V1"));
        // Event blocks keep the run going until their stop blocks end it.
        assertEquals(1, BlocklyProcessor.getInstance().runState);
        // This tip sensor report runs the event block holding the stop, which ends the run and
        // sends the reset.
        Arm.report("@6 N0 V1");
        waitFor(() -> lines(from).contains("G0 X150 Y0 Z150 F20"));
        assertEquals(0, BlocklyProcessor.getInstance().runState);
        assertEquals(Arrays.asList("M2213 V0", "M2213 V0", "M2210 F440 T100", "G2204 X-0 Y-0 Z+10 F3000.00", "M2231 V1",
                "G2204 X-0 Y-0 Z-10 F3000.00", "M2232 V1", "M2231 V0", "G0 X150 Y0 Z150 F20"), lines(from));
    }

    @Test
    public void theEyeShowsTheProjectsWorkspaceUntilBack() {
        stored("Square", "Buttons");
        screen = start(BlocklyActivity.class);
        // Square's row index is reused below to reach the same cell's ViewHolder.
        int square = row(screen, "Square");
        shadowOf(list(screen)).performItemClick(square);
        BlocklyProAdaper.ViewHolder cell = (BlocklyProAdaper.ViewHolder) list(screen).getChildAt(square).getTag();
        assertEquals(View.VISIBLE, cell.showV.getVisibility());
        tap(cell.showV);
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        // The started activity shows only the picked project: Square's block id is present and
        // Buttons' is absent.
        BlocklyShowActivity show = next(screen, BlocklyShowActivity.class);
        String shown = field(BlocklyShowActivity.blocklyProcessor, "projectXMLString");
        assertTrue(shown.contains("id=\"sq8\"") && !shown.contains("id=\"bt1\""));
        ViewGroup root = show.findViewById(R.id.activity_blockly_show);
        // The shared webView is attached to the show screen's root while it is open.
        assertEquals(root, BlocklyShowActivity.blocklyProcessor.webView.getParent());

        // The back label is expected as the root's second child.
        TextView back = (TextView) root.getChildAt(1);
        assertEquals("BACK", back.getText().toString());
        tap(back);
        assertTrue(show.isFinishing());
        // BACK finishes the screen and detaches the webView, so the next screen can attach it
        // again.
        assertNull(BlocklyShowActivity.blocklyProcessor.webView.getParent());
    }

    @Test
    public void checkedProjectsAreDeletedInEditMode() {
        stored("Square", "Buttons", "Sensors");
        screen = start(BlocklyActivity.class);
        bar = field(screen, "playBomView");
        // In edit mode, item clicks check rows instead of loading a project, and Delete becomes
        // visible.
        tap(field(screen, "editBtn"));
        assertEquals(View.VISIBLE, bar.delBtn.getVisibility());
        shadowOf(list(screen)).performItemClick(row(screen, "Square"));
        shadowOf(list(screen)).performItemClick(row(screen, "Sensors"));
        assertTrue(bar.delBtn.isEnabled());
        tap(bar.delBtn);
        idle();
        // Deletion reaches both the database and the shown list.
        assertEquals(Arrays.asList("Buttons"), names(saved()));
        assertEquals(1, list(screen).getChildCount());
        assertTrue(rows(screen).get(0).endsWith(" Buttons"));
    }

    @Test
    public void removedProjectsStayGoneWhenTheListIsReSortedOrAProjectCreated() {
        EntityProjectAccessor projects = LocalProcessor.getInstance().entityProjectAccessor;
        stored("Square", "Buttons", "Sensors");
        // Local uuids are found in modelPool by host id, since removal works by uuid.
        projects.removeProjectsWithUUIDs(Arrays.asList(ModelProject.filter(projects.modelPool, Projects.id("Square")).uuid,
                ModelProject.filter(projects.modelPool, Projects.id("Sensors")).uuid));
        projects.sortAndSaveModelSeqs();
        // Storing Square again after re-sorting must not bring Sensors back.
        stored("Square");
        assertEquals(Arrays.asList("Buttons", "Square"), names(saved()));
        // After removeAll, only newly stored projects remain.
        projects.removeAll();
        stored("Sensors");
        assertEquals(Arrays.asList("Sensors"), names(saved()));
    }

    @Test
    public void theDatabaseOpensAgainAfterItIsClosed() {
        stored("Square");
        DatabaseHelper db = DatabaseHelper.getInstance();
        db.closeDB();
        db.openDB();
        // Only Square is stored, so the first row is its name, which shows the reopened database
        // still holds the data written before closing.
        Cursor cursor = db.rawQuery("select name from " + DatabaseConstants.ProjectTableName, null);
        assertTrue(cursor.moveToNext());
        assertEquals("Square", cursor.getString(0));
        cursor.close();
    }

    @Test
    public void theAskButtonOpensTheHelpOverlayThatATapCloses() {
        screen = start(BlocklyActivity.class);
        // The ask button has no field of its own, so it is found by its drawable.
        tap(find(screen, ImageView.class, v -> res(v.getDrawable()) == R.mipmap.play_nav_ask));
        BlocklyAskActivity ask = next(screen, BlocklyAskActivity.class);
        assertFalse(ask.isFinishing());
        // A tap anywhere on the overlay's root closes it.
        tap(ask.findViewById(R.id.activity_blockly_ask));
        assertTrue(ask.isFinishing());
    }

    @Test
    public void blocksAreSeparatedByEventAndUnknownOnesAreNamedAndSkipped() {
        // Picking Buttons splits its blocks into the main list and the three event lists; the
        // counts 2, 2, 2 and 3 are fixed by its XML.
        picked("0 / 2", "Buttons", "Sensors");
        BlocklyProcessor blockly = BlocklyProcessor.getInstance();
        assertEquals(Arrays.asList(2, 2, 2, 3), Arrays.asList(blockly.runningBlocklyInfos.size(),
                blockly.menuEventBlocklyInfos.size(), blockly.playEventBlocklyInfos.size(), blockly.tipSensorEventBlocklyInfos.size()));
        Map move = (Map) blockly.menuEventBlocklyInfos.get(0);
        assertEquals(Arrays.asList("move", "bt4", "up", "10"), Arrays.asList(move.get("type"), move.get("block_id"),
                ((Map) move.get("params")).get("orientation"), ((Map) move.get("params")).get("value")));
        // Buttons has only known blocks, so no dialog is shown.
        assertEquals("", dialog());

        shadowOf(list(screen)).performItemClick(row(screen, "Sensors"));
        waitFor(() -> progress(bar).equals("0 / 1"));
        // The dialog names each unknown block, joined by ", ", after the filter text.
        waitFor(() -> dialog().equals(screen.getString(R.string.text_blockly_filteraller) + " "
                + screen.getString(R.string.init_grove_ultrasonic) + ", " + screen.getString(R.string.event_grove_gesture)));
        // Clearing dialogs lets the final check prove the run itself showed none.
        ShadowAlertDialog.reset();
        int from = Arm.received().size();
        tap(bar.startBtn);
        waitFor(() -> lines(from).size() == 4);
        // The unknown blocks are skipped, so only the one move runs between the start commands and
        // the reset.
        assertEquals(Arrays.asList("M2213 V0", "M2213 V0", "G0 X200 Y50 Z80 F6000", "G0 X150 Y0 Z150 F20"), lines(from));
        assertEquals("", dialog());
    }

    @Test
    public void eventsAreIgnoredWhilePausedAndStartFromStopped() {
        int from = buttonsPlaying();
        tap(bar.pauseBtn);
        Arm.report("@4 B0 V1");
        // While paused, a button report runs nothing and runState stays 2.
        idle();
        assertTrue(BlocklyProcessor.getInstance().runningBlocklyInfos.isEmpty());
        assertEquals(2, BlocklyProcessor.getInstance().runState);
        tap(bar.stopBtn);
        Arm.report("@4 B1 V1");
        idle();
        // After Stop, a button report starts a new run at once, with runState 1.
        assertEquals(1, BlocklyProcessor.getInstance().runState);
        waitFor(() -> lines(from).contains("M2232 V1"));
        // The reset that Stop sends comes before the second button's event commands.
        assertEquals(Arrays.asList("M2213 V0", "M2213 V0", "M2210 F440 T100", "G0 X150 Y0 Z150 F20",
                "G2204 X-0 Y-0 Z-10 F3000.00", "M2232 V1"), lines(from));
    }
}
