/*
 * Plain holder of the batch screen's bounds; a new instance, with minimums 0 and maximums 100, is
 * what AppTest passes to filterMatches to count every loaded match.
 */
package com.quavira.studio;

/**
 * The four ranges of the batch screen: weeks since last active, days since the match, distance in
 * km and age. A maximum of 100 has no upper bound, so a fresh range selects every match.
 * selectedCount holds the number of matches selected.
 */
public class SearchRange {
    public int minLastActive = 0;
    public int maxLastActive = 100;
    public int minTimeSinceMatch = 0;
    public int maxTimeSinceMatch = 100;
    public int minDistance = 0;
    public int maxDistance = 100;
    public int minAge = 0;
    public int maxAge = 100;
    public int selectedCount = 0;
}
