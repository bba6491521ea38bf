/*
 * Checks the agreement screen that starts enrolment: its policy text, the EULA shown when that
 * text is tapped, and the move on to log-in.
 */
package com.r222.studio.EnrollingActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.quavira.studio.AppTest;
import com.quavira.studio.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class EnrolmentTest extends AppTest {

    @Test
    public void agreeShowsDisclaimerAndEulaThenContinues() {
        AgreeActivity agree = Robolectric.setupActivity(AgreeActivity.class);
        // The text is the disclaimer string with the underlined string at its end.
        String disclaimer = ((TextView) agree.findViewById(R.id.agreementPrivavyPolicyText)).getText().toString();
        assertTrue(disclaimer.startsWith(agree.getString(R.string.ENROLL_PRIVACY_DISCLAIMER)));
        assertTrue(disclaimer.endsWith(agree.getString(R.string.ENROLL_PRIVACY_DISCLAIMER_UNDERLINE)));

        agree.findViewById(R.id.agreementPrivavyPolicyText).performClick();
        assertEquals(agree.getString(R.string.TXT_EULA), latestMessage());

        // Agreeing opens LogInActivity and finishes this screen, so going back does not return to
        // it.
        agree.logInAgreementButtonTap(null);
        Intent next = shadowOf(agree).getNextStartedActivity();
        assertEquals(LogInActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(agree.isFinishing());
    }
}
