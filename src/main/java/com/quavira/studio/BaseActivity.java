/*
 * Screens extend this class to reach one static MatchManager. The tests replace that field to
 * start from a fresh manager.
 */
package com.quavira.studio;

import android.support.v7.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Base of every screen. account is the one MatchManager of the app: its constructor resets the
 * shared lists, so it is created once and every screen uses it.
 */
public class BaseActivity extends AppCompatActivity {
    public static MatchManager account = new MatchManager();

    protected FirebaseAnalytics analytics;
}
