/*
 * The second login step, where the user types a text code. logInTextCodeButtonTap shows a HUD and
 * passes the code to account.loginWithCode, and the result comes back through the LoginListener
 * set in onCreate. onAuthorized closes the screen. Each failure logs an analytics event, dismisses
 * the HUD on the main thread and shows a message through LogInActivity's ErrorDialogFragment.
 */
package com.r222.studio.EnrollingActivities;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.quavira.studio.BaseActivity;
import com.quavira.studio.MatchManager;
import com.quavira.studio.R;

public class TextcodeActivity extends BaseActivity implements MatchManager.LoginListener {

    KProgressHUD progressHud;

    private void showError(String errorMessage) {
        LogInActivity.ErrorDialogFragment dialogFragment = LogInActivity.ErrorDialogFragment.newInstance(errorMessage);
        dialogFragment.show(getFragmentManager(), "ErrorDialogFragment");
    }

    private void hideProgressHud() {
        final TextcodeActivity context = this;
        Handler mainHandler = new Handler(getBaseContext().getMainLooper());
        Runnable myRunnable = new Runnable()  {
            public void run()
            {
                context.progressHud.dismiss();
            }
        };
        mainHandler.post(myRunnable);
    }

    @Override
    public void onAuthorized() {
        // Only this callback checks for a missing HUD; the others assume the tap created one.
        if (progressHud != null) hideProgressHud();
        // finish runs right away, while the dismissal is posted to run later; the runnable keeps
        // its own reference to the activity.
        finish();
    }

    @Override
    public void onTokenExpired() {
        hideProgressHud();
        Bundle bundle = new Bundle();
        analytics.logEvent("wrong_password_text", bundle);

        String msg = getString(R.string.TXT_ERROR_WRONG_PASSWORD);
        showError(msg);
    }

    @Override
    public void onInvalidToken() {
        hideProgressHud();
        Bundle bundle = new Bundle();
        analytics.logEvent("bad_request_text", bundle);

        String msg = getString(R.string.TXT_ERROR_LOG_IN_FAILED);
        showError(msg);
    }

    @Override
    public void onForbidden() {
        hideProgressHud();
        Bundle bundle = new Bundle();
        analytics.logEvent("fordibben_request_text", bundle);

        String msg = getString(R.string.TXT_ERROR_LOG_IN_FAILED);
        showError(msg);
    }

    @Override
    public void onError() {
        hideProgressHud();
        Bundle bundle = new Bundle();
        analytics.logEvent("unkown_error_text", bundle);

        String msg = getString(R.string.TXT_ERROR_LOG_IN_FAILED);
        showError(msg);
    }

    public void backButtonTap(View view) {
        Intent intent = new Intent(this, LogInActivity.class);

        Context context = getApplicationContext();
        Bundle animationBundle = ActivityOptions.makeCustomAnimation(
                context, R.layout.layout_transition_from_right, R.layout.layout_to_left).toBundle();
        startActivity(intent, animationBundle);

        // Back starts a new LogInActivity with the slide transition and removes this screen.
        finish();
    }

    public void logInTextCodeButtonTap(View view) {
        EditText textCodeEditText = findViewById(R.id.textCodeEditText);
        // The code is sent as typed; empty input is not checked here.
        String strCode = textCodeEditText.getText().toString();

        String strHud = getString(R.string.TXT_HUD_CHECKING);
        this.progressHud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(strHud)
                .setCancellable(true)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f)
                .show();
        this.account.loginWithCode(strCode, getApplicationContext());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_textcode);

        this.account.loginListener = this;

        analytics = FirebaseAnalytics.getInstance(this);
    }

    public void resendButtonTap(View view) {
        // Only asks the account to log out. No HUD is shown and the screen does not change here.
        this.account.logout();
    }
}
