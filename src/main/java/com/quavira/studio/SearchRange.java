package com.quavira.studio;

/**
 * The four ranges of the batch screen: weeks since last active (score), days since the match
 * (rating), distance in km and age (price). A maximum of 100 has no upper bound, so a fresh range
 * selects every match. sortMode holds the number of matches selected.
 */
public class SearchRange {
    public int minScore = 0;
    public int maxScore = 100;
    public int minRating = 0;
    public int maxRating = 100;
    public int minDistance = 0;
    public int maxDistance = 100;
    public int minPrice = 0;
    public int maxPrice = 100;
    public int sortMode = 0;
}
