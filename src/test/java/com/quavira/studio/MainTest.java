/*
 * Drives MainActivity under Robolectric against the MatchService held in service, from start-up
 * with or without a saved token through the match list, the autolike and batch panels, clearing
 * data and logging out. Each test seeds state before start() through shared helpers: saveLogin,
 * saveMatches with profile(id, name, age, metres, days since match, minutes since active), or
 * prefs. Results arrive after start returns, so tests poll with await or awaitQuiet rather than
 * asserting at once. The account lives in the static MatchManager.account and
 * BaseActivity.account, which tests read and replace directly, so a test that needs a new account
 * swaps it before starting the next screen.
 */
package com.quavira.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.quavira.studio.Putong.UserProfile;
import com.r222.studio.EnrollingActivities.AgreeActivity;
import com.r222.studio.EnrollingActivities.TextcodeActivity;

import io.apptik.widget.MultiSlider;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Set;

import standin.MatchService;

public class MainTest extends AppTest {

    private static ListView list(MainActivity main) {
        return (ListView) main.findViewById(R.id.matchList);
    }

    /**
     * Reads the adapter's rows in display order, so the string reflects the current sort and
     * filter; an empty list gives an empty string.
     */
    private static String names(MainActivity main) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list(main).getCount(); i++) {
            names.append(i > 0 ? "," : "").append(((UserProfile) list(main).getItemAtPosition(i)).name);
        }
        return names.toString();
    }

    /** Six matches, each with its profile loaded. */
    private static boolean loaded(MainActivity main) {
        // Six non-empty names joined by five commas: a row with an empty name fails the pattern,
        // and so does a list of five or seven.
        return names(main).matches("[^,]+(,[^,]+){5}");
    }

    @Test
    public void startWithoutTokenOpensEnrolment() {
        // Nothing is saved, so the activity forwards to the agreement screen at once without
        // waiting on the service.
        MainActivity main = start().get();
        assertEquals(AgreeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void restoredTokenTheServiceForgotSendsTheUserToLogInAgain() throws Exception {
        // A changed password: the re-login is refused, and the user is asked to log in again.
        MainActivity main = startWithForgottenToken("6505550100", "old password");
        // Forwarding waits on the service's answers, so the test polls with peek, which leaves the
        // intent in place for the get on the next line.
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(AgreeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // An account that has to confirm by text: the service texts a code, and the code screen asks for it.
        BaseActivity.account = new MatchManager();
        MainActivity again = startWithForgottenToken("6505550101", "secret2");
        await(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(TextcodeActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        // The service keys accounts by country code plus national number, "1" and "6505550101"
        // here; a stored code shows a text was requested.
        assertNotNull(service.accounts.get("16505550101").code);

        // An answer of another form to the check, then one that is no JSON to the re-login.
        BaseActivity.account = new MatchManager();
        answering("{\"message\":\"Unauthorized\"}", "<html>");
        // Only the queued answers differ from the first scenario, and the outcome is still
        // enrolment rather than the main screen.
        MainActivity third = startWithForgottenToken("6505550100", "secret1");
        await(() -> shadowOf(third).peekNextStartedActivity() != null);
        assertEquals(AgreeActivity.class.getName(), shadowOf(third).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Credentials go into MatchManager.account before start, beside a token the service does not
     * hold, so once the check fails there is something to log in again with.
     */
    private static MainActivity startWithForgottenToken(String number, String password) throws Exception {
        MatchManager.account.countryCode = "1";
        MatchManager.account.nationalNumber = number;
        MatchManager.account.password = password;
        MatchManager.account.saveToken(new JSONObject("{\"access_token\":\"forgotten\"}"), app());
        return start().get();
    }

    @Test
    public void startWithSavedTokenShowsSavedThenNewMatchesWithPictures() throws Exception {
        saveLogin();
        // u1 is 27, 500 m away, matched 3 days ago and seen 5 minutes ago.
        saveMatches(profile("u1", "Saved Alice", 27, 500, 3, 5));
        MainActivity main = start().get();
        // Right after start only the saved match shows, before any answer from the service.
        assertEquals("Saved Alice", names(main));

        // The token is checked, the timers start, and the conversations bring five more matches.
        await(() -> loaded(main));
        // The saved match keeps its saved name and its place at the top once the five new matches
        // arrive.
        assertEquals("Saved Alice,Beatrice,Camille,Fanny,Dana,Emma", names(main));
        View row = list(main).getAdapter().getView(1, null, list(main));
        assertEquals("Beatrice", ((TextView) row.findViewById(R.id.main_label)).getText());
        // The small label carries the last-seen text because the default sort mode is last seen.
        assertEquals(main.getString(R.string.TXT_RECENT), ((TextView) row.findViewById(R.id.small_label)).getText());

        // Pictures are stored in the files directory under the match id; row 1, Beatrice, is u2.
        File picture = new File(main.getFilesDir(), "u2_green.png");
        await(picture::exists);
        ImageView image = (ImageView) list(main).getAdapter().getView(1, null, list(main)).findViewById(R.id.profil_picture_84);
        // The drawable can be set after getView returns, so the test waits on this view instead of
        // checking it at once.
        await(() -> image.getDrawable() != null);
    }

    @Test
    public void sortsFiveWaysAndFiltersByName() throws Exception {
        // The token "token" is not checked, so nothing but the saved matches is shown.
        MatchManager.account.saveToken(new JSONObject("{\"access_token\":\"token\"}"), app());
        // Anna is 30, 9000 m, matched 40 days ago, seen 5 minutes ago; Bea 35, 800 m, 10 days,
        // 3000 minutes; Cleo 25, 2500 m, 2 days, 120 minutes.
        saveMatches(profile("a", "Anna", 30, 9000, 40, 5), profile("b", "Bea", 35, 800, 10, 3000),
                profile("c", "Cleo", 25, 2500, 2, 120));
        MainActivity main = start().get();
        Spinner sort = (Spinner) main.findViewById(R.id.sortSpinner);
        // Modes in turn: last seen (5, 120, 3000 minutes), distance (800, 2500, 9000 m), name, age
        // (25, 30, 35), days since the match (2, 10, 40).
        String[] expected = {"Anna,Cleo,Bea", "Bea,Cleo,Anna", "Anna,Bea,Cleo", "Cleo,Anna,Bea", "Cleo,Bea,Anna"};
        for (int mode = 0; mode < 5; mode++) {
            sort.setSelection(mode);
            // The condition is already true; the call is there for the wait itself, so the
            // spinner's selection takes effect before the names are read.
            await(() -> true);
            assertEquals(expected[mode], names(main));
        }
        ((EditText) main.findViewById(R.id.filterText)).setText("e");
        // Only names containing e remain, still in the mode 4 order the loop left selected.
        assertEquals("Cleo,Bea", names(main));
        ((EditText) main.findViewById(R.id.filterText)).setText("");
        // Clearing the text brings Anna back in the same order, so the filter does not reset the
        // sort.
        assertEquals("Cleo,Bea,Anna", names(main));
    }

    @Test
    public void autolikeLikesWhileRemainingStaysAboveKeepBigAndKeepsItsSettings() throws Exception {
        saveLogin();
        MainActivity main = start().get();
        await(() -> MatchManager.account.userId.equals("u100"));
        // The test gives the timed runs itself.
        stopTimers();
        shadowOf(main).clickMenuItem(R.id.menu_autolike);
        await(() -> main.findViewById(R.id.autolikeSwitch) != null);
        ((Switch) main.findViewById(R.id.autolikeSwitch)).setChecked(true);
        SeekBar keepBig = (SeekBar) main.findViewById(R.id.seekBar);
        keepBig.setProgress(5);
        // setProgress does not call onStopTrackingTouch, so the listener is called by hand, as the
        // end of a drag would.
        shadowOf(keepBig).getOnSeekBarChangeListener().onStopTrackingTouch(keepBig);

        BaseActivity.account.autoLikeIfEnabled(app());
        MatchService.Account account = service.accounts.get("16505550100");
        // The first run likes three profiles, leaving 17 remaining, and raises minRating to 3.
        await(() -> account.liked.size() == 3 && BaseActivity.account.autolikeData.minRating == 3);
        assertEquals(17, account.remaining);
        // A second run at 17 remaining gives no further like: the panel below still reads 3 given.
        BaseActivity.account.autoLikeIfEnabled(app());
        // The open panel redraws as the counters change.
        await(() -> text(main, R.id.RemainingLikesLabel).equals("Remaining likes: 17 of 100"));
        assertEquals("Likes given: 3", text(main, R.id.TotalLikesLabel));
        assertEquals("Likes refill in 1 h 29 min", text(main, R.id.NextSwipesRefillLabel));

        // After the restart the saved filter holds useLocation true, the seek bar's 5 as radius,
        // and the minRating of 3 the run set.
        restart();
        FilterOptions saved = BaseActivity.account.autolikeData;
        assertTrue(saved.useLocation);
        assertEquals(5, saved.radius);
        assertEquals(3, saved.minRating);
    }

    @Test
    public void batchCountsBySliderThenMessagesAndUnmatchesAfterConfirming() throws Exception {
        MainActivity main = batchScreen();
        // Every match starts selected: all six.
        assertEquals("6 matches selected", text(main, R.id.ExtraSelectedMatches));

        ((MultiSlider) main.findViewById(R.id.DistanceSeekBar)).getThumb(1).setValue(10);
        assertEquals("3 matches selected", text(main, R.id.ExtraSelectedMatches));
        assertEquals("Unmatch 3 matches", text(main, R.id.UnmatchButton));

        MatchService.Account account = service.accounts.get("16505550100");
        ((EditText) main.findViewById(R.id.MessageText)).setText("Hello");
        main.findViewById(R.id.ExtraSendMessageButton).performClick();
        // Nothing is sent until the question is confirmed.
        confirm();
        await(() -> account.messages.keySet().equals(Set.of("u1", "u2", "u6")));
        assertEquals(List.of("Hello"), account.messages.get("u6"));

        // Unmatching uses the same slider selection, so u1, u2 and u6 go and u3, u4 and u5
        // (Camille, Dana, Emma) stay.
        main.findViewById(R.id.UnmatchButton).performClick();
        confirm();
        await(() -> account.matches.equals(List.of("u3", "u4", "u5")));
        await(() -> names(main).equals("Camille,Dana,Emma"));

        // A match gone at the service leaves the list at the next conversations refresh.
        account.matches.remove("u3");
        // loadConversations is called by name with a null Location; u3 missing from the service's
        // answer removes Camille.
        call("loadConversations", new Class<?>[]{Context.class, Location.class}, app(), null);
        await(() -> names(main).equals("Dana,Emma"));
    }

    @Test
    public void staleProfilesAreReloadedAndSavedForTheNextStart() throws Exception {
        saveLogin();
        UserProfile stale = profile("u1", "Old name", 20, 500, 3, 5);
        // A fetch time at the epoch makes the saved profile old enough to be fetched again.
        stale.fetchedTime = new Date(0);
        saveMatches(stale);
        MainActivity main = start().get();
        // The fetched name Alice replaces "Old name" in the list.
        await(() -> names(main).startsWith("Alice,"));
        // What the cleanup's one-shot timer does a minute later.
        call("saveState", new Class<?>[]{Context.class}, app());

        // The restarted screen shows Alice without any wait, so the reloaded profile was saved.
        assertTrue(names(restart()).startsWith("Alice,"));
    }

    @Test
    public void clearDataEmptiesListSavedStateAndPictures() throws Exception {
        saveLogin();
        MainActivity main = start().get();
        await(() -> loaded(main));
        // Building row 0's view asks for its picture, and awaitQuiet lets it land, so there is a
        // file for clearing to remove.
        list(main).getAdapter().getView(0, null, list(main));
        awaitQuiet();
        assertTrue(main.getFilesDir().listFiles(File::isFile).length > 0);

        shadowOf(main).clickMenuItem(R.id.menu_clear);
        confirm();
        await(() -> list(main).getCount() == 0);
        // The saved match list becomes an empty JSON array rather than a missing key, and the
        // picture files go with it.
        assertEquals("[]", prefs().getString("putong_matches_all", null));
        assertEquals(0, main.getFilesDir().listFiles(File::isFile).length);
    }

    @Test
    public void logOutForgetsTokenAndOpensEnrolment() throws Exception {
        saveLogin();
        MainActivity main = start().get();
        shadowOf(main).clickMenuItem(R.id.menu_logout);
        confirm();
        // The token is kept as an empty string, not removed.
        assertEquals("", prefs().getString("account_token", null));
        assertEquals(AgreeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void questionsOpenWhileTheScreenTurnsStillAnswer() throws Exception {
        saveLogin();
        ActivityController<MainActivity> screen = start();
        await(() -> loaded(screen.get()));
        shadowOf(screen.get()).clickMenuItem(R.id.menu_batch);
        await(() -> screen.get().findViewById(R.id.UnmatchButton) != null);
        screen.get().findViewById(R.id.UnmatchButton).performClick();
        // The screen is recreated while the unmatch question is still open.
        screen.recreate();
        // The panel comes back with its sliders reset, so the question asked before only closes.
        confirm();
        awaitQuiet();
        // All six matches remain at the service.
        assertEquals(6, service.accounts.get("16505550100").matches.size());

        shadowOf(screen.get()).clickMenuItem(R.id.menu_clear);
        // The clear question asked before recreation still clears when answered, and the logout
        // question below still logs out.
        screen.recreate();
        confirm();
        assertEquals("[]", prefs().getString("putong_matches_all", null));

        shadowOf(screen.get()).clickMenuItem(R.id.menu_logout);
        screen.recreate();
        confirm();
        assertEquals("", prefs().getString("account_token", null));
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
