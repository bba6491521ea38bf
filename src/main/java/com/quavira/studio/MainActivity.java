/*
 * Connects the main screen's widgets to the shared MatchManager. It registers itself as the data
 * and account listener, restores the session and keeps the manager's location current from the
 * location service. Manager callbacks can arrive off the UI thread, so most of them go through
 * runOnUiThread before touching views; a new list replaces the local reference and is redrawn
 * through showMatches. Panel callbacks either write autolike settings back and save them, or pass
 * a SearchRange to filterMatches with two flags that choose between counting, unmatching and
 * messaging. A heatmap request is parked in pendingHeatmap while the map selector cannot yet
 * choose a provider.
 */
package com.quavira.studio;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.quavira.studio.Putong.UserProfile;
import com.r222.studio.Carto.BaiduMapActivity;
import com.r222.studio.Carto.MapProviderSelector;
import com.r222.studio.Carto.MapsActivity;
import com.r222.studio.EnrollingActivities.AgreeActivity;
import com.r222.studio.EnrollingActivities.TextcodeActivity;
import com.r222.studio.ui.AutolikeFragment;
import com.r222.studio.ui.BatchMessageFragment;
import com.r222.studio.ui.ClearDataDialogFragment;
import com.r222.studio.ui.LogOutDialogFragment;

import java.util.ArrayList;

/**
 * The main screen: the match list with its sort and name filter, the autolike and batch panels,
 * and the menu's map provider, clear data and log out.
 */
public class MainActivity extends BaseActivity implements MatchManager.DataListener, MatchManager.AccountListener,
        AutolikeFragment.AutolikeListener, BatchMessageFragment.BatchMessageListener,
        ClearDataDialogFragment.ClearDataListener, LogOutDialogFragment.LogOutListener,
        MapProviderSelector.ProviderListener, LocationListener {

    /**
     * Latest list from the manager; onMatchesChanged swaps the reference rather than editing the
     * list, and showMatches hands whatever it points at to the adapter.
     */
    private ArrayList<UserProfile> matches = new ArrayList<>();
    private MatchListAdapter adapter;
    private Spinner sortSpinner;
    private EditText filterText;
    /**
     * One instance for the whole screen, so settings pushed through onAutolikeChanged reach the
     * same panel that the menu shows.
     */
    private final AutolikeFragment autolikeFragment = AutolikeFragment.newInstance();
    private final MapProviderSelector mapSelector = new MapProviderSelector();
    /** A heatmap waiting for the country lookup. */
    private SearchRange pendingHeatmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        sortSpinner = findViewById(R.id.sortSpinner);
        filterText = findViewById(R.id.filterText);
        // The adapter starts on this list object; showMatches later resets it to whatever matches
        // points at.
        adapter = new MatchListAdapter(this, getLayoutInflater(), matches);
        ((ListView) findViewById(R.id.matchList)).setAdapter(adapter);

        // Any change of sort choice reapplies both sort and filter; the spinner position goes
        // straight to filterAndSort as the sort code.
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showMatches();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Every edit of the name filter redraws, each time starting again from the whole list, so
        // deleting letters brings matches back.
        filterText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showMatches();
            }
        });

        // Wires the selector to this screen before loading its saved provider choice; onHeatmap
        // relies on both.
        mapSelector.listener = this;
        mapSelector.loadSettings(this);

        // Both listeners are set before restoreSession so that whatever the restore reports
        // already has a receiver.
        account.dataListener = this;
        // A restored token that is refused, and a refused re-login, are answered here.
        account.accountListener = this;
        // The application context is passed because the static manager outlives this screen.
        account.restoreSession(getApplicationContext());
        // Shows the saved autolike settings at once instead of waiting for the first
        // onAutolikeChanged.
        autolikeFragment.update(null, account.autolikeData);

        // Without the location permission this only asks for it; onRequestPermissionsResult calls
        // it again after a grant.
        startLocationUpdates();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs every time the screen comes to the front, including right after onCreate, so a
        // token lost while the user was away is handled on return.
        account.onTokenMissing();
    }

    @Override
    protected void onDestroy() {
        // Location callbacks are removed right after the super call, so the system no longer holds
        // this activity as a listener.
        super.onDestroy();
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
        // Clears the account listener only while it is still this screen, so a newer screen that
        // registered itself keeps its registration.
        if (account.accountListener == this) account.accountListener = null;
    }

    /** The adapter's filter removes items, so each change starts again from the whole list. */
    private void showMatches() {
        adapter.setItems(matches);
        adapter.filterAndSort(sortSpinner.getSelectedItemPosition(), filterText.getText().toString());
        // Views refresh only after both reset and filter are done, so the list is drawn once per
        // change.
        adapter.notifyDataSetChanged();
    }

    private void startLocationUpdates() {
        // Without fine location it asks for both fine and coarse with request code 1 and stops;
        // the grant answer re-enters this method.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            return;
        }
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // getProviders(true) lists only enabled providers. Each one seeds the manager with its
        // last fix, where a later provider's fix overwrites an earlier one's, and then reports at
        // most every 60000 ms or 100 m moved.
        for (String provider : locationManager.getProviders(true)) {
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null) account.location = last;
            locationManager.requestLocationUpdates(provider, 60000, 100, this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read, which is fine location because it is listed first in the
        // request; the request code is not checked.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each fix replaces the manager's location, which onHeatmap reads as the map centre.
        account.location = location;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The map items pass 0, 1 or 2 to the selector; onHeatmap opens BaiduMapActivity for
        // provider 2 and MapsActivity for any other non-negative provider.
        switch (item.getItemId()) {
            case R.id.menu_autolike:
                showPanel(autolikeFragment);
                break;
            case R.id.menu_batch:
                // The batch panel is created new on each opening, while the autolike panel
                // instance is reused.
                showPanel(BatchMessageFragment.newInstance());
                break;
            case R.id.menu_map_auto:
                mapSelector.setMapProvider(this, 0);
                break;
            case R.id.menu_map_google:
                mapSelector.setMapProvider(this, 1);
                break;
            case R.id.menu_map_baidu:
                mapSelector.setMapProvider(this, 2);
                break;
            case R.id.menu_clear:
                // Each dialog gets this screen as its listener before show; onClearConfirmed and
                // onLogOutConfirmed below do the actual work.
                ClearDataDialogFragment clearDialog = new ClearDataDialogFragment();
                clearDialog.listener = this;
                clearDialog.show(getFragmentManager(), "ClearDataDialogFragment");
                break;
            case R.id.menu_logout:
                LogOutDialogFragment logOutDialog = new LogOutDialogFragment();
                logOutDialog.listener = this;
                logOutDialog.show(getFragmentManager(), "LogOutDialogFragment");
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void showPanel(Fragment panel) {
        // replace leaves a single panel in the container, and with no back stack entry the back
        // key does not return to the previous panel.
        getSupportFragmentManager().beginTransaction().replace(R.id.panel, panel).commit();
    }

    // MatchManager.DataListener: these may arrive on any thread.

    @Override
    public void onLoginRequired() {
        startActivity(new Intent(this, AgreeActivity.class));
    }

    @Override
    public void onTokenMissingNotice() {
        Toast.makeText(this, R.string.MAIN_LOGGED_OUT, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCountChanged(final int count) {
        // count is final so the posted Runnable can read it; the toast formats it into
        // MAIN_LOADING.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, getString(R.string.MAIN_LOADING, count), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onAutolikeChanged(final FilterOptions settings) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                autolikeFragment.update(null, settings);
            }
        });
    }

    @Override
    public void onReset() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showMatches();
            }
        });
    }

    @Override
    public void onMatchesChanged(final ArrayList<UserProfile> newList) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Takes the manager's new list as is, then redraws from it.
                matches = newList;
                showMatches();
            }
        });
    }

    // MatchManager.AccountListener, while a session is restored: a refusal asks for the log-in
    // again, a texted code opens the code screen.

    @Override
    public void onLoggedOut() {
        // Opens the code screen rather than the agreement screen that the refusals below lead to.
        startActivity(new Intent(this, TextcodeActivity.class));
    }

    @Override
    public void onNoCredentials() {
        // Missing credentials, a bad code, rate limiting, denied access and unknown errors all go
        // back through onLoginRequired to AgreeActivity.
        onLoginRequired();
    }

    @Override
    public void onInvalidCode() {
        onLoginRequired();
    }

    @Override
    public void onRateLimited() {
        onLoginRequired();
    }

    @Override
    public void onAccessDenied() {
        onLoginRequired();
    }

    @Override
    public void onUnknownError() {
        onLoginRequired();
    }

    /**
     * A successful restore, a conflict and a network error change nothing on this screen.
     */
    @Override
    public void onRestored() {
    }

    @Override
    public void onConflict() {
    }

    @Override
    public void onNetworkError() {
    }

    // AutolikeFragment.AutolikeListener

    @Override
    public void onAutolikeToggled(Boolean autolikeOn) {
        // Each panel change updates the shared settings object and saves it at once.
        account.autolikeData.useLocation = autolikeOn;
        account.saveAutolikeData(this);
    }

    @Override
    public void onKeepBigChanged(Integer keepBig) {
        account.autolikeData.radius = keepBig;
        account.saveAutolikeData(this);
    }

    // BatchMessageFragment.BatchMessageListener

    @Override
    public Integer onFilterChanged(SearchRange filter) {
        // The two flags select unmatch and message in the calls below; with both false only the
        // size of the result is returned to the panel.
        return account.filterMatches(filter, false, false, null, this).size();
    }

    @Override
    public void onUnmatch(SearchRange filter) {
        account.filterMatches(filter, true, false, null, this);
    }

    @Override
    public void onMessage(SearchRange filter, String message) {
        account.filterMatches(filter, false, true, message, this);
    }

    /**
     * Opens the map that the provider setting picks, with the selected distances around the
     * current location. When the country has to be looked up first, onProviderReady asks again.
     */
    @Override
    public void onHeatmap(SearchRange filter) {
        // With no fix yet, a new Location with coordinates 0, 0 is used as the centre.
        Location here = account.location != null ? account.location : new Location("");
        int provider = mapSelector.selectMapProvider(this, here);
        // A negative provider means the selector cannot choose yet. The range is kept for
        // onProviderReady, and any non-negative answer clears an older pending one; for example -1
        // stores filter and returns, while 1 clears it and opens MapsActivity.
        pendingHeatmap = provider < 0 ? filter : null;
        if (provider < 0) return;

        Intent intent = new Intent(this, provider == 2 ? BaiduMapActivity.class : MapsActivity.class);
        intent.putExtra("LAT", here.getLatitude());
        intent.putExtra("LNG", here.getLongitude());
        // The filterMatches result is copied into an ArrayList of integers, since this extra needs
        // one, and sent as RADIUSES.
        intent.putIntegerArrayListExtra("RADIUSES",
                new ArrayList<>(account.filterMatches(filter, false, false, null, this)));
        startActivity(intent);
    }

    @Override
    public void onProviderReady() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread; onHeatmap may again find no provider and keep the range
                // waiting.
                if (pendingHeatmap != null) onHeatmap(pendingHeatmap);
            }
        });
    }

    // The two dialogs

    @Override
    public void onClearConfirmed() {
        account.clearAll(this);
    }

    @Override
    public void onLogOutConfirmed() {
        // The manager is reset before AgreeActivity starts.
        account.resetAll(this);
        startActivity(new Intent(this, AgreeActivity.class));
    }
}
