/*
 * Shows and edits one FilterOptions object through a switch, a slider and four read-only labels.
 * The switch writes useLocation and the slider writes radius, and each change is redrawn through
 * updateViews. The host activity, which must implement AutolikeListener, is told of a toggle at
 * once but of a slider value only when the drag ends. An Observable can replace the whole settings
 * object through update, which then redraws every view from it.
 */
package com.r222.studio.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.quavira.studio.FilterOptions;
import com.quavira.studio.R;

import java.util.Observable;
import java.util.Observer;

public class AutolikeFragment extends Fragment implements Observer {
    private Switch autolikeSwitch;
    private SeekBar seekBar;

    TextView smallLabel;
    TextView totalLikesLabel;
    TextView keepBigLabel;
    TextView remainingLabel;
    TextView refillLabel;


    /**
     * Starts as a default FilterOptions and is replaced as a whole, not merged, when update
     * receives a new one; the view listeners write into whichever object is current.
     */
    private FilterOptions settings = new FilterOptions();


    public AutolikeFragment() {
        // Required empty public constructor
    }


    public static AutolikeFragment newInstance() {
        AutolikeFragment fragment = new AutolikeFragment();
        return fragment;
    }

    public interface AutolikeListener {
        void onAutolikeToggled(Boolean autolikeOn);
        void onKeepBigChanged(Integer keepBig);
    }

    /**
     * Set in onAttach and cleared in onDetach, so each callback below checks it for null before
     * use.
     */
    private AutolikeListener listener;

    private void updateViews() {
        // isAdded is false before attach and after detach, so settings pushed through update at
        // those times are only stored, not drawn.
        if (this.isAdded()) {
            // Redraw the switch
            autolikeSwitch.setChecked(settings.useLocation);
            // setChecked and setProgress fire their change listeners only when the value differs;
            // here they are set to what settings already holds, so a redraw started from those
            // listeners does not loop, while one started from update passes a changed switch state
            // on to the host.
            seekBar.setProgress(settings.radius);

            if (settings.useLocation) {
                smallLabel.setText(this.getString(R.string.AUTOLIKE_ACTIVATE_SMALL_LABEL_ON));
            }
            else {
                smallLabel.setText(this.getString(R.string.AUTOLIKE_ACTIVATE_SMALL_LABEL_OFF));
            }


            totalLikesLabel.setText(String.format(this.getString(R.string.AUTOLIKE_TOTAL_LIKES), settings.minRating));
            keepBigLabel.setText(String.format(this.getString(R.string.AUTOLIKE_LIKES_KEEP_BIG_LABEL), settings.radius));
            remainingLabel.setText(String.format(this.getString(R.string.AUTOLIKE_REMAINING_LIKES), settings.minPrice, settings.maxPrice));

            // maxDistance is read as seconds and split into whole hours and leftover minutes,
            // dropping seconds: 5400 gives 1 h 30 min, 2700 gives 0 h 45 min.
            Integer hours = settings.maxDistance / 3600;
            Integer minutes = (settings.maxDistance - hours * 3600) / 60;

            // Negative input ends at zero: -4000 gives hours -1 and minutes -6 by truncating
            // division, and both are reset to 0.
            if (minutes < 0) {minutes = 0;}
            if (hours < 0) {hours = 0;}

            // The hours-and-minutes string is used only when at least one full hour is left, so
            // 2700 takes the minutes-only branch.
            if (hours > 0) {
                refillLabel.setText(String.format(this.getString(R.string.AUTOLIKE_NEXT_REFILL_H_M), hours, minutes));
            }
            else {
                refillLabel.setText(String.format(this.getString(R.string.AUTOLIKE_NEXT_REFILL_M), minutes));
            }
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any context that does not implement AutolikeListener makes attaching fail with a
        // RuntimeException.
        if (context instanceof AutolikeListener) {
            listener = (AutolikeListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_autolike, container, false);

        this.autolikeSwitch = view.findViewById(R.id.autolikeSwitch);
        if (this.autolikeSwitch != null) {
            // Set before the listener is attached, so this first value is not reported to the
            // host.
            autolikeSwitch.setChecked(settings.useLocation);
            autolikeSwitch.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
                    settings.useLocation = isChecked;
                    if (listener != null) {
                        listener.onAutolikeToggled(settings.useLocation);
                    }
                    updateViews();
                }
            });
        }

        this.seekBar = view.findViewById(R.id.seekBar);
        if (this.seekBar != null) {
            seekBar.setProgress(settings.radius);
            seekBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                    // Each intermediate position updates radius and redraws the keep label, but
                    // the host hears only in onStopTrackingTouch, once per drag.
                    settings.radius = progress;
                    updateViews();
                }
                @Override
                public void onStartTrackingTouch(SeekBar sb) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar sb) {
                    if (listener != null) {
                        listener.onKeepBigChanged(settings.radius);
                    }
                }
            });
        }

        // Set the labels
        this.smallLabel = view.findViewById(R.id.AutolikeSmallLabel);
        this.totalLikesLabel = view.findViewById(R.id.TotalLikesLabel);
        this.keepBigLabel = view.findViewById(R.id.LikesToKeepLabel);
        this.remainingLabel = view.findViewById(R.id.RemainingLikesLabel);
        this.refillLabel = view.findViewById(R.id.NextSwipesRefillLabel);
        // Runs after every label is looked up; updateViews uses all of them without null checks,
        // so the layout must supply each of these ids.
        updateViews();


        return view;
    }


    @Override
    public void onDetach() { // Close the listener on detach.
        super.onDetach();
        listener = null;
    }


    @Override
    public void onResume() {
        super.onResume();
        updateViews();
    }


    @Override
    public void update(Observable observable, Object data) {
        // Other payload types are ignored. An open panel is redrawn; call this on the UI thread.
        if(data instanceof FilterOptions) {
            settings = (FilterOptions)data;
            updateViews();
        }
    }
}
