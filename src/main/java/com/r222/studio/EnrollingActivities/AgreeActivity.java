/*
 * Shows the agreement screen before login. A disclaimer is shown with its tail underlined, tapping
 * it shows the EULA in LogInActivity's error dialog, and the agree button replaces this screen
 * with LogInActivity using a custom transition.
 */
package com.r222.studio.EnrollingActivities;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quavira.studio.BaseActivity;
import com.quavira.studio.R;

public class AgreeActivity extends BaseActivity {

    private void showError(String errorMessage) {
        LogInActivity.ErrorDialogFragment dialogFragment = LogInActivity.ErrorDialogFragment.newInstance(errorMessage);
        dialogFragment.show(getFragmentManager(), "ErrorDialogFragment");
    }

    public void logInAgreementButtonTap(View view) {
        Intent intent = new Intent(this, LogInActivity.class);

        Context context = getApplicationContext();
        Bundle animationBundle = ActivityOptions.makeCustomAnimation(
                context, R.layout.layout_transition_from_right, R.layout.layout_to_left).toBundle();

        startActivity(intent, animationBundle);

        // Finishing here means that pressing back from the login screen does not return to this
        // one.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agree);

        TextView agreePrivacyPolicyTextView = findViewById(R.id.agreementPrivavyPolicyText);
        // The second string is wrapped in <u>, so fromHtml underlines the part that opens the
        // EULA.
        Spanned str = Html.fromHtml(String.format("%s <u>%s</u>",
                getString(R.string.ENROLL_PRIVACY_DISCLAIMER),
                getString(R.string.ENROLL_PRIVACY_DISCLAIMER_UNDERLINE)));
        agreePrivacyPolicyTextView.setText(str);

        analytics = FirebaseAnalytics.getInstance(this);
    }

    public void privacyPolicyTextButtonTap(View view) {
        // Reuses the error dialog, which has a single OK button, to show the EULA text.
        showError(getString(R.string.TXT_EULA));
    }
}
