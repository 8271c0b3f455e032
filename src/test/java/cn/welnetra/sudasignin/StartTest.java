/*
 * Robolectric tests of app start and login. A MainActivity with no saved login must hand over to
 * LoginActivity. A login reply must be saved into AccountModel, or its refusal message must be
 * toasted. The bottom tabs of a logged-in MainActivity must swap the fragment shown in
 * main_container. logInWith types into the form and clicks without idling, so callers wait for the
 * activity to finish or for a toast.
 */
package cn.welnetra.sudasignin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import cn.welnetra.sudasignin.activities.LoginActivity;
import cn.welnetra.sudasignin.activities.MainActivity;
import cn.welnetra.sudasignin.fragments.HistoryFragment;
import cn.welnetra.sudasignin.fragments.MyCourseFragment;
import cn.welnetra.sudasignin.fragments.SignInFragment;
import cn.welnetra.sudasignin.models.AccountModel;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTestBase {

    @Test
    public void loggedOutStartLandsOnLogin() {
        // No logIn call comes before boot, so the account is logged out and MainActivity must
        // start LoginActivity and finish itself.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void acceptedLoginSavesAccountAndOpensMain() throws Exception {
        // Code 0 reply: the token, constId and student fields must all end up in the saved
        // account.
        respond("login", "{\"code\":0,\"accessToken\":\"abc\",\"constId\":7,"
                + "\"student\":{\"sno\":\"1527405001\",\"sname\":\"张三\",\"className\":\"1班\"}}");
        final LoginActivity login = logInWith("1527405001", "123456");
        // The login activity finishing is the sign that the reply was handled and MainActivity was
        // started.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.isFinishing();
            }
        });
        AccountModel.AccountPOJO account = AccountModel.get().load();
        assertEquals("abc", account.accessToken);
        assertEquals("1527405001", account.sno);
        assertEquals(7, account.constId);
        assertEquals("张三", account.sname);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The request body is JSON that holds the typed password.
        assertTrue(takeRequest().getBody().readUtf8().contains("\"password\":\"123456\""));
    }

    @Test
    public void refusedLoginShowsServerMessage() throws Exception {
        respond("login", "{\"code\":1,\"message\":\"学号或密码错误\"}");
        // An empty password is still sent. The refusal comes from the scripted code 1 reply, whose
        // message is toasted while the account stays logged out and the form stays open.
        LoginActivity login = logInWith("1527405001", "");
        waitForToast();
        assertEquals("学号或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(AccountModel.get().load().isLogin());
        assertFalse(login.isFinishing());
    }

    @Test
    public void buttonsSwitchTheThreeScreens() {
        logIn("1527405001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shown(main) instanceof SignInFragment);
        main.findViewById(R.id.main_tab_course).performClick();
        assertTrue(shown(main) instanceof MyCourseFragment);
        main.findViewById(R.id.main_tab_history).performClick();
        assertTrue(shown(main) instanceof HistoryFragment);
        main.findViewById(R.id.main_tab_signin).performClick();
        assertTrue(shown(main) instanceof SignInFragment);
        // Tab clicks replace fragments in place and start no activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Fills both fields and clicks login without idling, so the request is still pending when this
     * returns.
     */
    private static LoginActivity logInWith(String sno, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_sno)).setText(sno);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        return login;
    }

    private static Fragment shown(MainActivity main) {
        // Idles first so that the fragment transaction from a tab click is committed before the
        // lookup.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }
}
