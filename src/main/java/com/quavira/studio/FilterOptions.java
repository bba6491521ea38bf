/*
 * Plain holder of autolike state with public fields and zero defaults, so a Gson-read object with
 * missing keys keeps autolike off and every counter at zero.
 */
package com.quavira.studio;

/**
 * The autolike settings and counters, saved with Gson. useLocation switches autolike on, radius
 * is the number of likes to keep, minPrice and maxPrice hold the remaining and total likes,
 * maxDistance the seconds until the likes refill, and minRating the likes given so far.
 */
public class FilterOptions {
    public boolean useLocation = false;
    public int radius = 0;
    public int minPrice = 0;
    public int maxPrice = 0;
    public int maxDistance = 0;
    public int minRating = 0;
}
