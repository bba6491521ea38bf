/*
 * Narrows a set of matches by four ranges held in one SearchRange, then hands that range to the
 * host to unmatch, message or draw a heatmap. Each slider thumb writes one bound, the host
 * activity (a BatchMessageListener, enforced in onAttach) recounts through onFilterChanged, and
 * updateViews redraws every label and button caption from the filter. The integer tag given to the
 * confirmation dialog comes back in onConfirm and selects the action. The host always receives the
 * very SearchRange object this fragment keeps editing.
 */
package com.r222.studio.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quavira.studio.R;
import com.quavira.studio.SearchRange;

import io.apptik.widget.MultiSlider;

import java.util.Observable;
import java.util.Observer;

/**
 * Edits a SearchRange with four two-thumb sliders. The listener returns a count for each filter
 * state, which is kept in selectedCount and shown on the labels and buttons. Unmatch and message first
 * ask for confirmation, while heatmap acts at once.
 */
public class BatchMessageFragment extends Fragment implements ConfirmDialogFragment.ConfirmDialogListener, Observer {
    TextView lastActiveLabel;
    TextView timeSinceMatchLabel;
    TextView distanceLabel;
    TextView ageLabel;
    TextView selectedMatchesLabel;

    Button unmatchButton;
    Button messageButton;
    Button heatmapButton;

    /**
     * Shared by all four sliders and handed to the host as the same object, so later slider moves
     * mutate what the host was given; update swaps in a different instance.
     */
    private SearchRange filter = new SearchRange();

    private MultiSlider lastActiveSlider;
    private MultiSlider timeSinceMatchSlider;
    private MultiSlider distanceSlider;
    private MultiSlider ageSlider;

    // Tags handed to the ConfirmDialog, used to check what to do when confirmed.
    private int unmatchTag = 1;
    private int messageTag = 2;

    /**
     * Read only when a message is confirmed, so the text sent is what the box holds at that
     * moment, not when the button was pressed.
     */
    private EditText messageText;


    public BatchMessageFragment() {
        // Required empty public constructor
    }


    public static BatchMessageFragment newInstance() {
        BatchMessageFragment fragment = new BatchMessageFragment();
        return fragment;
    }

    public interface BatchMessageListener {
        Integer onFilterChanged(SearchRange filter);
        void onUnmatch(SearchRange filter);
        void onMessage(SearchRange filter, String message);
        void onHeatmap(SearchRange filter);
    }

    /**
     * Set in onAttach and cleared in onDetach; every call to the host checks it for null first.
     */
    private BatchMessageListener listener;

    /**
     * Each pair of bounds feeds its slider's label, and selectedCount the count.
     */
    private void updateViews() {
        // Nothing is drawn until the fragment is added; all view fields are used without null
        // checks, so onCreateView must have found each of them.
        if (this.isAdded()) {
            lastActiveLabel.setText(String.format(this.getString(R.string.EXTRA_LAST_ACTIVE), formatLastActive(filter.minLastActive), formatLastActive(filter.maxLastActive)));
            timeSinceMatchLabel.setText(String.format(this.getString(R.string.EXTRA_DATE_MATCH), formatTimeSinceMatch(filter.minTimeSinceMatch), formatTimeSinceMatch(filter.maxTimeSinceMatch)));

            // A top distance of exactly 100 selects the KMPLUS string; any other maximum, such as
            // 99, uses the plain range string.
            if (filter.maxDistance == 100) {
                distanceLabel.setText(String.format(this.getString(R.string.EXTRA_DISTANCE_KM_KMPLUS), filter.minDistance, filter.maxDistance));
            }
            else {
                distanceLabel.setText(String.format(this.getString(R.string.EXTRA_DISTANCE_KM_KM), filter.minDistance, filter.maxDistance));
            }


            // Adapt minAge to youngest user allowed (minimum age = 18)
            Integer age_min = Math.max(filter.minAge, 18);

            // Only the label is clamped. The listener still receives the unclamped minAge.
            if (filter.maxAge == 100) {
                ageLabel.setText(String.format(this.getString(R.string.EXTRA_AGE_PLUS), age_min, filter.maxAge));
            }
            else {
                ageLabel.setText(String.format(this.getString(R.string.EXTRA_AGE), age_min, filter.maxAge));
            }


            // Zero and one share the ONE button strings and differ only in the selection label;
            // from two upward the N strings are used, e.g. a count of 5 fills all three buttons
            // and the label with 5.
            if (filter.selectedCount == 0) {
                selectedMatchesLabel.setText(this.getString(R.string.EXTRA_SELECT_NONE));
                unmatchButton.setText(String.format(this.getString(R.string.EXTRA_UNMATCH_ONE_BUTTON), filter.selectedCount));
                messageButton.setText(String.format(this.getString(R.string.EXTRA_MESSAGE_ONE_BUTTON), filter.selectedCount));
                heatmapButton.setText(String.format(this.getString(R.string.EXTRA_HEATMAP_ONE_BUTTON), filter.selectedCount));
            }
            else if (filter.selectedCount == 1) {
                selectedMatchesLabel.setText(this.getString(R.string.EXTRA_SELECT_ONE));
                unmatchButton.setText(String.format(this.getString(R.string.EXTRA_UNMATCH_ONE_BUTTON), filter.selectedCount));
                messageButton.setText(String.format(this.getString(R.string.EXTRA_MESSAGE_ONE_BUTTON), filter.selectedCount));
                heatmapButton.setText(String.format(this.getString(R.string.EXTRA_HEATMAP_ONE_BUTTON), filter.selectedCount));
            }
            else {
                selectedMatchesLabel.setText(String.format(this.getString(R.string.EXTRA_SELECT_N), filter.selectedCount));
                unmatchButton.setText(String.format(this.getString(R.string.EXTRA_UNMATCH_N_BUTTON), filter.selectedCount));
                messageButton.setText(String.format(this.getString(R.string.EXTRA_MESSAGE_N_BUTTON), filter.selectedCount));
                heatmapButton.setText(String.format(this.getString(R.string.EXTRA_HEATMAP_N_BUTTON), filter.selectedCount));
            }
        }
    }


    /**
     * Maps a week count to text by thresholds: 0 is now, 1 a single week, 2 to 3 plain weeks, 4 to
     * 7 one month (months = weeks / 4), exactly 100 the open-ended months string with 25, anything
     * else whole months, e.g. 10 weeks gives 2 months.
     */
    private String formatLastActive(int weeks) {
        int months = weeks / 4;
        // Truncating division makes months negative only for weeks of -4 or less; once clamped,
        // those values fall through to the weeks string.
        if (months < 0) {months = 0;}

        if (weeks == 0) {
            return String.format(this.getString(R.string.EXTRA_LAST_NOW));
        }
        else if (weeks == 1) {
            return String.format(this.getString(R.string.EXTRA_LAST_WEEK), weeks);
        }
        else if (months < 1) {
            return String.format(this.getString(R.string.EXTRA_LAST_WEEKS), weeks);
        }
        else if (months == 1) {
            return String.format(this.getString(R.string.EXTRA_LAST_MONTH), months);
        }
        else if (weeks == 100) {
            return String.format(this.getString(R.string.EXTRA_LAST_MONTHS_PLUS), months);
        }
        else {
            return String.format(this.getString(R.string.EXTRA_LAST_MONTHS), months);
        }
    }


    /**
     * Days under a week are shown as days, and longer spans are passed on as whole weeks with the
     * remainder dropped: 6 days stays 6 days, 30 days becomes 4 weeks and so one month, 700 days
     * becomes 100 weeks and the open-ended months string.
     */
    private String formatTimeSinceMatch(int days) {
        int weeks = days / 7;
        if (weeks < 0) {weeks = 0;}

        if (days == 0) {
            return String.format(this.getString(R.string.EXTRA_LAST_NOW));
        }
        else if (days == 1) {
            return String.format(this.getString(R.string.EXTRA_LAST_DAY), days);
        }
        else if (weeks < 1) {
            return String.format(this.getString(R.string.EXTRA_LAST_DAYS), days);
        }
        else {
            return this.formatLastActive(weeks);
        }
    }


    @Override
    public void onConfirm(int tag) {
        // The tag is the one the click handler stored in the dialog's arguments; an unknown tag
        // does nothing, and with no listener both confirmations are dropped.
        if (listener != null) {
            if (tag == messageTag) {
                listener.onMessage(this.filter, this.messageText.getText().toString());
            }
            else if (tag == unmatchTag) {
                listener.onUnmatch(this.filter);
            }
        }
    }


    public void onUnmatchClicked(View v) {
        // The question embeds the current selectedCount; dialog.listener is a plain field, so this
        // fragment only hears the answer while that dialog instance lives.
        ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(String.format(this.getString(R.string.EXTRA_UNMATCH_ASK), filter.selectedCount), this.getString(R.string.EXTRA_UNMATCH_CONFIRM), this.getString(R.string.EXTRA_NO), this.unmatchTag);
        dialog.listener = this;
        // ConfirmDialogFragment extends the framework DialogFragment, so it must be shown through
        // the activity's framework fragment manager rather than the support one this fragment
        // uses.
        dialog.show(this.getActivity().getFragmentManager(), "ErrorDialogFragment");
    }

    @Override
    public void onDecline(int tag) {
        // Do absolutely nothing
    }


    public void onMessageClicked(View v) {
        ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(String.format(this.getString(R.string.EXTRA_MESSAGE_ASK), filter.selectedCount), this.getString(R.string.EXTRA_MESSAGE_CONFIRM), this.getString(R.string.EXTRA_NO), this.messageTag);
        dialog.listener = this;
        dialog.show(this.getActivity().getFragmentManager(), "ErrorDialogFragment");
    }


    /**
     * Heatmap skips the dialog and hands the current filter straight to the host.
     */
    public void onHeatmapClicked(View v) {
        if (listener != null) {
            listener.onHeatmap(this.filter);
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any context that does not implement BatchMessageListener makes attaching fail with a
        // RuntimeException.
        if (context instanceof BatchMessageListener) {
            listener = (BatchMessageListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement BatchMessageFragmentInteractionListener");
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
        View view = inflater.inflate(R.layout.fragment_main_batchmessage, container, false);

        lastActiveLabel = view.findViewById(R.id.LastActiveDateLabel);
        timeSinceMatchLabel = view.findViewById(R.id.TimeSinceMatchLabel);
        distanceLabel = view.findViewById(R.id.DistanceLabel);
        ageLabel = view.findViewById(R.id.AgeLabel);
        selectedMatchesLabel = view.findViewById(R.id.ExtraSelectedMatches);

        unmatchButton = view.findViewById(R.id.UnmatchButton);
        messageButton = view.findViewById(R.id.ExtraSendMessageButton);
        heatmapButton = view.findViewById(R.id.ExtraHeatmapButton);

        lastActiveSlider = view.findViewById(R.id.LastActiveSeekBar);
        if (lastActiveSlider != null) {
            // Thumb 0 holds the lower bound and thumb 1 the upper; both are seeded from the filter
            // before the listener is attached, so seeding never reaches the host.
            lastActiveSlider.getThumb(0).setValue(filter.minLastActive);
            lastActiveSlider.getThumb(1).setValue(filter.maxLastActive);
            lastActiveSlider.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener() {
                @Override
                public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
                    // Any index other than 0 is taken as the maximum. Each step asks the host for
                    // a fresh count synchronously on the UI thread and then redraws, so
                    // onFilterChanged runs once per slider move.
                    if (thumbIndex == 0) {filter.minLastActive = value;}
                    else                 {filter.maxLastActive = value;}
                    if (listener != null) {
                        filter.selectedCount = listener.onFilterChanged(filter);
                    }
                    updateViews();
                }
            });
        }
        timeSinceMatchSlider = view.findViewById(R.id.TimeSinceMatchSeekBar);
        if (timeSinceMatchSlider != null) {
            timeSinceMatchSlider.getThumb(0).setValue(filter.minTimeSinceMatch);
            timeSinceMatchSlider.getThumb(1).setValue(filter.maxTimeSinceMatch);
            timeSinceMatchSlider.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener() {
                @Override
                public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
                    // Same pattern as the last-active slider, here writing the days-since-match
                    // bounds.
                    if (thumbIndex == 0) {filter.minTimeSinceMatch = value;}
                    else                 {filter.maxTimeSinceMatch = value;}
                    if (listener != null) {
                        filter.selectedCount = listener.onFilterChanged(filter);
                    }
                    updateViews();
                }
            });
        }
        distanceSlider = view.findViewById(R.id.DistanceSeekBar);
        if (distanceSlider != null) {
            distanceSlider.getThumb(0).setValue(filter.minDistance);
            distanceSlider.getThumb(1).setValue(filter.maxDistance);
            distanceSlider.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener() {
                @Override
                public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
                    // Same pattern, writing the distance bounds whose top value of 100 changes the
                    // label string.
                    if (thumbIndex == 0) {filter.minDistance = value;}
                    else                 {filter.maxDistance = value;}
                    if (listener != null) {
                        filter.selectedCount = listener.onFilterChanged(filter);
                    }
                    updateViews();
                }
            });
        }
        ageSlider = view.findViewById(R.id.AgeSeekBar);
        if (ageSlider != null) {
            ageSlider.getThumb(0).setValue(filter.minAge);
            ageSlider.getThumb(1).setValue(filter.maxAge);
            ageSlider.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener() {
                @Override
                public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
                    // Writes the raw minAge; the 18 floor applies only when the label is drawn.
                    if (thumbIndex == 0) {filter.minAge = value;}
                    else                 {filter.maxAge = value;}
                    if (listener != null) {
                        filter.selectedCount = listener.onFilterChanged(filter);
                    }
                    updateViews();
                }
            });
        }

        // Unlike the sliders, the buttons are used without a null check, so the layout must
        // provide all three.
        unmatchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onUnmatchClicked(v);
            }
        });

        messageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onMessageClicked(v);
            }
        });

        heatmapButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onHeatmapClicked(v);
            }
        });

        // Takes the first count before the first draw; onAttach runs before onCreateView, so the
        // listener is normally already set here.
        if (listener != null) {
            filter.selectedCount = listener.onFilterChanged(filter);
        }


        // Looked up before the first draw and needed by onConfirm whenever a message is confirmed.
        messageText = view.findViewById(R.id.MessageText);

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
        // Redraws from the current filter each time the fragment resumes.
        updateViews();
    }


    @Override
    public void update(Observable observable, Object data) {
        // Other payload types are ignored. The new filter is stored without redrawing or
        // recounting, so its own selectedCount is shown at the next redraw.
        if(data instanceof SearchRange) {
            filter = (SearchRange)data;
        }
    }
}
