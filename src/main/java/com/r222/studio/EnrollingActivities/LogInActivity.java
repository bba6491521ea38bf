/*
 * A login screen that takes a phone number and a password. logInButtonTap checks the input, splits
 * the number into country code and national number with libphonenumber, shows a spinning HUD and
 * passes everything to account.registerAccount. The account answers through the AccountListener
 * callbacks, registered in onCreate and dropped in onDestroy. Each callback dismisses the HUD on
 * the main thread, and most also log an analytics event. Then it shows a message through
 * ErrorDialogFragment, finishes the screen (onRestored) or moves to TextcodeActivity
 * (onLoggedOut).
 */
package com.r222.studio.EnrollingActivities;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.quavira.studio.BaseActivity;
import com.quavira.studio.MatchManager;
import com.quavira.studio.R;

public class LogInActivity extends BaseActivity implements MatchManager.AccountListener {
    /**
     * Created only in logInButtonTap, and only when account is set. Callbacks that dismiss it
     * assume a tap came first.
     */
    KProgressHUD progressHud;

    public static class ErrorDialogFragment extends DialogFragment {
        /**
         * The message goes into the arguments rather than a field, so Android can recreate the
         * fragment with the same text.
         */
        public static LogInActivity.ErrorDialogFragment newInstance(String errorMessage) {
            LogInActivity.ErrorDialogFragment dialogFragment = new LogInActivity.ErrorDialogFragment();
            Bundle args = new Bundle();
            args.putString("ERROR_MESSAGE", errorMessage);
            dialogFragment.setArguments(args);
            return dialogFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getArguments().getString("ERROR_MESSAGE"))
                    .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            return builder.create();
        }
    }

    private void showError(String errorMessage) {
        LogInActivity.ErrorDialogFragment dialogFragment = LogInActivity.ErrorDialogFragment.newInstance(errorMessage);
        dialogFragment.show(getFragmentManager(), "ErrorDialogFragment");
    }

    private void hideProgressHud() {
        final LogInActivity context = this;
        // Posting to the main looper lets a callback from any thread touch the HUD.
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
    public void onRestored() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.METHOD, "image");
        analytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);

        final LogInActivity context = this;
        Handler mainHandler = new Handler(getBaseContext().getMainLooper());
        Runnable myRunnable = new Runnable()  {
            public void run()
            {
                context.progressHud.dismiss();
                // finish runs in the same runnable, so the screen closes only after the HUD is
                // dismissed.
                context.finish();
            }
        };
        mainHandler.post(myRunnable);
    }

    @Override
    public void onLoggedOut() {
        // Continue with the text code screen
        hideProgressHud();
        Bundle bundle = new Bundle();
        analytics.logEvent("go_to_textcode", bundle);

        Intent intent = new Intent(this, TextcodeActivity.class);

        Context context = getApplicationContext();
        Bundle animationBundle = ActivityOptions.makeCustomAnimation(
                context, R.layout.layout_transition_from_right, R.layout.layout_to_left).toBundle();
        // Opens the text-code screen with a slide transition, and finish removes this screen from
        // the back stack.
        startActivity(intent, animationBundle);

        finish();
    }

    @Override
    public void onConflict() {
        // Guarded against a missing HUD. It only changes the label and leaves the HUD showing.
        if (progressHud != null) {
            final LogInActivity context = this;
            Handler mainHandler = new Handler(getBaseContext().getMainLooper());
            Runnable myRunnable = new Runnable()  {
                public void run()
                {
                    context.progressHud.setLabel(context.getString(R.string.TXT_HUD_AUTHENTIFICATION));
                }
            };
            mainHandler.post(myRunnable);
        }
    }

    @Override
    public void onNoCredentials() {
        Bundle bundle = new Bundle();
        analytics.logEvent("account_does_not_exist", bundle);

        hideProgressHud();
        String msg = getString(R.string.TXT_ERROR_NO_ACCOUNT);
        showError(msg);
    }

    @Override
    public void onRateLimited() {
        hideProgressHud();
        String msg = getString(R.string.TXT_ERROR_WRONG_PASSWORD);
        showError(msg);
    }

    @Override
    public void onInvalidCode() {
        Bundle bundle = new Bundle();
        analytics.logEvent("bad_request_login", bundle);

        hideProgressHud();
        String msg = getString(R.string.TXT_ERROR_LOG_IN_FAILED);
        showError(msg);
    }

    @Override
    public void onAccessDenied() {
        Bundle bundle = new Bundle();
        analytics.logEvent("forbidden_request_login", bundle);

        hideProgressHud();
        String msg = getString(R.string.TXT_ERROR_LOG_IN_FAILED);
        showError(msg);
    }

    @Override
    public void onUnknownError() {
        Bundle bundle = new Bundle();
        analytics.logEvent("unkown_error_login", bundle);

        hideProgressHud();
        String msg = getString(R.string.TXT_ERROR_LOG_IN_FAILED);
        showError(msg);
    }

    @Override
    public void onNetworkError() {
        hideProgressHud();
        String msg = getString(R.string.TXT_ERROR_NO_INTERNET);
        showError(msg);
    }

    public int logInButtonTap(View view) {

        EditText passwordEditText = findViewById(R.id.passwordEditText);
        EditText phoneNumEditText = findViewById(R.id.phoneNumEditText);

        String strPhoneNum = phoneNumEditText.getText().toString();
        String strPassword = passwordEditText.getText().toString();

        // The checks run in order: empty number, leading plus, empty password, then parsing. The
        // first one that fails shows its message and stops.
        if (strPhoneNum.length() == 0) {
            String msg = getString(R.string.TXT_ERROR_PHONE_NUMBER_EMPTY);
            showError(msg);
        } else if (!strPhoneNum.substring(0, 1).equals("+")) {
            String msg = getString(R.string.TXT_ERROR_PHONE_NUMBER_PLUS);
            showError(msg);
        } else {
            // A number that contains "###" lets an empty password pass.
            Boolean webTest = strPhoneNum.contains("###");
            if (strPassword.length() == 0 && !webTest) {
                String msg = getString(R.string.TXT_ERROR_PASSWORD_EMPTY);
                showError(msg);
            } else {
                // The pair +86000/test passes validation, but nothing is sent and no message is
                // shown.
                Boolean error = strPhoneNum.equals("+86000") && strPassword.equals("test");
                if (!error) {
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    try {
                        // An empty region works because the number carries its own +country code,
                        // which the earlier check requires. For example, "+441234567890" gives 44
                        // and 1234567890.
                        Phonenumber.PhoneNumber phoneProto = phoneUtil.parse(strPhoneNum, "");
                        int countryCode = phoneProto.getCountryCode();
                        long nationalNum = phoneProto.getNationalNumber();
                        String strCountryCode   = String.valueOf(countryCode);
                        String strNationalNum = String.valueOf(nationalNum);

                        // Without an account, nothing happens and no HUD appears.
                        if (this.account != null) {
                            String strHud = getString(R.string.TXT_HUD_CHECKING);
                            this.progressHud = KProgressHUD.create(this)
                                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                    .setLabel(strHud)
                                    .setCancellable(true)
                                    .setAnimationSpeed(1)
                                    .setDimAmount(0.5f)
                                    .show();
                            this.account.registerAccount(strCountryCode, strNationalNum, strPassword, getApplicationContext());
                        }
                    } catch (NumberParseException exception) {
                        // if PhoneNumberUtil cannot parse the phone number, throws NumberParseException
                        System.err.println("NumberParseException was thrown: " + exception.toString());
                        String msg = getString(R.string.TXT_ERROR_COUNTRY_CODE);
                        showError(msg);
                    }
                }
            }
        }

        // Always returns 0.
        return 0;
    }

    public void notNowButtonTap(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_log_in);
        // Needs account to be set once super.onCreate has run. From here on, the account's results
        // come to this screen.
        this.account.accountListener = this;

        analytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A closed screen no longer takes the account's answers, such as the one to a resent code.
        if (this.account.accountListener == this) this.account.accountListener = null;
    }
}
