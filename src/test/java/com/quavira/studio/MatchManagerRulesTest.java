/*
 * Checks MatchManager's rules one at a time, outside any screen: which saved matches a SearchRange
 * selects, how a synced list of ids adds, drops and counts matches, which recommendations autolike
 * picks, and how a response body is decoded and read. Members without a public entry are reached
 * by name through call, or through reflection on the static matchList. Tests seed the token or
 * preferences before restoreSession or a direct call, since those read the saved state.
 */
package com.quavira.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.quavira.studio.Putong.UserProfile;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import standin.MatchService;

public class MatchManagerRulesTest extends AppTest {

    private static List<Integer> select(int minLastActive, int maxLastActive, int minTimeSinceMatch, int maxTimeSinceMatch,
                                        int minDistance, int maxDistance, int minAge, int maxAge) {
        SearchRange range = new SearchRange();
        range.minLastActive = minLastActive;
        range.maxLastActive = maxLastActive;
        range.minTimeSinceMatch = minTimeSinceMatch;
        range.maxTimeSinceMatch = maxTimeSinceMatch;
        range.minDistance = minDistance;
        range.maxDistance = maxDistance;
        range.minAge = minAge;
        range.maxAge = maxAge;
        // The values returned equal the distances passed to profile, so each assertion names the
        // kept matches by their metres.
        return BaseActivity.account.filterMatches(range, false, false, null, app());
    }

    @Test
    public void filterHoldsAllFourRangesAndAMaximumOf100HasNoBound() throws Exception {
        MatchManager.account.saveToken(new JSONObject("{\"access_token\":\"token\"}"), app());
        // weeks since active 0, 3, 200; days since the match 10, 120, 400; km 2.5, 50, 300; age 25, 40, 60
        saveMatches(profile("a", "A", 25, 2500, 10, 5), profile("b", "B", 40, 50000, 120, 3 * 7 * 1440),
                profile("c", "C", 60, 300000, 400, 200 * 7 * 1440));
        // restoreSession loads the saved token and matches into the account that filterMatches
        // reads.
        BaseActivity.account.restoreSession(app());

        // A maximum of 100 sets no upper bound, so all three pass.
        assertEquals(List.of(2500, 50000, 300000), select(0, 100, 0, 100, 0, 100, 0, 100));
        // Active between 1 and 5 weeks ago: only B, at 3 weeks.
        assertEquals(List.of(50000), select(1, 5, 0, 100, 0, 100, 0, 100));
        // C, at 200 weeks, passes a minimum of 10 because a maximum of 100 sets no upper bound.
        assertEquals(List.of(300000), select(10, 100, 0, 100, 0, 100, 0, 100));
        assertEquals(List.of(2500), select(0, 100, 0, 30, 0, 100, 0, 100));
        // At least 100 days since the match: B at 120 and C at 400.
        assertEquals(List.of(50000, 300000), select(0, 100, 100, 100, 0, 100, 0, 100));
        assertEquals(List.of(2500), select(0, 100, 0, 100, 0, 10, 0, 100));
        // 40 km or more, with no upper bound: B at 50 km and C at 300 km.
        assertEquals(List.of(50000, 300000), select(0, 100, 0, 100, 40, 100, 0, 100));
        assertEquals(List.of(50000), select(0, 100, 0, 100, 0, 100, 30, 50));
        // Ranges combine: only A is within 10 km, but at 25 it is under the age minimum of 30.
        assertEquals(List.of(), select(0, 100, 0, 100, 0, 10, 30, 100));
    }

    @SuppressWarnings("unchecked")
    private static List<String> ids() throws Exception {
        // matchList is a static field, so get(null) reads it without an instance.
        Field matches = MatchManager.class.getDeclaredField("matchList");
        matches.setAccessible(true);
        List<String> ids = new ArrayList<>();
        for (UserProfile match : (List<UserProfile>) matches.get(null)) {
            ids.add(match.id);
        }
        return ids;
    }

    private static void sync(String json) throws Exception {
        call("syncMatches", new Class<?>[]{JSONArray.class, Context.class}, new JSONArray(json), app());
    }

    @Test
    public void syncAddsNewMatchesDropsGoneOnesAndCountsOnlyTheFirst() throws Exception {
        List<Integer> counts = new ArrayList<>();
        BaseActivity.account.dataListener = new MainActivity() {
            @Override
            public void onCountChanged(int count) {
                counts.add(count);
            }
        };
        // The id -1 is left out, and a and b keep the order they came in.
        sync("[{\"id\":\"a\"},{\"id\":\"-1\"},{\"id\":\"b\"}]");
        assertEquals(List.of("a", "b"), ids());
        // a no longer comes from the service and is dropped; c is added after b.
        sync("[{\"id\":\"b\"},{\"id\":\"c\"}]");
        assertEquals(List.of("b", "c"), ids());
        // Only the first sync reports a count, 2; the second reports nothing.
        assertEquals(List.of(2), counts);
    }

    @Test
    public void autolikeBelowKeepBigLikesOnlyProfilesRecommendedOften() throws Exception {
        saveLogin();
        // commit writes synchronously, so restoreSession sees the filter and u8's saved rank.
        prefs().edit().putString("mAutolikeDataStruct", "{\"useLocation\":true,\"radius\":25}")
                .putString("putong_recos_all", "[{\"id\":\"u8\",\"rank\":3}]").commit();
        // The first timed run, right after the token is checked, fetches u7, u8 and u9.
        BaseActivity.account.restoreSession(app());
        await(() -> BaseActivity.account.autolikeData.minRating == 1);
        awaitQuiet();
        MatchService.Account account = service.accounts.get("16505550100");
        // Of u7, u8 and u9, only u8, the one with a saved rank, is liked, and minRating stays at
        // 1.
        assertEquals(Set.of("u8"), account.liked);
        assertEquals(1, BaseActivity.account.autolikeData.minRating);
    }

    private static Response answer(byte[] body, String... encodings) throws Exception {
        Response.Builder response = new Response.Builder().request(new Request.Builder().url("http://localhost/").build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK").body(ResponseBody.create(null, body));
        for (String encoding : encodings) {
            response.addHeader("Content-Encoding", encoding);
        }
        return response.build();
    }

    private static Object parse(byte[] body, String... encodings) throws Exception {
        Object parsed = call("parseBody", new Class<?>[]{Response.class}, answer(body, encodings));
        // toString lets a parsed JSON object be compared as text.
        return parsed == null ? null : parsed.toString();
    }

    @Test
    public void anAnswerThatIsNoJsonHoldsNoData() throws Exception {
        // An HTML body holds no JSON, so no users array comes back.
        assertNull(call("getDataArray", new Class<?>[]{Response.class, String.class}, answer("<html>".getBytes()), "users"));
    }

    @Test
    public void bodiesAreUnzippedOnlyWhenGzipIsTheOneEncoding() throws Exception {
        String json = "{\"code\":400}";
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // Closing the stream writes the gzip trailer, so the try block must end before toByteArray
        // is read.
        try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
            out.write(json.getBytes());
        }
        assertEquals(json, parse(zipped.toByteArray(), "gzip"));
        assertEquals(json, parse(json.getBytes()));
        // With two gzip encodings the body is not unzipped, and the zipped bytes are no JSON, so
        // the result is null.
        assertNull(parse(zipped.toByteArray(), "gzip", "gzip"));
    }
}
