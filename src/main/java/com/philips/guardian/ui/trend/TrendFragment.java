/*
 * Shows a server-rendered trend image for the session's selected patient and lets the user move
 * through time with buttons, taps, a seek bar and four zoom shortcut radio buttons. The visible
 * window ends at mTo and reaches back mZoomInS seconds, or back to admission when the zoom is 0.
 * Navigation code moves mTo and calls requestImage. requestImage builds a TrendParameterSet, asks
 * the session for a cached or new image and records the request in mPendingRequests under its
 * string key. A local broadcast receiver, live while the view exists, reacts to patient, vitals,
 * zoom and option changes and hands over finished images by that key. setBusy disables the
 * controls until doneLoadingBitmap or an image broadcast calls removeBusy, and no image is
 * requested until a pre-draw listener has measured the image width.
 */
package com.philips.guardian.ui.trend;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.philips.guardian.R;
import com.philips.guardian.comm.messages.MessageFactory;
import com.philips.guardian.comm.messages.entities.ZoomShortcut;
import com.philips.guardian.helper.DateTimeHelper;
import com.philips.guardian.helper.HandlerUtils;
import com.philips.guardian.helper.SessionFragment;
import com.philips.guardian.helper.Utils;
import com.philips.guardian.patient.GenericPatient;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;

/**
 * A fragment representing the trend of a specific patient.
 */
public class TrendFragment extends SessionFragment implements FocusChangeListener {

    private static final String TAG = "TrendFragment";
    /**
     * Both fields are static, so every instance of the fragment shares them and they outlive a
     * destroyed view; onDestroyView resets only the width to 0. mZoomInS is -1 until a zoom
     * shortcut has been applied, and 0 selects the whole stay since admission.
     */
    private static int mImageViewWidth, mZoomInS = -1;

    private View mImageContainer;
    private View mControlContainer;
    private TextView mNoPatientSelected;
    private TouchImageView mImageView;
    private ImageButton mButtonPreviousImage;
    private ImageButton mButtonNextImage;

    /**
     * Set from the session in updateZoomShortcuts; index i belongs to radio button i.
     */
    private List<ZoomShortcut> mZoomShortcuts;
    /**
     * Radios in layout order; a radio's position in this list is used as the index into
     * mZoomShortcuts.
     */
    private List<RadioButton> mZoomShortcutsRadios;
    private RadioGroup mZoomShortcutGroup;

    private GenericPatient mSelectedPatient;

    // variables to zoom and move in the trend image
    private GestureDetectorCompat mGestureListener;

    /**
     * Adjusted "now" from getAdjustedDateTimeNow, rounded up to a full hour with a margin; it
     * bounds the seek bar steps.
     */
    private DateTime mNow;
    /**
     * Right edge of the visible window; every navigation path moves this value before it requests
     * an image.
     */
    private DateTime mTo;

    /**
     * Set only by onIsVitalsFocusChanged; while false, shortcut messages, size-change requests and
     * zoom-change requests are skipped.
     */
    private boolean mIsViewFocused;

    private LinearLayout mWarningBar;
    private TextView mWarningText = null;

    private ProgressBar mProgressBar;

    private SwipeRefreshLayout mRefresh;

    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Requests still waiting for an image, keyed by TrendParameterSet.toString(); a TREND_IMAGE
     * broadcast is matched by comparing its hash extra against these keys.
     */
    private HashMap<String, TrendParameterSet> mPendingRequests;

    private SeekBar mSeekBar;
    private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener;
    /**
     * Times that seek bar positions stand for: progress n maps to mZoomSteps.get(n), and the bar's
     * max is kept at size - 1.
     */
    private ArrayList<DateTime> mZoomSteps;
    private TextView mSeekBarTimeHelper;
    /**
     * While true, removeBusy does nothing, so the controls stay disabled until a TREND_IMAGE
     * broadcast clears the flag.
     */
    private boolean mSetBusyAfterVitalSignsChange = false;
    /**
     * Set by requestImage; onServiceConnected uses it to choose between a first full request and a
     * refresh.
     */
    private boolean mIsGraphAlreadyRequested = false;

    // Called when the focus of this view changes
    @Override
    public void onIsVitalsFocusChanged(boolean isViewFocused) {
        mIsViewFocused = isViewFocused;
        // On gaining focus the shortcut list is requested off the main thread. If the default
        // shortcut is checked, the check is cleared; that sets the listener's lastIndex to -1, so
        // the next check of the default, which updateZoomShortcuts makes when nothing is checked,
        // counts as a change and reloads the image.
        if (isViewFocused) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    if (getSession() != null && getSession().getServer() != null) {
                        getSession().getServer().sendMessage(MessageFactory.createGraphicalTrendZoomShortcutMessage());
                    }
                }
            });
            if (getSession() != null && getSession().getServer() != null &&
                    getSelectedShortcutIndex() == getSession().getGraphicalTrendDefaultZoomShortcutIndex()) {
                mZoomShortcutGroup.clearCheck();
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_trend, container, false);
        mRefresh = (SwipeRefreshLayout) v.findViewById(R.id.trend_refresh);

        // The spinner is shown for a fixed 1500 ms however long the refresh takes; the real busy
        // state comes from setBusy and removeBusy.
        mRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLatest();
                mRefresh.setRefreshing(true);
                HandlerUtils.runDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mRefresh.setRefreshing(false);
                    }
                }, 1500);
            }

        });

        mNoPatientSelected = (TextView) v.findViewById(R.id.label_no_patient_selected);

        mImageContainer = (View) v.findViewById(R.id.trend_bitmap_container);
        mControlContainer = (View) v.findViewById(R.id.trend_control_container);

        mZoomShortcutGroup = (RadioGroup) v.findViewById(R.id.radiogroup_zoomshortcuts);
        mZoomShortcutGroup.setOnCheckedChangeListener(new ZoomShortcutOnCheckedChangeListener());
        mZoomShortcutsRadios = new ArrayList<>();
        mZoomShortcutsRadios.add((RadioButton) v.findViewById(R.id.radiobutton_zoomshortcut1));
        mZoomShortcutsRadios.add((RadioButton) v.findViewById(R.id.radiobutton_zoomshortcut2));
        mZoomShortcutsRadios.add((RadioButton) v.findViewById(R.id.radiobutton_zoomshortcut3));
        mZoomShortcutsRadios.add((RadioButton) v.findViewById(R.id.radiobutton_zoomshortcut4));

        // prepare all event listeners
        mGestureListener = new GestureDetectorCompat(getActivity(), new ImageViewGestureListener());

        // buttons to change the page
        mButtonPreviousImage = (ImageButton) v.findViewById(R.id.trend_previous_image);
        mButtonPreviousImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves back by half a window, e.g. a 3600 s zoom shifts mTo 1800 s earlier.
                // Before any shortcut is applied mZoomInS is -1, and -1 / 2 is 0 in integer
                // division, so mTo does not move.
                mTo = mTo.minusSeconds(mZoomInS / 2);
                requestImage();
            }
        });

        mButtonNextImage = (ImageButton) v.findViewById(R.id.trend_next_image);
        mButtonNextImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same half-window step as the previous button, forward in time.
                mTo = mTo.plusSeconds(mZoomInS  / 2);
                requestImage();
            }
        });

        mImageView = (TouchImageView) v.findViewById(R.id.trend_bitmap);
        mImageView.setClickable(true);
        mImageView.setFocusable(true);
        // Local pinch zoom is capped at twice the image size.
        mImageView.setMaxZoom(2);

        // use a placeholder image at the start.
        mImageView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
        // set onTouchListener which intercepts the gesture event
        mImageView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureListener.onTouchEvent(event);
            }
        });
        mImageView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // The image width is unknown until the first layout; the listener records it and triggers
        // the first request.
        mImageView.getViewTreeObserver().addOnPreDrawListener(onPreDrawListener);
        mProgressBar = (ProgressBar) v.findViewById(R.id.progress_bar_receiving_image);

        mSeekBar = (SeekBar) v.findViewById(R.id.trend_seekBar);
        mSeekBarTimeHelper = (TextView) v.findViewById(R.id.trend_seekBar_Time);

        // Dragging only updates the time label; the image is requested only when the finger is
        // lifted, in onStopTrackingTouch.
        mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mZoomSteps != null) {
                    // The progress can run past the step list when the list is rebuilt with fewer
                    // entries; the label is then left unchanged.
                    if (mZoomSteps.size() <= progress) {
                        return;
                    }
                    // The two end positions show the window edges instead of its center. With a
                    // 3600 s zoom, a first step of 08:30 is labeled 08:00 and a last step of 11:30
                    // is labeled 12:00.
                    if (progress == 0) {
                        DateTime time = mZoomSteps.get(progress);
                        time = time.minusSeconds(mZoomInS / 2).withZone(DateTimeZone.getDefault());
                        mSeekBarTimeHelper.setText(getLocalTimeFormatForSeekBar(time));
                    } else if (progress == mZoomSteps.size() - 1) {
                        DateTime time = mZoomSteps.get(progress);
                        time = time.plusSeconds(mZoomInS / 2)
                                .withZone(DateTimeZone.getDefault());
                        mSeekBarTimeHelper.setText(getLocalTimeFormatForSeekBar(time));
                    } else {
                        DateTime time = mZoomSteps.get(progress).withZone(DateTimeZone.getDefault());
                        mSeekBarTimeHelper.setText(getLocalTimeFormatForSeekBar(time));

                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mSeekBarTimeHelper.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                if (mZoomSteps != null) {
                    // Same bounds guard as in onProgressChanged; an out-of-range position requests
                    // nothing and leaves the label visible.
                    if (mZoomSteps.size() <= progress) {
                        return;
                    }
                    DateTime time = mZoomSteps.get(progress);
                    mSeekBarTimeHelper.setVisibility(View.GONE);
                    if (time != null) {
                        // The chosen step is treated as the window center, so mTo is center plus
                        // half the zoom, rounded up to the hour. A step of 10:20 with a 3600 s
                        // zoom gives 10:50, which becomes 11:00.
                        mTo = time.plusSeconds(mZoomInS / 2).hourOfDay().roundCeilingCopy();
                    } else {
                        mTo = mNow;
                    }
                    requestImage();
                }
            }
        };
        mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);

        mWarningBar = (LinearLayout) v.findViewById(R.id.warningbar);
        mWarningText = (TextView) v.findViewById(R.id.warningbar_text);
        mWarningBar.setVisibility(View.GONE);

        // Without a session this setup is left to onServiceConnected.
        if (getSession() != null){
            initializeValues();
            registerBroadcastReceiver();
            sendCreateGraphicalTrendZoomShortcutMessage();
            if(mIsViewFocused){
                refreshLatest();
            }
        }

        // Each new view starts with an empty map, so requests made for an earlier view are not
        // matched any more.
        mPendingRequests = new HashMap<String, TrendParameterSet>();
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // reset
        mImageViewWidth = 0;
        unregisterBroadcastReceiver();
        // onServiceConnected reads a null mWarningText as the sign that no view exists.
        mWarningText = null;
        mImageView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
        mImageView.getViewTreeObserver().removeOnPreDrawListener(onPreDrawListener);
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        super.onServiceConnected(componentName, iBinder);
        // Runs only while a view exists. The old receiver is unregistered first so that one
        // receiver is never registered twice.
        if (mWarningText != null) {
            if (mBroadcastReceiver != null) {
                unregisterBroadcastReceiver();
            }
            registerBroadcastReceiver();
            initializeValues();
            sendCreateGraphicalTrendZoomShortcutMessage();
        // The first connection with focus makes a full request through requestImage; later ones
        // only refresh the latest window.
        if (mIsViewFocused) {
            if (!mIsGraphAlreadyRequested) {
                requestImage();
            } else {
                refreshLatest();
            }
        }
         }
    }

    private void sendCreateGraphicalTrendZoomShortcutMessage(){
        // Sent only while focused, on a worker thread so the call to the server stays off the main
        // thread.
        if(mIsViewFocused)
        AsyncTask.execute(()-> getSession().getServer().sendMessage(MessageFactory.createGraphicalTrendZoomShortcutMessage()));
    }

    private void initializeValues() {
        // mNow is null when the session, server or time offset is missing (getAdjustedDateTimeNow
        // catches the NullPointerException); the earlier state is then kept.
        mNow = getAdjustedDateTimeNow();
        if (mNow == null) {
            return;
        }
        mTo = mNow;
        // The patient must be set before updateVisibility and updateZoomSteps, which both read
        // mSelectedPatient.
        mSelectedPatient = getSession().getSelectedPatient();
        updateVisibility();
        updateZoomSteps();
        updateZoomShortcuts();
    }

    /**
     * Without a patient all trend controls are hidden and only the notice shows; with one, the
     * image is reset to a transparent placeholder until a new image arrives.
     */
    private void updateVisibility() {
        if (mSelectedPatient == null) {
            mNoPatientSelected.setVisibility(View.VISIBLE);
            mControlContainer.setVisibility(View.GONE);
            mSeekBar.setVisibility(View.GONE);
            mImageView.setVisibility(View.INVISIBLE);
            mImageContainer.setVisibility(View.GONE);
        } else {
            mNoPatientSelected.setVisibility(View.GONE);
            mControlContainer.setVisibility(View.VISIBLE);
            mImageContainer.setVisibility(View.VISIBLE);
            mSeekBar.setVisibility(View.VISIBLE);
            mImageView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
            mImageView.setVisibility(View.VISIBLE);
            mImageView.invalidate();
        }
    }

    /**
     * setup the radio buttons of the shortcuts
     */
    private void updateZoomShortcuts() {
        List<ZoomShortcut> newZoomShortcuts = getSession().getGraphicalTrendZoomShortcuts();
        List<ZoomShortcut> oldZoomShortcuts = mZoomShortcuts;
        // The old list is kept only to compare the selected shortcut's length below.
        mZoomShortcuts = newZoomShortcuts;
        // The list is stored even when empty; the labels and the selection are then left as they
        // are.
        if (mZoomShortcutsRadios.isEmpty() || newZoomShortcuts.isEmpty()) {
            return;
        }
        // match the radio button lengths to the provided settings
        for (int i = 0; i < mZoomShortcutsRadios.size(); i++) {
            mZoomShortcutsRadios.get(i).setText(newZoomShortcuts.get(i).getLengthAsString());
        }
        int selectedShortcutIndex = getSelectedShortcutIndex();

        // if the length of the selected zoom shortcut changed, clear the check
        if (oldZoomShortcuts != null && selectedShortcutIndex != -1 && oldZoomShortcuts.size() > selectedShortcutIndex) {
            if (newZoomShortcuts.get(selectedShortcutIndex).getLengthInS() != oldZoomShortcuts.get(selectedShortcutIndex).getLengthInS()) {
                mZoomShortcutGroup.clearCheck();
            }
        } else if (selectedShortcutIndex == -1) {
            // if no button is selected, select the default and move the SeekBar to the max
            mSeekBar.setProgress(mSeekBar.getMax());
            mZoomShortcutGroup.check(mZoomShortcutsRadios.get(
                    getSession().getGraphicalTrendDefaultZoomShortcutIndex()).getId());
            mZoomShortcutGroup.invalidate();
        }
        // The group is only ever made visible here, never hidden.
        if (mSelectedPatient != null) {
            mZoomShortcutGroup.setVisibility(View.VISIBLE);
        }
    }

    private void updateZoomSteps() {
        // Steps need both the admission time and a zoom, so nothing happens before a patient and a
        // shortcut are set.
        if (mSelectedPatient == null || mZoomInS == -1) {
            return;
        }
        try {
            mZoomSteps = calculateZoomSteps(getAdjustedAdmissionTime(), mNow, mZoomInS);
            // The seek bar is changed on the main thread because this method is also reached from
            // broadcasts and delayed tasks.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    // Zoom 0 gives an empty list: the listener is detached and the bar disabled,
                    // since no position has a time. removeBusy also keeps the bar disabled for
                    // zoom 0.
                    if (mZoomSteps.size() == 0){
                        mSeekBar.setOnSeekBarChangeListener(null);
                        mSeekBar.setEnabled(false);
                        mSeekBar.setMax(mZoomSteps.size());
                    } else{
                        mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
                        mSeekBar.setMax(mZoomSteps.size() - 1);
                    }
                    mSeekBar.invalidate();
                }
            });
        }catch (InvalidParameterException e){
            Log.e(TAG, "error", e);
            getView();

        }
    }

    /**
     * Builds the seek bar times. With admission 08:00, now 12:00 and zoom 3600: trimmed range
     * 08:30 to 11:30, 3 steps of 1 h, giving 08:30, 09:00, 09:30, 10:00, 10:30, 11:00, 11:30. That
     * is 2 * steps + 1 entries of window centers and midpoints.
     */
    private ArrayList<DateTime> calculateZoomSteps(DateTime admissionTime, DateTime nowTime, int zoomInS) {
        if (admissionTime == null) {
            throw new InvalidParameterException("admissionTime");
        } else if (nowTime == null) {
            throw new InvalidParameterException("nowTime");
        } else if (admissionTime.isAfter(nowTime)) {
            throw new InvalidParameterException("nowTime [" + nowTime.toString() + "] must be later than admissionTime" + admissionTime.toString() + "]");
        }
        ArrayList<DateTime> zoomSteps = new ArrayList<>();

        if (zoomInS == 0) {
            return zoomSteps;
        }

        DateTime newAdmissionTime = admissionTime.plusSeconds(zoomInS / 2);
        DateTime newNowTime = nowTime.minusSeconds(zoomInS / 2);
        Duration stepsDurationMax = new Duration(newAdmissionTime, newNowTime);
        // The range is trimmed by half a window at both ends so that each center leaves a full
        // window inside the stay. If the trimmed range is empty or shorter than one zoom, the full
        // range is used: admission 08:00, now 09:00, zoom 3600 gives 08:00, 08:30, 09:00.
        if (newAdmissionTime.isAfter(newNowTime) || newAdmissionTime.isEqual(newNowTime) || stepsDurationMax.getStandardSeconds() < zoomInS) {
            newAdmissionTime = admissionTime;
            newNowTime = nowTime;
        }

        Duration stepsDuration = new Duration(newAdmissionTime, newNowTime);

        // Rounding up means a partial window still gets a step. The count is kept between 1 and
        // Integer.MAX_VALUE, so a zero-length range still yields one step.
        double numSteps = Math.ceil((double) stepsDuration.getStandardSeconds() / zoomInS);
        if (numSteps > Integer.MAX_VALUE) {
            Log.e(TAG, "SeekBar steps exceed int.max [" + numSteps + "]");
            numSteps = Integer.MAX_VALUE;
        } else if (numSteps < 1) {
            Log.e(TAG, "SeekBar steps below 1 [" + numSteps + "]");
            numSteps = 1;
        }
        // The range is split evenly in milliseconds, so the last added entry lands on the range
        // end up to rounding.
        stepsDuration = new Duration(stepsDuration.getMillis() / (int) numSteps);
        for (int i = 0; i < (int) numSteps; i++) {
            zoomSteps.add(newAdmissionTime.withDurationAdded(stepsDuration, i));
            zoomSteps.add(newAdmissionTime.withDurationAdded(stepsDuration, i).withDurationAdded(stepsDuration.dividedBy(2), 1));
        }
        zoomSteps.add(newAdmissionTime.withDurationAdded(stepsDuration, (int) numSteps));
        return zoomSteps;
    }

    /**
     * After a zoom change a cursor at the end or at the start stays there; otherwise it moves to
     * the step nearest the new window center.
     */
    private void calculateAndSetSeekBarCursorForNewZoomTime() {
        Pair<Integer, DateTime> pairIdDateTime = null;
        if (mSeekBar.getProgress() == mSeekBar.getMax() && mZoomSteps.size() != 0) {
            pairIdDateTime = new Pair<>(mZoomSteps.size(), mZoomSteps.get(mZoomSteps.size() - 1));
        } else if (mSeekBar.getProgress() == 0 && mZoomSteps.size() != 0) {
            pairIdDateTime = new Pair<>(0, mZoomSteps.get(0));
        } else {
            pairIdDateTime = Utils.findClosestMatch(mZoomSteps, mTo.minusSeconds(mZoomInS / 2));
        }
        setSeekBarCursor(pairIdDateTime);
    }

    private void calculateAndSetSeekBarCursor() {
        // The window center, mTo minus half the zoom, is matched to the nearest step, and the
        // match's first value becomes the seek bar progress.
        Pair<Integer, DateTime> pairIdDateTime = Utils.findClosestMatch(mZoomSteps, mTo.minusSeconds(mZoomInS / 2));
        setSeekBarCursor(pairIdDateTime);
    }

    private void setSeekBarCursor(Pair<Integer, DateTime> closestMatch) {
        // With no match the cursor stays put; setting it is posted to the main thread.
        if (closestMatch != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mSeekBar.setProgress(closestMatch.first);
                    mSeekBar.invalidate();
                }
            });
        }
    }

    private void requestImageAfterZoomTimeChange() {
        // The true flag tells the session and the cursor logic that the zoom has just changed.
        requestImage(null, null, true);
    }

    // internal wrapper to avoid having to pass multiple request parameters each time
    private void requestImage() {
        requestImage(null, null, false);
    }

    /**
     * Request a graphical trend image.  This will also check our cache, so the
     * image might have been retrieved previously.
     * @param x Has usually a value of null.  The x coordinate of a long press on the image.
     * @param y Has usually a value of null.  The y coordinate of a long press on the image.
     * @param newZoomTime select when new zoom time is set
     */
    private void requestImage(Float x, Float y, boolean newZoomTime) {

        // Returns without a request until the width is measured, mTo is set and a patient and
        // session exist; the pre-draw listener or onServiceConnected makes the request later.
        if (mImageViewWidth == 0 || mTo == null) {
            return;
        }
        if (mSelectedPatient == null) {
            return;
        }
        if (getSession() == null) {
            return;
        }
        DateTime from;
        Duration spanDuration = new Duration(0);
        // With a zoom, the window is mTo minus mZoomInS up to mTo. With zoom 0, the span is
        // admission to adjusted now: admission 08:00 and adjusted now 13:00 give 5 h, so from is
        // mTo minus 5 h.
        if (mZoomInS != 0) {
            from = mTo.minusSeconds(mZoomInS);
        } else {
            DateTime adjustedNow = getAdjustedDateTimeNow();
            if (adjustedNow == null) {
                return;
            }
            spanDuration = new Duration(getAdjustedAdmissionTime(), adjustedNow);
            from = mTo.minusSeconds((int) spanDuration.getStandardSeconds());
        }
        TrendParameterSet graphicalTrendParameterSet = new TrendParameterSet(mImageViewWidth, mImageContainer.getHeight(),
                null, mSelectedPatient.getPatientId(), from, mTo, x, y);

        // setBusy is posted before a cached image can call removeBusy; both run in post order on
        // the main looper, so the controls end up enabled.
        setBusy();
        if(!newZoomTime){
            calculateAndSetSeekBarCursor();
        } else {
            calculateAndSetSeekBarCursorForNewZoomTime();
        }
        Bitmap image;
        if (mZoomInS != 0) {
            // The currently shown bitmap is passed along with the request; a null return means the
            // image arrives later through a TREND_IMAGE broadcast.
            image = getSession().getTrendImageOrRequest(graphicalTrendParameterSet, trygetCurrentBitmap(), mZoomInS / 2, newZoomTime);
        } else {
            image = getSession().getTrendImageOrRequest(graphicalTrendParameterSet, trygetCurrentBitmap(), (int) spanDuration.getStandardSeconds(), newZoomTime);
        }

        // Recorded even when a cached image was returned, so a later broadcast with the same key
        // is still accepted.
        mPendingRequests.put(graphicalTrendParameterSet.toString(), graphicalTrendParameterSet);
        if (image != null) {
            doneLoadingBitmap(image);
        }
        mIsGraphAlreadyRequested = true;
    }

    /**
     * Unlike requestImage, the session cache is not consulted: a priority message is sent for the
     * newest window, and the image comes back through a TREND_IMAGE broadcast.
     */
    private void refreshLatest() {
        if (mImageViewWidth == 0 || mTo == null) {
            return;
        }
        if (mSelectedPatient == null) {
            return;
        }
        if (getSession() == null) {
            return;
        }
        mNow = getAdjustedDateTimeNow();
        if (mNow == null) {
            return;
        }
        // The window jumps to the present only when the cursor is at the end; a user who scrolled
        // back keeps their place.
        if (mSeekBar.getProgress() == mSeekBar.getMax() && mTo.isBefore(mNow)) {
            mTo = mNow;
        }
        updateZoomSteps();
        // The requested window ends at the later of mTo and mNow. For example, with mTo 14:00
        // after paging forward and mNow 13:00, it ends at 14:00.
        if (mTo.isAfter(mNow)) {
            mNow = mTo;
        }

        DateTime from;
        if (mZoomInS != 0) {
            from = mNow.minusSeconds(mZoomInS);
        } else {
            Duration spanDuration = new Duration(getAdjustedAdmissionTime(), mNow);
            from = mNow.minusSeconds((int) spanDuration.getStandardSeconds());
        }

        TrendParameterSet graphicalTrendParameterSet = new TrendParameterSet(mImageViewWidth, mImageContainer.getHeight(),
                null, mSelectedPatient.getPatientId(), from, mNow, null, null);

        getSession().getServer()
                .sendMessage(MessageFactory.createGraphicalTrendPriorityMessageForSelectedPatient(graphicalTrendParameterSet));
        mPendingRequests.put(graphicalTrendParameterSet.toString(), graphicalTrendParameterSet);
    }

    private void registerBroadcastReceiver() {
        mBroadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context intentContext, Intent intent) {
                // Intents without an action are ignored before the switch, which could not handle
                // a null action.
                if (intent.getAction() == null || intent.getAction().isEmpty()) {
                    return;
                }
                switch (intent.getAction()) {
                    case "com.philips.guardian.action.PATIENT_CHANGED":
                        // Patient change: the old image is dropped and all values are rebuilt for
                        // the new patient. Clearing the check lets the next check of a shortcut,
                        // made by updateZoomShortcuts when nothing is checked, reload the image.
                        mImageView.setImageDrawable(null);
                        initializeValues();
                        sendCreateGraphicalTrendZoomShortcutMessage();
                        setBusy();
                        if (mSelectedPatient != null) {
                            mZoomShortcutGroup.clearCheck();
                        }
                        break;
                    case "com.philips.guardian.action.VITAL_SIGNS_CHANGED":
                        // Reacts only to changes for the selected patient where the operation
                        // extra is true.
                        if (intent.hasExtra("com.philips.guardian.extra.VITAL_SIGNS_CHANGED_PATIENT") &&
                                mSelectedPatient != null &&
                                mSelectedPatient.getPatientId() != null &&
                                mSelectedPatient.getPatientId().equals(intent.getStringExtra("com.philips.guardian.extra.VITAL_SIGNS_CHANGED_PATIENT")) &&
                                intent.hasExtra("com.philips.guardian.extra.VITAL_SIGNS_CHANGED_OPERATION") &&
                                intent.getBooleanExtra("com.philips.guardian.extra.VITAL_SIGNS_CHANGED_OPERATION", false)) {
                            updateTrendAfterVitalsChanged();
                        }
                        break;
                    case "com.philips.guardian.action.MESSAGE_LIST_CHANGED":
                        if (intent.hasExtra("com.philips.guardian.extra.MESSAGE_LIST_CHANGED_OPERATION") &&
                                intent.getBooleanExtra("com.philips.guardian.extra.MESSAGE_LIST_CHANGED_OPERATION", false)) {
                            updateTrendAfterVitalsChanged();
                        }
                        break;
                    case "com.philips.guardian.action.TREND_ZOOM_CHANGED":
                        // update the zoomshortcuts
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                updateZoomShortcuts();
                            }
                        });
                        break;
                    case "com.philips.guardian.action.TREND_OPTIONS_CHANGED":
                        // After a 1 s delay the view is marked busy and kept busy through the flag
                        // until an image broadcast arrives; the shortcut list is also fetched
                        // again.
                        HandlerUtils.runDelayed(new Runnable() {
                            public void run() {
                                mSetBusyAfterVitalSignsChange = true;
                                setBusy();
                                refreshLatest();
                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getSession() != null && getSession().getServer() != null) {
                                            getSession().getServer().
                                                    sendMessage(MessageFactory.createGraphicalTrendZoomShortcutMessage());
                                        }
                                    }
                                });

                            }
                        }, 1000);
                        break;
                    case "com.philips.guardian.action.TREND_IMAGE":
                        // Only images this view asked for are handled. The session is asked again
                        // because the image is now available; on success the request is removed
                        // and the busy flag cleared.
                        if (intent.hasExtra("com.philips.guardian.extra.TREND_IMAGE_HASH") &&
                                mPendingRequests.containsKey(intent.getStringExtra("com.philips.guardian.extra.TREND_IMAGE_HASH"))) {
                            TrendParameterSet p = mPendingRequests.get(intent.getStringExtra("com.philips.guardian.extra.TREND_IMAGE_HASH"));
                            Bitmap image = getSession().getTrendImageOrRequest(p, trygetCurrentBitmap(), 0, false);
                            if (image != null) {
                                mPendingRequests.remove(p.toString());
                                mSetBusyAfterVitalSignsChange = false;
                                doneLoadingBitmap(image);
                            }
                        } else if (!intent.hasExtra("com.philips.guardian.extra.TREND_IMAGE_HASH")) {
                            mSetBusyAfterVitalSignsChange = false;
                            removeBusy();
                        }
                        break;
                    case "com.philips.guardian.action.LOADING_GRAPH_TREND_ZOOM_SHORTCUT_MESSAGE_STARTED":
                        // Only the progress bar is toggled here; the other controls stay as
                        // setBusy or removeBusy left them.
                        new Handler(Looper.getMainLooper()).post(() -> mProgressBar.setVisibility(View.VISIBLE));
                        break;
                    case "com.philips.guardian.action.LOADING_GRAPH_TREND_ZOOM_SHORTCUT_MESSAGE_FINISHED":
                        new Handler(Looper.getMainLooper()).post(() -> mProgressBar.setVisibility(View.INVISIBLE));
                        break;
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.philips.guardian.action.PATIENT_CHANGED");
        filter.addAction("com.philips.guardian.action.TREND_ZOOM_CHANGED");
        filter.addAction("com.philips.guardian.action.VITAL_SIGNS_CHANGED");
        filter.addAction("com.philips.guardian.action.MESSAGE_LIST_CHANGED");
        filter.addAction("com.philips.guardian.action.TREND_IMAGE");
        filter.addAction("com.philips.guardian.action.TREND_OPTIONS_CHANGED");
        filter.addAction("com.philips.guardian.action.LOADING_GRAPH_TREND_ZOOM_SHORTCUT_MESSAGE_STARTED");
        filter.addAction("com.philips.guardian.action.LOADING_GRAPH_TREND_ZOOM_SHORTCUT_MESSAGE_FINISHED");
        // LocalBroadcastManager delivers only intents sent within this process.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, filter);
    }

    private void updateTrendAfterVitalsChanged() {
        // The 1 s delay and the busy flag keep the controls disabled until the refreshed image
        // arrives, even if another path calls removeBusy in between.
        HandlerUtils.runDelayed(new Runnable() {
            public void run() {
                mSetBusyAfterVitalSignsChange = true;
                setBusy();
                refreshLatest();
            }
        }, 1000);
    }

    private void unregisterBroadcastReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * We've put everything with pixel coordinates into an ImageViewGestureListener for easy access.
     **/
    private class ImageViewGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Taps on the left third page back by half a window and taps on the right third page
         * forward; with a width of 900 px, x < 300 goes back and x > 600 goes forward. Middle taps
         * are not consumed.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (e.getX() < (float) mImageViewWidth / 3) {
                mTo = mTo.minusSeconds(mZoomInS / 2);
                requestImage();
                return true;
            } else if (e.getX() > (float) mImageViewWidth * 2 / 3) {
                mTo = mTo.plusSeconds(mZoomInS / 2);
                requestImage();
                return true;
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // A long press sends its pixel coordinates with the request, for the window currently
            // shown.
            requestImage(e.getX(), e.getY(), false);
        }
    }

    ViewTreeObserver.OnPreDrawListener onPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            // The width is 0 until measured. The listener removes itself after the first non-zero
            // width, so later size changes are not seen here. Returning true lets the frame draw.
            int current = mImageView.getMeasuredWidth();
            if (current != 0) {
                mImageView.getViewTreeObserver().removeOnPreDrawListener(this);
                if (current != mImageViewWidth) {
                    Log.d(TAG, "requesting image: size changed from [" + mImageViewWidth + "] to [" + current + "].");
                    mImageViewWidth = current;
                    if (mIsViewFocused)
                        requestImage();
                }
            }
            return true;
        }
    };

    /**
     * ZoomShortcuts consists of 4 radiobuttons
     */
    private class ZoomShortcutOnCheckedChangeListener implements RadioGroup.OnCheckedChangeListener {
        /**
         * Last applied index, so that checking the same shortcut again does not reload the image.
         */
        private int lastIndex;

        public ZoomShortcutOnCheckedChangeListener() {
            super();
            lastIndex = -1;
        }

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            try {
                int currentIndex = getSelectedShortcutIndex();
                // only change if really selected, changing will trigger a reload of the chart
                if (currentIndex != -1 && lastIndex != currentIndex) {
                    Log.d(TAG, "requesting image: zoom changed from [" + lastIndex + "] to [" + currentIndex + "].");
                    updateZoom(mZoomShortcuts.get(currentIndex).getLengthInS());
                    if (mIsViewFocused) {
                        requestImageAfterZoomTimeChange();
                    }
                }
                lastIndex = currentIndex;
            } catch (Exception e) {
                Log.e(TAG, "Radiobuttons onCheckedChanged(): " + e.getMessage());
            }
        }
    }

    /**
     * A radio counts only if its id is the group's checked id and it is checked itself; -1 means
     * none is.
     */
    private int getSelectedShortcutIndex() {
        int selectedShortcutIndex = -1;
        for (int i = 0; i < mZoomShortcutsRadios.size(); i++) {
            if (mZoomShortcutsRadios.get(i).getId() == mZoomShortcutGroup.getCheckedRadioButtonId() &&
                    mZoomShortcutsRadios.get(i).isChecked()) {
                selectedShortcutIndex = i;
            }
        }
        return selectedShortcutIndex;
    }

    /**
     * Updates the time settings for under the hood logic
     *
     * @param newZoomInS new seconds to stay on screen
     */
    private void updateZoom(int newZoomInS) {
        int previousZoomInS = mZoomInS;
        // On the first zoom there is no previous length, so the new one is used and no shift
        // results.
        if (previousZoomInS == -1) previousZoomInS = newZoomInS;

        // End and start are read before updateZoomSteps changes the seek bar max.
        boolean isAtTheEnd = (mSeekBar.getMax() == mSeekBar.getProgress());
        boolean isAtTheStart = (mSeekBar.getProgress() == 0);

        mZoomInS = newZoomInS;
        mNow = getAdjustedDateTimeNow();
        if (mNow == null) {
            return;
        }
        updateZoomSteps();
        // With zoom 0 the window always ends at adjusted now.
        if (mZoomInS == 0) {
            mTo = getAdjustedDateTimeNow();
            if (mTo == null) {
                return;
            }
        }
        if (isAtTheEnd) {
            mTo = mNow;
        } else {
            if (isAtTheStart) {
                // At the start the left edge stays fixed. With mTo 10:00, a previous zoom of 3600
                // and a new one of 7200, mTo becomes 11:00 and the left edge stays 09:00.
                mTo = mTo.minusSeconds(previousZoomInS).plusSeconds(newZoomInS);
            } else {
                // In between, the center stays fixed: center = mTo minus half the old zoom, and
                // the new mTo is that center plus half the new zoom. It is applied only when a
                // step near the center is found.
                DateTime newTo = mTo.minusSeconds(previousZoomInS / 2);
                Pair<Integer, DateTime> pairIndexFound = Utils.findClosestMatch(mZoomSteps, mTo.minusSeconds((mZoomInS) / 2));
                if (pairIndexFound != null) {
                    mTo = newTo.plusSeconds(newZoomInS / 2);
                }
            }
        }
    }

    /**
     * Posted to the main thread because callers include broadcasts and worker paths.
     */
    private void setBusy() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                setZoomShortcutsEnabled(false);
                mProgressBar.setVisibility(View.VISIBLE);
                mButtonPreviousImage.setEnabled(false);
                mButtonNextImage.setEnabled(false);
                mImageView.setEnabled(false);
                mSeekBar.setEnabled(false);
                mRefresh.setEnabled(false);
            }
        });
    }

    private void removeBusy() {
        // The flag is set by the delayed refresh tasks and cleared by TREND_IMAGE broadcasts.
        if (mSetBusyAfterVitalSignsChange) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                setZoomShortcutsEnabled(true);
                mProgressBar.setVisibility(View.GONE);
                mButtonPreviousImage.setEnabled(true);
                mButtonNextImage.setEnabled(true);
                mImageView.setEnabled(true);
                // The seek bar stays disabled for zoom 0, because that zoom has no steps.
                if (mZoomInS != 0){
                    mSeekBar.setEnabled(true);
                }
                mRefresh.setEnabled(true);
            }
        });
    }

    public void doneLoadingBitmap(Bitmap image) {
        // The warning bar is hidden first and shown again only when the image width differs from
        // the measured view width.
        mWarningBar.setVisibility(View.GONE);
        if (image == null) {
            return;
        }
        try {
            if (image.getWidth() != mImageViewWidth) {
                mWarningBar.setVisibility(View.VISIBLE);
                mWarningText.setText(this.getResources().getString(R.string.trend_scaled));
            }
        } catch (Exception e) {
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mImageView.setImageBitmap(image);
            }
        });
        Log.d(TAG, "Updated image.");
        removeBusy();
    }

    private void setZoomShortcutsEnabled(boolean enabled) {
        for (RadioButton radioButton : mZoomShortcutsRadios) {
            radioButton.setEnabled(enabled);
        }
    }

    /**
     * Server time is local time plus the server offset, advanced by 5% of the window and rounded
     * up to the hour. With zoom 3600 the margin is 180 s: 10:58 gives 11:01, then 12:00. For zoom
     * 0 the margin is 5% of the span since admission; -1 adds no margin.
     */
    private DateTime getAdjustedDateTimeNow() {
        try {
            DateTime now;
            if (mZoomInS > 0){
                now = DateTime.now().withPeriodAdded(getSession().getServer().getTimeOffset(), 1);
                now = now.plusSeconds((int) (0.05 * mZoomInS)).hourOfDay().roundCeilingCopy();
            } else if (mZoomInS == 0){
                now = DateTime.now().withPeriodAdded(getSession().getServer().getTimeOffset(), 1);
                Duration duration = new Duration(getAdjustedAdmissionTime(), now);
                now = now.
                        plusSeconds((int) (0.05 * duration.getStandardSeconds())).hourOfDay().roundCeilingCopy();
            } else {
                now = DateTime.now().withPeriodAdded(getSession().getServer().getTimeOffset(), 1)
                        .hourOfDay().roundCeilingCopy();
            }
            return now;
        } catch (NullPointerException e) {
            Log.e(TAG, "getAdjustedDateTimeNow(): " + e.getMessage());
        }
        return null;
    }

    private DateTime getAdjustedAdmissionTime() {
        // Rounded down to the hour, in step with the hour-rounded "now", so step lists start on
        // full hours.
        return mSelectedPatient.getUTCAdmissionTime().hourOfDay().roundFloorCopy();
    }

    public Bitmap trygetCurrentBitmap() {
        Drawable drawable = mImageView.getDrawable();

        // The transparent placeholder is a ColorDrawable, so this returns null until a real image
        // is shown.
        if (drawable != null && drawable instanceof BitmapDrawable) {
            Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
            if (bmp != null) return bmp;
        }
        return null;
    }

    private String getLocalTimeFormatForSeekBar(DateTime time) {
        DateTime localTime = DateTimeHelper.parseFromISOToDateTime(time.toString());
        // Full date with short time in the default locale; if formatting throws
        // IllegalArgumentException, the long date style is used instead.
        String pattern = DateTimeFormat.patternForStyle("FS", null);
        try {
            return localTime == null ? time.toString(pattern) : localTime.toString(pattern);
        } catch (IllegalArgumentException e) {
            return localTime == null ? time.toString(DateTimeFormat.patternForStyle("LS", null)) :
                    localTime.toString(DateTimeFormat.patternForStyle("LS", null));
        }
    }


}
