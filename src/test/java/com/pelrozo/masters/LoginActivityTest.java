/*
 * Checks the login screen reached by AppRun.launch(). A correct sign-in saves the account and
 * starts MainActivity, while a wrong password shows an error panel whose buttons and links open
 * the browser. Empty fields send nothing, and the eye icon toggles masking. Fields are filled and
 * submitted through submit(), and started activities are read from the activity's Robolectric
 * shadow, where each getNextStartedActivity() call takes one intent off the queue.
 */
package com.pelrozo.masters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.pelrozo.masters.Entities.UserObject;
import com.pelrozo.masters.Utils.SharedPreferencesUtil;

import server.StandInServer;

/** The login screen, reached from the splash with no account saved. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @After
    public void stopServer() throws InterruptedException {
        AppRun.settle();
        StandInServer.stop();
    }

    @Test
    public void knownAccountIsSavedAndMainOpens() throws Exception {
        Activity login = AppRun.launch();
        submit(login, AppRun.USERNAME, AppRun.PASSWORD);
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below still
        // finds it.
        AppRun.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        UserObject saved = SharedPreferencesUtil.getAccountInfo(login);
        assertEquals(AppRun.USERNAME, saved.getUsername());
        // The saved account uses the entered username as its email too.
        assertEquals(AppRun.USERNAME, saved.getEmail());
        assertFalse(saved.getToken().isEmpty());
    }

    @Test
    public void usernameAndPasswordWithReservedCharactersReachTheServerIntact() throws Exception {
        Activity login = AppRun.launch();
        // '+', '%' and '&' carry meaning in URL-encoded form data; the sign-in succeeding and the
        // saved username matching show neither field was altered on the way.
        submit(login, "dan+lab@example.com", "Kn%e&Hip+2");
        AppRun.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("dan+lab@example.com", SharedPreferencesUtil.getAccountInfo(login).getUsername());
    }

    @Test
    public void wrongPasswordShowsPanelWhoseButtonsAndLinksWork() throws Exception {
        Activity login = AppRun.launch();
        View panel = login.findViewById(R.id.relative_error);
        submit(login, AppRun.USERNAME, "wrong");
        AppRun.waitFor(() -> panel.getVisibility() == View.VISIBLE);

        assertEquals("Oops - something went wrong!", text(login, R.id.txt_tooltip_title));
        assertTrue(text(login, R.id.txt_tooltip_description).startsWith("Log in details or password do not match"));
        // A failed sign-in starts nothing and saves no token.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(SharedPreferencesUtil.getAccountInfo(login).getToken());

        // The agree button only closes the panel.
        login.findViewById(R.id.btn_tooltip_agree).performClick();
        assertEquals(View.GONE, panel.getVisibility());

        submit(login, AppRun.USERNAME, "wrong");
        AppRun.waitFor(() -> panel.getVisibility() == View.VISIBLE);
        login.findViewById(R.id.btn_tooltip_cancel).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        // The cancel button closes the panel and also opens the forgot-password page as a VIEW
        // intent.
        assertBrowserOpened(login, R.string.forgot_password_url);

        login.findViewById(R.id.text_view_forgot_password).performClick();
        assertBrowserOpened(login, R.string.forgot_password_url);
        login.findViewById(R.id.text_view_sign_up).performClick();
        assertBrowserOpened(login, R.string.sign_up_url);
    }

    @Test
    public void emptyEmailOrPasswordSendsNothing() throws Exception {
        Activity login = AppRun.launch();
        // tasks run at once, so a request sent would have its answer before the checks
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        submit(login, "", AppRun.PASSWORD);
        submit(login, AppRun.USERNAME, "");
        AppRun.idle();

        // No fragment was added, no error panel shown and nothing started, so neither empty
        // submission went on to a request.
        assertTrue(((AppCompatActivity) login).getSupportFragmentManager().getFragments().isEmpty());
        assertEquals(View.GONE, login.findViewById(R.id.relative_error).getVisibility());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void eyeTogglesPasswordMasking() throws Exception {
        Activity login = AppRun.launch();
        EditText password = login.findViewById(R.id.edit_text_password);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        login.findViewById(R.id.imageview_password).performClick();
        // A null transformation shows the password as plain text; the second tap masks it again.
        assertNull(password.getTransformationMethod());
        login.findViewById(R.id.imageview_password).performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    /**
     * Overwrites both fields before clicking login, so each call submits exactly the given pair.
     */
    private static void submit(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.edit_text_email)).setText(email);
        ((EditText) login.findViewById(R.id.edit_text_password)).setText(password);
        login.findViewById(R.id.button_login).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertBrowserOpened(Activity activity, int urlId) {
        // Takes the next started intent off the queue, so consecutive calls check consecutive
        // starts.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(activity.getString(urlId), intent.getDataString());
    }
}
