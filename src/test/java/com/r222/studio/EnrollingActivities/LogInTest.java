/*
 * Drives the log-in and text-code screens under Robolectric: each test fills the form fields,
 * calls the button handler directly, and then checks the dialog, the progress label, the saved
 * token or the next activity that follows. The helpers build on each other: type fills the number
 * and password and taps, while answerTo wraps any tap, notes the latest alert dialog before it,
 * and waits for a different one before reading its message. The replies come from the base class's
 * service, whose per-account state the tests read and change to pick each refusal. Order matters
 * inside a test, because wrong tries, codes and a stopped service carry over from one tap to the
 * next.
 */
package com.r222.studio.EnrollingActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quavira.studio.AppTest;
import com.quavira.studio.MatchManager;
import com.quavira.studio.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class LogInTest extends AppTest {

    /**
     * Leaves waiting to the caller: form checks answer before the tap returns, but a server reply
     * comes later, so callers that need one go through answerTo.
     */
    private static void type(LogInActivity login, String number, String password) {
        ((EditText) login.findViewById(R.id.phoneNumEditText)).setText(number);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
        // Passes null for the View, because the handler is called directly rather than through a
        // click.
        login.logInButtonTap(null);
    }

    /** Taps log in and waits for the error dialog that answers it. */
    private static String answerTo(LogInActivity login, String number, String password) throws Exception {
        return answerTo(() -> type(login, number, password));
    }

    private static String answerTo(TextcodeActivity textcode, String code) throws Exception {
        return answerTo(() -> {
            ((EditText) textcode.findViewById(R.id.textCodeEditText)).setText(code);
            textcode.logInTextCodeButtonTap(null);
        });
    }

    private static String answerTo(Runnable tap) throws Exception {
        // Noted before the tap so that a dialog left over from an earlier tap is not taken as this
        // tap's answer.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tap.run();
        // Compares by identity, so a new dialog ends the wait even when its message matches the
        // last one.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return latestMessage();
    }

    private static String hudLabel() {
        Dialog hud = ShadowDialog.getLatestDialog();
        // Relies on the progress dialog's layout: the content's first child is a box that holds
        // the spinner at index 0 and the label at index 1.
        ViewGroup box = (ViewGroup) ((ViewGroup) hud.findViewById(android.R.id.content)).getChildAt(0);
        return ((TextView) box.getChildAt(1)).getText().toString();
    }

    private static String savedToken() {
        // Gives the default "" when no token is stored, which the tests read as not logged in.
        return prefs().getString("account_token", "");
    }

    @Test
    public void formChecksShowTheirMessagesAndSendNothing() {
        LogInActivity login = Robolectric.setupActivity(LogInActivity.class);
        type(login, "", "secret1");
        // Read without waiting, since these checks answer before anything is sent.
        assertEquals(login.getString(R.string.TXT_ERROR_PHONE_NUMBER_EMPTY), latestMessage());
        type(login, "16505550100", "secret1");
        assertEquals(login.getString(R.string.TXT_ERROR_PHONE_NUMBER_PLUS), latestMessage());
        type(login, "+16505550100", "");
        assertEquals(login.getString(R.string.TXT_ERROR_PASSWORD_EMPTY), latestMessage());
        // Well formed and with a password, so only the country-code check is left to refuse it.
        type(login, "+999123", "secret1");
        assertEquals(login.getString(R.string.TXT_ERROR_COUNTRY_CODE), latestMessage());
        // progressHud stays null, so none of the four taps got as far as showing progress.
        assertNull(login.progressHud);
    }

    @Test
    public void logsInByPassword() throws Exception {
        LogInActivity login = Robolectric.setupActivity(LogInActivity.class);
        type(login, "+16505550100", "secret1");
        // Read right after the tap, before the reply arrives, so the label is still at its first
        // stage.
        assertEquals(login.getString(R.string.TXT_HUD_CHECKING), hudLabel());

        await(login::isFinishing);
        // By the time the activity finishes, the label has moved on to its second stage.
        assertEquals(login.getString(R.string.TXT_HUD_AUTHENTIFICATION), hudLabel());
        assertNotEquals("", savedToken());
        // Awaited separately because the user id can arrive after the activity has finished.
        await(() -> MatchManager.account.userId.equals("u100"));
    }

    @Test
    public void eachRefusalOfPasswordLogInShowsItsMessage() throws Exception {
        LogInActivity login = Robolectric.setupActivity(LogInActivity.class);
        String failed = login.getString(R.string.TXT_ERROR_LOG_IN_FAILED);
        String wrong = login.getString(R.string.TXT_ERROR_WRONG_PASSWORD);
        // register: an unknown number
        assertEquals(login.getString(R.string.TXT_ERROR_NO_ACCOUNT), answerTo(login, "+16505550199", "secret1"));
        // 40000: a blank password is a malformed request
        assertEquals(failed, answerTo(login, "+16505550100", " "));
        // 40008 three times, then 40012 even for the right password
        for (int i = 0; i < 3; i++) {
            // Each wrong password adds one to the account's try count.
            assertEquals(wrong, answerTo(login, "+16505550100", "wrong"));
        }
        // After three wrong tries even the right password gets the wrong-password message, and the
        // count stays at 3 because that refusal does not add to it.
        assertEquals(wrong, answerTo(login, "+16505550100", "secret1"));
        assertEquals(3, service.accounts.get("16505550100").wrongTries);
        // 40300
        assertEquals(failed, answerTo(login, "+16505550102", "secret3"));
        // None of the refusals above stored a token.
        assertEquals("", savedToken());

        // Kept for last, because the service stays stopped for the rest of the test; with no
        // connection, the app reports no internet.
        service.stop();
        assertEquals(login.getString(R.string.TXT_ERROR_NO_INTERNET), answerTo(login, "+16505550100", "secret1"));
    }

    @Test
    public void logsInByTextedCode() throws Exception {
        // Built through a controller so the activity can be destroyed once it has finished.
        ActivityController<LogInActivity> controller = Robolectric.buildActivity(LogInActivity.class).setup();
        LogInActivity login = controller.get();
        type(login, "+16505550101", "secret2");
        await(login::isFinishing);
        controller.destroy();
        // Takes the intent off Robolectric's queue, so a later call on this shadow sees only
        // activities started after this one.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(TextcodeActivity.class.getName(), next.getComponent().getClassName());

        TextcodeActivity textcode = Robolectric.buildActivity(TextcodeActivity.class, next).setup().get();
        // Kept so the wait below can tell when the resend has replaced the code.
        String first = service.accounts.get("16505550101").code;
        textcode.resendButtonTap(null);
        await(() -> !first.equals(service.accounts.get("16505550101").code));
        awaitQuiet();
        // The resend must not make the destroyed log-in screen start anything more.
        assertNull(shadowOf(login).getNextStartedActivity());

        ((EditText) textcode.findViewById(R.id.textCodeEditText)).setText(service.accounts.get("16505550101").code);
        textcode.logInTextCodeButtonTap(null);
        await(textcode::isFinishing);
        assertNotEquals("", savedToken());

        // A fresh code screen, apart from the log-in above, used only to test Back.
        TextcodeActivity again = Robolectric.setupActivity(TextcodeActivity.class);
        again.backButtonTap(null);
        assertEquals(LogInActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertEquals(true, again.isFinishing());
    }

    @Test
    public void eachRefusalOfTextedCodeShowsItsMessage() throws Exception {
        // Set directly because this screen starts without an intent, and each tap reads its number
        // from the shared account.
        MatchManager.account.countryCode = "1";
        MatchManager.account.nationalNumber = "6505550101";
        TextcodeActivity textcode = Robolectric.setupActivity(TextcodeActivity.class);
        String failed = textcode.getString(R.string.TXT_ERROR_LOG_IN_FAILED);
        String wrong = textcode.getString(R.string.TXT_ERROR_WRONG_PASSWORD);
        // A code has to exist first, so that the checks below test a wrong or expired code and not
        // a missing one.
        textcode.resendButtonTap(null);
        await(() -> service.accounts.get("16505550101").code != null);

        // An empty code is a malformed request, which shows the general failure and not the
        // wrong-code message.
        assertEquals(failed, answerTo(textcode, ""));
        assertEquals(wrong, answerTo(textcode, "abc"));
        // An expiry of 0 lies in the past, so even the right code is refused, with the same
        // message as a wrong one.
        service.accounts.get("16505550101").codeExpires = 0;
        assertEquals(wrong, answerTo(textcode, service.accounts.get("16505550101").code));
        // Changed after the screen is up, so this tap checks a different account, which the
        // general failure refuses.
        MatchManager.account.nationalNumber = "6505550102";
        assertEquals(failed, answerTo(textcode, "123456"));
        assertEquals("", savedToken());
    }

    @Test
    public void anAnswerThatIsNoJsonIsARefusal() throws Exception {
        answering("<html>");
        LogInActivity login = Robolectric.setupActivity(LogInActivity.class);
        // A body that is not JSON reads as no account for the password log-in, but as the general
        // failure for the code log-in below.
        assertEquals(login.getString(R.string.TXT_ERROR_NO_ACCOUNT), answerTo(login, "+16505550100", "secret1"));
        TextcodeActivity textcode = Robolectric.setupActivity(TextcodeActivity.class);
        assertEquals(textcode.getString(R.string.TXT_ERROR_LOG_IN_FAILED), answerTo(textcode, "123456"));
    }
}
