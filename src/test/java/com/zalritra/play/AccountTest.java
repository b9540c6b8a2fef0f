/*
 * Robolectric tests of the account screens: sign in, register, password reset, the user-info
 * screen with its avatar, and sign out. Each is driven by taps and typed text against the studio
 * server and account store that the base class resets before each test. Results are checked in
 * three places: the screen's texts and latest dialog, the key-value table read through kv, and the
 * server's session map. Server replies arrive from other threads, so checks on them use waitFor,
 * while purely local steps only need idle.
 */
package com.zalritra.play;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jph.simple.SimpleActivity;
import com.zalritra.play.activity.HomeActivity;
import com.zalritra.play.activity.LoginActivity;
import com.zalritra.play.activity.RegisterActivity;
import com.zalritra.play.activity.ResetPasswordActivity;
import com.zalritra.play.activity.SettingInfoActivity;
import com.zalritra.play.activity.SettingUserinfoActivity;
import com.zalritra.play.core.local.LocalProcessor;
import com.zalritra.play.global.Global;
import com.zalritra.play.host.Accounts;
import com.zalritra.play.host.StudioServer;
import com.zalritra.play.widget.XCRoundRectImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestCase {

    /**
     * The account most tests create, with password secret1 and nickname ann; signedInHome signs in
     * with it.
     */
    private static final String ANN = "ann@example.com";

    @Test
    public void signInStoresTheSessionAndReturnsHome() {
        Accounts.add(ANN, "secret1", "ann");
        ActivityController<HomeActivity> home = signedInHome();
        // No further screen is started, because Home stays open once a session exists.
        assertNull(shadowOf(home.get()).getNextStartedActivity());
        // The server maps tokens to emails, so the stored token must lead back to ann's address.
        assertEquals(ANN, server.sessions.get(kv("login_session_token")));
        assertEquals("ann", kv("login_nickname"));
        assertEquals(ANN, kv("login_email"));
    }

    @Test
    public void signInAnswersEachWrongInput() {
        Accounts.add(ANN, "secret1", "ann");
        LoginActivity login = start(LoginActivity.class);
        // An address without a dot in its domain fails the email rule, so the inline error and the
        // dialog both appear without waiting for the server.
        signIn(login, "ann@example", "secret1");
        assertTrue(texts(login).contains(login.getString(R.string.text_login_invalidemailaddress)));
        assertEquals(login.getString(R.string.text_login_emailorpasswordwrong), dialog());
        // An unknown email and then a wrong password each go to the server, so their dialogs are
        // awaited and told apart by message.
        signIn(login, "bob@example.com", "secret1");
        waitFor(() -> login.getString(R.string.text_login_thisemailnotregistered).equals(dialog()));
        signIn(login, ANN, "secret2");
        waitFor(() -> login.getString(R.string.text_login_loginfail).equals(dialog()));
        assertFalse(login.isFinishing());
        // No failed attempt may leave a token stored.
        assertNull(kv("login_session_token"));
    }

    @Test
    public void signInTakesAReplyWithoutCodeAsAFailure() {
        Accounts.add(ANN, "secret1", "ann");
        LoginActivity login = start(LoginActivity.class);
        // The flag is static, so finally resets it even when the wait fails, keeping later tests
        // unaffected.
        StudioServer.withoutCode = true;
        try {
            signIn(login, ANN, "secret1");
            waitFor(() -> login.getString(R.string.text_login_loginfail).equals(dialog()));
        } finally {
            StudioServer.withoutCode = false;
        }
        assertNull(kv("login_session_token"));
    }

    @Test
    public void registerSignsUpAndFillsInSignIn() {
        // Built with a controller rather than start, so it can be resumed later to read what
        // registration filled in.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        text(login.get(), R.string.text_login_register).performClick();
        // Pausing sign-in lets next() start the screen that the Register tap asked for.
        RegisterActivity register = next(login.pause().get(), RegisterActivity.class);
        // The three pickers are found by their placeholder hint, in tree order: gender, birth
        // date, country.
        List<TextView> pickers = views(register.getWindow().getDecorView(), TextView.class,
                v -> register.getString(R.string.text_login_select).equals(String.valueOf(v.getHint())));
        pickers.get(0).performClick();
        // Gender item 1 is shown as Female and stored as "2" (checked below).
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        pickers.get(1).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, so 2 is March; the field writes the day unpadded,
        // which gives 1990-03-5.
        date.updateDate(1990, 2, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's work is posted, so the looper is idled before the next picker is
        // tapped.
        idle();
        pickers.get(2).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("Female", pickers.get(0).getText().toString());
        assertEquals("1990-03-5", pickers.get(1).getText().toString());
        assertEquals("Albania", pickers.get(2).getText().toString());

        fill(register, "new.user@example.com", "pass1234");
        // Tapping the layout root moves focus off the password field first; the next test covers
        // registering without this step.
        register.findViewById(R.id.activity_register).performClick();
        text(register, R.string.text_login_register).performClick();
        waitFor(() -> register.getString(R.string.text_login_youresuccessfullyregistered).equals(dialog()));
        // Confirming the success dialog is what finishes the register screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(register.isFinishing());
        Accounts.User user = Accounts.user("new.user@example.com");
        // The nickname is the part of the email before the @.
        assertEquals("new.user", user.nickname);
        assertEquals("2", user.gender);
        // Country item 2 is Albania, stored as its code AL.
        assertEquals("AL", user.country);

        // On resume, sign-in shows the email and password that were just registered in its two
        // fields.
        login.resume();
        List<EditText> fields = views(login.get(), EditText.class);
        assertEquals("new.user@example.com", fields.get(0).getText().toString());
        assertEquals("pass1234", fields.get(1).getText().toString());
    }

    @Test
    public void registerChecksTheFieldThatStillHasFocus() {
        // Register is tapped while the password field has focus.
        RegisterActivity register = start(RegisterActivity.class);
        fill(register, "new.user@example.com", "pass1234");
        text(register, R.string.text_login_register).performClick();
        waitFor(() -> register.getString(R.string.text_login_youresuccessfullyregistered).equals(dialog()));

        // And while the email field has focus.
        RegisterActivity again = start(RegisterActivity.class);
        List<EditText> fields = views(again, EditText.class);
        // Password first, then email, so focus rests on the email field when Register is tapped.
        fields.get(1).requestFocus();
        fields.get(1).setText("pass1234");
        fields.get(0).requestFocus();
        fields.get(0).setText("other.user@example.com");
        text(again, R.string.text_login_register).performClick();
        // The new account itself is the proof here, because the first screen's success dialog may
        // still be the latest alert.
        waitFor(() -> Accounts.user("other.user@example.com") != null);
    }

    @Test
    public void registerLeftBeforeTheReplyShowsNoDialog() {
        RegisterActivity register = start(RegisterActivity.class);
        fill(register, "new.user@example.com", "pass1234");
        // Moving focus off the fields starts the email check before Register is tapped.
        register.findViewById(R.id.activity_register).performClick();
        text(register, R.string.text_login_register).performClick();
        // The screen is left through its login link before the server answers.
        text(register, R.string.text_login_login).performClick();
        assertTrue(register.isFinishing());
        // The reply still arrives and sets g_email, after the screen has finished.
        waitFor(() -> "new.user@example.com".equals(RegisterActivity.g_email));
        // dialog() returns "" only when no alert has been shown.
        assertEquals("", dialog());
    }

    @Test
    public void registerRefusesATakenEmail() {
        Accounts.add(ANN, "secret1", "ann");
        RegisterActivity register = start(RegisterActivity.class);
        fill(register, ANN, "pass1234");
        // Register is tapped before the email check answers, so the sign-up itself is refused.
        register.findViewById(R.id.activity_register).performClick();
        text(register, R.string.text_login_register).performClick();
        waitFor(() -> register.getString(R.string.text_login_registerfails).equals(dialog()));
        // Both answers arrive: the refused sign-up as a dialog and the email check as an inline
        // message.
        waitFor(() -> texts(register).contains(register.getString(R.string.text_login_thisemailisalreadyregistered)));
        assertFalse(register.isFinishing());
    }

    @Test
    public void resetPasswordAnswersKnownAndUnknownEmails() {
        Accounts.add(ANN, "secret1", "ann");
        ResetPasswordActivity reset = start(ResetPasswordActivity.class);
        // Found by its literal label; the messages awaited below are likewise literal server
        // texts, not string resources.
        TextView resetButton = text(reset, "Reset");
        EditText email = views(reset, EditText.class).get(0);
        email.setText("ann@example");
        // Tapping the root takes focus off the email field, which validates it; an address without
        // a dotted domain keeps Reset disabled.
        reset.findViewById(R.id.activity_reset_pw).performClick();
        assertFalse(resetButton.isEnabled());
        email.setText(ANN);
        reset.findViewById(R.id.activity_reset_pw).performClick();
        assertTrue(resetButton.isEnabled());
        resetButton.performClick();
        // A known address gets the confirmation, and an unknown one gets the not-exist message.
        waitFor(() -> "Password reset request had send".equals(dialog()));
        email.setText("bob@example.com");
        resetButton.performClick();
        waitFor(() -> "Email is not exist".equals(dialog()));
    }

    @Test
    public void userInfoShowsTheUserAndChangesTheAvatar() throws Exception {
        Accounts.add(ANN, "secret1", "ann");
        ActivityController<HomeActivity> home = signedInHome();
        ActivityController<SettingUserinfoActivity> info = userInfo(settings(home));
        List<String> texts = texts(info.get());
        // The failure message lists every text on the screen.
        assertTrue(texts.toString(), texts.contains("Username: ann") && texts.contains("Email: " + ANN));
        // Before any pick, the shown avatar is not the test picture.
        assertFalse(isPicked(avatar(info.get())));

        views(info.get(), XCRoundRectImageView.class).get(0).performClick();
        // Tapping the avatar started SimpleActivity, whose picker intent is captured instead of
        // being run.
        SimpleActivity simple = next(info.pause().get(), SimpleActivity.class);
        Intent pick = shadowOf(simple).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File png = new File(simple.getCacheDir(), "picked.png");
        // A 3x2 image with a red first pixel, the shape isPicked checks for, written where the
        // picked Uri will point.
        BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 0xff0000);
        ImageIO.write(image, "png", png);
        // Delivering the file Uri as the pick result makes SimpleActivity copy it, set
        // Global.toUploadFile and finish.
        shadowOf(simple).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        assertTrue(simple.isFinishing());
        // Resuming the info screen starts the upload, so the new avatar is awaited rather than
        // checked at once.
        info.resume();
        waitFor(() -> isPicked(avatar(info.get())));

        // Signed in afresh, the picture comes back from the server's url.
        text(info.get(), R.string.text_user_signout).performClick();
        idle();
        ActivityController<SettingUserinfoActivity> again = userInfo(settings(signedInHome()));
        // After a fresh sign-in the stored avatar url points at the studio server, and the picture
        // shown is fetched from there.
        assertTrue(kv("login_avatar_url").startsWith(server.url));
        waitFor(() -> isPicked(avatar(again.get())));
    }

    @Test
    public void signOutEndsTheSessionAndClosesBackToSignIn() {
        Accounts.add(ANN, "secret1", "ann");
        ActivityController<HomeActivity> home = signedInHome();
        // Kept so the server's session map can be checked after sign out.
        String token = kv("login_session_token");
        ActivityController<SettingInfoActivity> settings = settings(home);
        ActivityController<SettingUserinfoActivity> info = userInfo(settings);
        text(info.get(), R.string.text_user_signout).performClick();
        assertTrue(info.get().isFinishing());
        // The local token is cleared at once, while the server forgets the session later, hence
        // waitFor on the next line.
        assertNull(kv("login_session_token"));
        waitFor(() -> !server.sessions.containsKey(token));
        settings.resume();
        // Settings closes itself on resume once signed out, and Home then asks for the sign-in
        // screen.
        assertTrue(settings.get().isFinishing());
        home.resume();
        next(home.get(), LoginActivity.class);
    }

    @Test
    public void emailRule() {
        // Dots, hyphens and subdomains are accepted; a domain without a dot, a double @ or a space
        // is refused, as are empty and null input.
        assertTrue(Global.isEmail("ann.lee-x@mail.example.com"));
        assertFalse(Global.isEmail("ann@example"));
        assertFalse(Global.isEmail("ann@@example.com"));
        assertFalse(Global.isEmail("ann example.com"));
        assertFalse(Global.isEmail(""));
        assertFalse(Global.isEmail(null));
    }

    // ---- helpers ----

    /** Home, after signing in as ann through the sign-in screen it opens. */
    private static ActivityController<HomeActivity> signedInHome() {
        // setup runs create, start and resume; Home, finding no stored session, asks for
        // LoginActivity.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        idle();
        // Pausing Home lets next() start sign-in; resuming it after sign-in finishes lets Home
        // read the new session.
        LoginActivity login = next(home.pause().get(), LoginActivity.class);
        signIn(login, ANN, "secret1");
        // Sign-in finishes only once the server has accepted the credentials.
        waitFor(login::isFinishing);
        home.resume();
        idle();
        return home;
    }

    private static ActivityController<SettingUserinfoActivity> userInfo(ActivityController<SettingInfoActivity> settings) {
        // Row 0 of the settings list is the user-info entry.
        shadowOf(views(settings.get(), ListView.class).get(0)).performItemClick(0);
        return open(settings.pause().get(), SettingUserinfoActivity.class);
    }

    /** Whether the bitmap is the 3x2 picture with a red first pixel that the test picks. */
    private static boolean isPicked(Bitmap bitmap) {
        // Size and first pixel together identify the test picture, even after it has gone to the
        // server and back.
        return bitmap != null && bitmap.getWidth() == 3 && bitmap.getHeight() == 2 && bitmap.getPixel(0, 0) == Color.RED;
    }

    private static Bitmap avatar(Activity activity) {
        for (XCRoundRectImageView view : views(activity, XCRoundRectImageView.class)) {
            if (view.getVisibility() == View.VISIBLE) {
                // The first visible avatar view is taken; its drawable is cast to a BitmapDrawable
                // to read the pixels.
                return ((BitmapDrawable) view.getDrawable()).getBitmap();
            }
        }
        throw new AssertionError("no avatar shown");
    }

    private static void signIn(LoginActivity login, String email, String password) {
        fill(login, email, password);
        text(login, R.string.text_login_signin).performClick();
        // idle runs the click's posted work, but server replies may still be pending.
        idle();
    }

    /** Types into the first two fields: email, then password. */
    private static void fill(Activity activity, String email, String password) {
        List<EditText> fields = views(activity, EditText.class);
        // Focusing the password field after typing the email takes focus off the email field,
        // which the screens react to.
        fields.get(0).requestFocus();
        fields.get(0).setText(email);
        fields.get(1).requestFocus();
        fields.get(1).setText(password);
    }

    private static String kv(String key) {
        // Reads the app's key-value table; the tests expect null for a key that is not set.
        return LocalProcessor.getInstance().entityKeyValueAccessor.get(key);
    }

    private static TextView text(Activity activity, int res) {
        return text(activity, activity.getString(res));
    }

    private static TextView text(Activity activity, String text) {
        for (TextView view : views(activity, TextView.class)) {
            // EditTexts are skipped, so typed input that equals a label is never taken for a
            // button.
            if (text.equals(view.getText().toString()) && !(view instanceof EditText)) {
                return view;
            }
        }
        throw new AssertionError("no view shows " + text);
    }
}
