/*
 * Checks that when no session is stored, Home hands over to the sign-in screen and that screen
 * shows its sign-in text.
 */
package com.zalritra.play;

import com.zalritra.play.activity.HomeActivity;
import com.zalritra.play.activity.LoginActivity;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestCase {

    @Test
    public void withNoStoredSessionTheSignInScreenShows() {
        HomeActivity home = home();
        LoginActivity login = next(home, LoginActivity.class);
        assertTrue(texts(login).contains(login.getString(R.string.text_login_signin)));
    }
}
