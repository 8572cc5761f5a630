/*
 * Runs the sign-in screen: it sends the typed email and password, together with a stored device
 * token, to LoginHttpRequest and handles the reply in onGetLoginResponse. One onClick handles
 * every tap by view id. Depending on the view, it hides the keyboard, toggles password masking,
 * starts a login, closes the error panel, or opens the forgot-password or sign-up page through an
 * ACTION_VIEW intent. performLogin shows a loading fragment before the request, and the reply
 * callback dismisses it before anything else. A reply with both "token" and "user_email" is saved
 * as the account and opens MainActivity; a null reply, a reply missing either key, or a JSON error
 * shows the error panel.
 */
package com.pelrozo.masters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrozo.masters.Entities.UserObject;
import com.pelrozo.masters.HttpConnections.LoginHttpRequest;
import com.pelrozo.masters.HttpConnections.LoginInterface;
import com.pelrozo.masters.Loading.LoadingFragment;
import com.pelrozo.masters.Utils.ActivityUtil;
import com.pelrozo.masters.Utils.AnalyticsEvents;
import com.pelrozo.masters.Utils.HasNetworkConnection;
import com.pelrozo.masters.Utils.SharedPreferencesUtil;
import com.pelrozo.masters.Utils.StringUtil;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener, LoginInterface {

    /**
     * Set by displayLoading just before a request and replaced by the result of dismissLoading in
     * the callback, so a reply that arrives with no loading fragment shown skips the dismissal.
     */
    private LoadingFragment loadingFragment;
    private LinearLayout linearLayoutContainer;
    private EditText editTextEmail, editTextPassword;
    private ImageView imageViewPassword;
    private Button buttonLogin;
    TextView text_view_forgot_password, text_view_sign_up;

    /**
     * Error panel shown or hidden only through changeErrorMessageVisibility; it is looked up in
     * declareErrorViews, which onCreate reaches before any login can start.
     */
    private RelativeLayout relativeLayoutErrorMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Must follow setContentView, because every findViewById in declareViews depends on the
        // inflated layout.
        declareViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsEvents.logScreenNameEvent("Login", "LoginActivity", new WeakReference<Context>(LoginActivity.this));
    }

    @Override
    public void onClick(View v) {
        // Ids not listed here fall through the switch and do nothing.
        switch (v.getId()) {
            case R.id.linear_login:
                ActivityUtil.hideSoftKeyboard(LoginActivity.this);
                break;
            case R.id.imageview_password:
                changePasswordVisibility();
                break;
            case R.id.button_login:
                performLogin();
                break;
            case R.id.btn_tooltip_agree:
                changeErrorMessageVisibility(false);
                break;
            // This button is labelled "Forgot Password" in declareErrorViews, so it closes the
            // panel and then opens the reset page.
            case R.id.btn_tooltip_cancel:
                changeErrorMessageVisibility(false);
                performForgotPassword();
                break;
            case R.id.text_view_forgot_password:
                performForgotPassword();
                break;
            case R.id.text_view_sign_up:
                // The sign-up address comes from a string resource and is handed to whatever app
                // handles ACTION_VIEW for it.
                Uri uri = Uri.parse(getString(R.string.sign_up_url));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                break;
        }
    }

    /**
     * Binds the form views and makes this activity the listener for each tappable one, then
     * prepares the error panel.
     */
    private void declareViews() {
        linearLayoutContainer = findViewById(R.id.linear_login);
        editTextEmail = findViewById(R.id.edit_text_email);
        editTextPassword = findViewById(R.id.edit_text_password);
        imageViewPassword = findViewById(R.id.imageview_password);
        buttonLogin = findViewById(R.id.button_login);

        linearLayoutContainer.setOnClickListener(this);
        imageViewPassword.setOnClickListener(this);
        buttonLogin.setOnClickListener(this);

        text_view_sign_up = findViewById(R.id.text_view_sign_up);
        text_view_sign_up.setOnClickListener(this);

        text_view_forgot_password = findViewById(R.id.text_view_forgot_password);
        text_view_forgot_password.setOnClickListener(this);

        declareErrorViews();
    }

    /**
     * Fills the shared tooltip layout with login-failure text set in code, which replaces whatever
     * text the layout holds. Both of its buttons route back through onClick.
     */
    private void declareErrorViews() {
        relativeLayoutErrorMessage = findViewById(R.id.relative_error);
        View relativeLayout = findViewById(R.id.rlLayoutRemoveSavedMedia);
        relativeLayout.setBackgroundColor(Color.TRANSPARENT);
        View rlLayoutMessageContainer = findViewById(R.id.rlLayoutMessageContainer);
        rlLayoutMessageContainer.setElevation(getApplicationContext().getResources().getDimension(R.dimen.dimen_1dp));

        TextView textViewTitle = findViewById(R.id.txt_tooltip_title);
        TextView textViewMessage = findViewById(R.id.txt_tooltip_description);

        Button buttonTryAgain = findViewById(R.id.btn_tooltip_agree);
        Button buttonForgotPassword = findViewById(R.id.btn_tooltip_cancel);

        textViewTitle.setText("Oops - something went wrong!");
        textViewMessage.setText("Log in details or password do not match. Please try again or click on the link to reset your details.");
        buttonTryAgain.setText("Try Again");
        buttonForgotPassword.setText("Forgot Password");

        buttonTryAgain.setOnClickListener(this);
        buttonForgotPassword.setOnClickListener(this);
    }

    private void displayLoading() {
        loadingFragment = ActivityUtil.displayLoading(getSupportFragmentManager());
    }

    /**
     * With no network, or with an empty email or password, this returns without a loading
     * indicator or any message. The loading fragment is shown before the request so the callback
     * has something to dismiss.
     */
    private void performLogin() {
        String email = editTextEmail.getText().toString();
        String password = editTextPassword.getText().toString();
        // The whole sentence is the literal preference key under which the push token is read.
        final String deviceToken = SharedPreferencesUtil.getValueFromSharedPref(getApplicationContext(), "App user device token for push notifications");
        HasNetworkConnection networkConnection = new HasNetworkConnection(LoginActivity.this);
        if (networkConnection.isNetworkAvailable()) {
            if (StringUtil.stringIsNotEmpty(email) && StringUtil.stringIsNotEmpty(password)) {
                displayLoading();
                LoginHttpRequest loginHttpRequest = new LoginHttpRequest(LoginActivity.this);
                // Passes this activity as the LoginInterface, so the reply comes back through
                // onGetLoginResponse.
                loginHttpRequest.loginUser(email, password, deviceToken, LoginActivity.this);
            }
        }
    }

    /**
     * Flips masking: a PasswordTransformationMethod is replaced by null, which shows the text, and
     * any other state is replaced by a new mask. The cursor is then put at the end of the text.
     * For "abc" it goes to 3, and for empty text to 0. The icon is chosen from the new state:
     * masked shows icon_visibility_off.
     */
    private void changePasswordVisibility() {
        editTextPassword.setTransformationMethod(editTextPassword.getTransformationMethod() instanceof PasswordTransformationMethod ? null : new PasswordTransformationMethod());
        editTextPassword.setSelection(StringUtil.stringIsNotEmpty(editTextPassword.getText().toString()) ? editTextPassword.getText().toString().length() : 0);
        if (editTextPassword.getTransformationMethod() instanceof PasswordTransformationMethod) {
            imageViewPassword.setImageResource(R.drawable.icon_visibility_off);
        } else {
            imageViewPassword.setImageResource(R.drawable.icon_visibility_on);
        }
    }

    @Override
    public void onGetLoginResponse(JSONObject jsonObject) {
        // The loading fragment is dismissed first so that it never stays over either the success
        // path or the error panel.
        if (loadingFragment != null) {
            loadingFragment = ActivityUtil.dismissLoading(loadingFragment, getSupportFragmentManager());
        }
        if (jsonObject != null) {
            try {
                // Both keys must be present; a reply missing either one counts as failed
                // credentials.
                if (jsonObject.has("token") && jsonObject.has("user_email")) {
                    UserObject userObject = new UserObject();
                    // The username is taken from the email field, not from the reply.
                    userObject.setUsername(editTextEmail.getText().toString());
                    // A token that is not a String, or is empty, is not copied. The account is
                    // still saved and MainActivity still opens.
                    if (jsonObject.get("token") instanceof String) {
                        if (StringUtil.stringIsNotEmpty(jsonObject.getString("token"))) {
                            userObject.setToken(jsonObject.getString("token"));
                        }
                    }
                    if (jsonObject.get("user_email") instanceof String) {
                        if (StringUtil.stringIsNotEmpty(jsonObject.getString("user_email"))) {
                            userObject.setEmail(jsonObject.getString("user_email"));
                        }
                    }
                    SharedPreferencesUtil.saveAccountInfo(userObject, LoginActivity.this);
                    displayMainActivity();
                } else {
                    changeErrorMessageVisibility(true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                changeErrorMessageVisibility(true);
            }
        } else {
            changeErrorMessageVisibility(true);
        }
    }

    private void displayMainActivity() {
        Intent mainActivityIntent = new Intent(LoginActivity.this, MainActivity.class);
        startActivity(mainActivityIntent);
    }

    /**
     * true makes the panel VISIBLE; false makes it GONE, so it takes no layout space.
     */
    private void changeErrorMessageVisibility(boolean visibility) {
        if (visibility) {
            relativeLayoutErrorMessage.setVisibility(View.VISIBLE);
        } else {
            relativeLayoutErrorMessage.setVisibility(View.GONE);
        }
    }

    /**
     * Used both by the forgot-password link and by the error panel's second button.
     */
    private void performForgotPassword() {
        Uri uri = Uri.parse(getString(R.string.forgot_password_url));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

}
