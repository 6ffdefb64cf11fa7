package com.torvibex.dsc.mytrack;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.torvibex.dsc.mytrack.activities.LoginActivity;
import com.torvibex.dsc.mytrack.activities.MainActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginSmokeTest {
    @After
    public void tearDown() throws Exception {
        TestEnv.stopServer();
    }

    @Test
    public void loginOpensMain() throws Exception {
        TestEnv.startServer();
        TestEnv.device();
        LoginActivity login = TestEnv.start(LoginActivity.class);
        TestEnv.typeLogin(login, "novak", "1234");
        assertTrue(TestEnv.waitFor(() -> {
            Intent next = shadowOf(login).peekNextStartedActivity();
            return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
        }, 10000));
    }
}
