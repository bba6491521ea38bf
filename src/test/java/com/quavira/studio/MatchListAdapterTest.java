/*
 * Exercises MatchListAdapter on its own, without an activity: filterAndSort orders the items by
 * mode, filter narrows them, and getView fills each row's subtitle to suit the current mode. names
 * reads items to see the order, and subtitle re-sorts before building a row, so the mode chosen
 * there decides the text.
 */
package com.quavira.studio;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quavira.studio.Putong.UserProfile;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class MatchListAdapterTest extends AppTest {

    private static MatchListAdapter adapter(UserProfile... profiles) {
        // List.of is immutable, and sorting and filtering change the adapter's items, so it gets a
        // mutable copy.
        return new MatchListAdapter(app(), LayoutInflater.from(app()), new ArrayList<>(List.of(profiles)));
    }

    private static String names(MatchListAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (UserProfile profile : adapter.items) {
            names.add(profile.name);
        }
        return String.join(",", names);
    }

    private static String subtitle(MatchListAdapter adapter, int mode, int row) {
        adapter.filterAndSort(mode, null);
        return ((TextView) adapter.getView(row, null, new FrameLayout(app())).findViewById(R.id.small_label)).getText().toString();
    }

    @Test
    public void equalDistancesAndAgesGoByLastSeenNamesIgnoreCaseAndFilteredItemsStayOut() {
        // anna and Bea tie on age 30 and 1000 m; Bea, whose last value is 20 against anna's 10,
        // comes first in both distance and age order.
        MatchListAdapter adapter = adapter(profile("a", "anna", 30, 1000, 5, 10),
                profile("b", "Bea", 30, 1000, 5, 20), profile("c", "Émile", 20, 500, 1, 30));
        adapter.filterAndSort(1, null);
        assertEquals("Émile,Bea,anna", names(adapter));
        adapter.filterAndSort(3, null);
        assertEquals("Émile,Bea,anna", names(adapter));
        adapter.filterAndSort(2, null);
        // Name order ignores case, so anna comes before Bea, and Émile comes after both.
        assertEquals("anna,Bea,Émile", names(adapter));

        adapter.filter("BE");
        assertEquals("Bea", names(adapter));
        // An empty filter does not bring anna or Émile back: filter works on the items already
        // left.
        adapter.filter("");
        assertEquals("Bea", names(adapter));
    }

    @Test
    public void subtitlesFollowTheSortMode() {
        MatchListAdapter adapter = adapter(profile("a", "A", 30, 800, 3, 5),
                profile("b", "B", 41, 2500, 20, 20), profile("c", "C", 52, 12000, 40, 180));
        // Last-seen values of 5, 20 and 180 minutes read as the very-recent text, the recent text
        // and "3 hours ago".
        assertEquals(app().getString(R.string.TXT_VERY_RECENT), subtitle(adapter, 0, 0));
        assertEquals(app().getString(R.string.TXT_RECENT), subtitle(adapter, 0, 1));
        assertEquals("3 hours ago", subtitle(adapter, 0, 2));
        assertEquals("3 hours ago", subtitle(adapter, 2, 2));
        assertEquals("800 m away", subtitle(adapter, 1, 0));
        // 2500 m reads as 2 km.
        assertEquals("2 km away", subtitle(adapter, 1, 1));
        assertEquals("41 years old", subtitle(adapter, 3, 1));
        assertEquals("3 days ago", subtitle(adapter, 4, 0));
    }
}
