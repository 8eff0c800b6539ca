/*
 * Renders the patient overview menu by inflating one view per entry straight into a LinearLayout
 * rather than through a list adapter. Entries are ExpandableListItems: collapsible HEADING items
 * for patient scopes and CHILD items that carry a GenericPatient. drawItems rebuilds the whole
 * layout from the current list on construction and after each change (expand or collapse, patient
 * tap, new data, progress bar visibility), so views are transient and always recreated from item
 * state. User actions flow out through the selection listener, and heading collapse state is
 * written to the default shared preferences.
 */
package com.philips.guardian.ui.patientOverview;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.philips.guardian.ISessionManager;
import com.philips.guardian.R;
import com.philips.guardian.patient.GenericPatient;
import com.philips.guardian.patient.PatientScope;
import com.philips.guardian.ui.navigation.ExpandableListItem;
import com.philips.guardian.ui.settings.PreferencesParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class PatientListAdapter {

    private static String TAG = "PatListAdapter";

    /**
     * Top-level items in display order; a heading's children are drawn only while it is expanded.
     */
    private List<ExpandableListItem> mDisplayedData;
    private final PatientOverviewFragment.PatientOverviewSelectionListener mListener;
    private final ISessionManager mSession;
    private final LinearLayout mLayout;

    /**
     * Applied to the progress bar of every heading on each redraw; starts visible.
     */
    private int mVisibility;

    PatientListAdapter(List<ExpandableListItem> patientList,
                       PatientOverviewFragment.PatientOverviewSelectionListener listener,
                       ISessionManager session,
                       LinearLayout layout) {
        mDisplayedData = Collections.synchronizedList(patientList);
        mListener = listener;
        mSession = session;
        mLayout = layout;
        mVisibility = View.VISIBLE;

        // Drawing in the constructor fills the layout as soon as the adapter exists.
        drawItems();
    }

    private void drawItems() {
        // Full rebuild: all old views are dropped, including the one whose click triggered the
        // redraw.
        mLayout.removeAllViews();
        for (ExpandableListItem item : mDisplayedData) {
            View view = getView(item);
            mLayout.addView(view);

            // children are only added for expanded items
            if (!item.isCollapsed) {
                for (Object obj : item.children) {
                    // Children that are not ExpandableListItems are skipped silently.
                    if (obj instanceof ExpandableListItem) {
                        View childView = getView((ExpandableListItem) obj);
                        mLayout.addView(childView);
                    }
                }
            }
        }
        //just make sure all the views are properly refreshed
        mLayout.invalidate();
    }

    private View getView(final ExpandableListItem item) {

        View view;
        // All inflation and resource lookups use the session's context.
        Context context = mSession.getContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        switch (item.getType()) {
            case HEADING:

                view = inflater.inflate(R.layout.navigationdrawer_heading, mLayout, false);

                TextView heading = (TextView) view.findViewById(R.id.expandablelist_heading);
                final ImageView btn_expand_toggle = (ImageView) view.findViewById(R.id.btn_expand_toggle);

                heading.setText(item.getValue().toString());
                // The icon reflects the item's state at draw time: the next-item arrow when
                // collapsed and the expand arrow when open.
                if (item.isCollapsed) {
                    btn_expand_toggle.setImageResource(R.drawable.ic_action_next_item);
                } else {
                    btn_expand_toggle.setImageResource(R.drawable.ic_action_expand);
                }
                ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.expandable_list_item_heading_progressbar);
                progressBar.setVisibility(mVisibility);

                // update Expand / Collapse
                btn_expand_toggle.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Flipping the flag and then redrawing rebuilds the list with or without
                        // this heading's children; the listener is told afterwards, so it sees the
                        // new layout.
                        if (!item.isCollapsed) {
                            item.isCollapsed = true;
                            btn_expand_toggle.setImageResource(R.drawable.ic_action_next_item);
                            drawItems();
                            mListener.onPatientListExpand();
                        } else {
                            item.isCollapsed = false;
                            btn_expand_toggle.setImageResource(R.drawable.ic_action_expand);
                            drawItems();
                            mListener.onPatientListExpand();
                        }

                        // Only MYPATIENTS and ALLPATIENTS headings store their collapsed state;
                        // other subtypes change only the on-screen state.
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mSession.getContext());

                        switch (item.getSubType()) {
                            case MYPATIENTS:
                                PreferencesParser.putMyPatientsCollapsedState(sharedPref, item.isCollapsed);
                                break;
                            case ALLPATIENTS:
                                PreferencesParser.putAllPatientsCollapsedState(sharedPref, item.isCollapsed);
                                break;
                        }
                    }
                });

                // select the patient scope of this heading
                heading.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        mLayout.invalidate();
                        // Tapping the heading text, as opposed to the arrow, selects the scope;
                        // subtypes other than the two patient scopes do nothing.
                        switch (item.getSubType()) {
                            case MYPATIENTS:
                                mListener.onPatientScopeSelected(PatientScope.myPatients);
                                break;
                            case ALLPATIENTS:
                                mListener.onPatientScopeSelected(PatientScope.allPatients);
                                break;
                        }
                    }
                });

                break;
            case CHILD:

                view = inflater.inflate(R.layout.list_item_patient_menu, mLayout, false);

                // A CHILD item must wrap a GenericPatient; anything else aborts rendering with a
                // RuntimeException.
                if (!(item.getValue() instanceof GenericPatient))
                    throw new RuntimeException("Value has to be GenericPatient");

                GenericPatient patient = (GenericPatient) item.getValue();

                // Take ALL information needed to render each list item
                TextView menu_bed = (TextView) view.findViewById(R.id.patient_menu_bed);
                TextView menu_patient_name = (TextView) view.findViewById(R.id.patient_menu_patient_name);
                View menu_care_group_image = view.findViewById(R.id.patient_menu_care_group_image);

                // Set bed
                if (patient.getLocation() != null)
                    menu_bed.setText(patient.getLocation().getName());
                // Set patient name
                menu_patient_name.setText(patient.getDisplayName());

                LinearLayout menu_icons = (LinearLayout) view.findViewById(R.id.patient_menu_icons);

                ArrayList<Bitmap> alertScores = patient.getScoresAsImage();

                // With no score bitmaps, the icon area stays empty.
                if (alertScores != null) {

                    // Density is kept as a float, and all sizes below use that factor.
                    float scale = mSession.getContext().getResources().getDisplayMetrics().density;

                    int orientation = mSession.getContext().getResources().getConfiguration().orientation;

                    // set the right height of the alert score bitmaps depending on orientation and how
                    // many bitmaps are shown at the same time so they fit properly.
                    int height;
                    // Margins are 5dp on every side, for example 10px at density 2.0.
                    int margin = (int) (5 * scale);
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        int sizeOfPortraitIcon = 44;
                        int sizeOfTwoScoresPortraitIcon = 34;
                        // Icons shrink by 4dp per score. In portrait, one score gives 44-4=40dp,
                        // two give 44-8=36dp, and three switch to the 34dp base and give
                        // 34-12=22dp. In landscape, three give 48-12=36dp.
                        if (alertScores.size() <= 2) {
                            height = sizeOfPortraitIcon - (alertScores.size() * 4);
                        } else {
                            height = sizeOfTwoScoresPortraitIcon - (alertScores.size() * 4);
                        }
                    } else {
                        int sizeOfLandscapeIcon = 48;
                        height = sizeOfLandscapeIcon - (alertScores.size() * 4);
                    }
                    // the borders of the icons should equal the margins so they fit to the screen
                    int iconSizePx = (int) (height * scale);

                    for (Bitmap image : alertScores) {
                        ImageView icon = new ImageView(mSession.getContext());
                        BitmapDrawable scoreDrawable = new BitmapDrawable(mSession.getContext().getResources(), image);
                        icon.setImageDrawable(scoreDrawable);

                        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(iconSizePx, iconSizePx);
                        llp.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
                        llp.setMargins(margin, margin, margin, margin);
                        icon.setLayoutParams(llp);
                        // FIT_CENTER scales each bitmap into the square without distortion.
                        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        menu_icons.addView(icon);
                    }
                }

                // The background color comes from the patient's caregiver color.
                menu_care_group_image.setBackgroundColor(patient.getCaregiverColor());

                // select the patient
                view.setOnClickListener(select -> {
                        // Redraws before notifying the listener of the selected patient.
                        drawItems();
                        mListener.onPatientSelected((GenericPatient) item.getValue());
                });

                // long press on the patient
                view.setOnLongClickListener(longPress-> {
                        mListener.onPatientLongPress((GenericPatient) item.getValue());
                    // Returning true consumes the long press, so no ordinary click selection
                    // follows it.
                    return true;
                });
                break;
            default:
                // Unknown types get an empty patient row with no data or listeners.
                view = inflater.inflate(R.layout.list_item_patient_menu, mLayout, false);
        }

        return view;
    }

    /**
     * Helper method to remap between the state of the data model and what is being
     * displayed in the view.
     *
     * @param position  position in the list as it is displayed to the user.
     *
     * @return  item representing the given position in the list. If the item is not found
     *          then an item of type
     *          {@link com.philips.guardian.ui.navigation.ExpandableListItem.Type.NONE}
     *          is returned instead.
     */
    private ExpandableListItem getItemForDisplayPosition(int position) {

        // Counts headings and, for expanded headings, each of their children. For example, with
        // heading A expanded with two children followed by heading B, position 0 is A, 1 and 2 are
        // A's children, and 3 is B.
        int pos = 0;
        for (ExpandableListItem data : mDisplayedData) {
            if (pos == position) {
                return data;
            }

            pos++;

            if (!data.isCollapsed) {
                for (Object child : data.children) {
                    if (pos == position && child instanceof ExpandableListItem) {
                        return (ExpandableListItem)child;
                    }
                    pos++;
                }
            }
        }

        //position out of range
        Log.e(TAG, "getItemForDisplayPosition(): unable to find item [" + position + "]. current count: [" + pos +"]");
        // Out-of-range positions are logged and answered with a placeholder item of type NONE
        // rather than null.
        return new ExpandableListItem<>(null, ExpandableListItem.Type.NONE);
    }

    synchronized void updateData(List<ExpandableListItem> data) {
        // Replaces the displayed entries with the given list and rebuilds all views from it.
        mDisplayedData.clear();
        mDisplayedData = data;
        drawItems();
    }

    public void setProgressBarVisibility(int visible) {
        // Stored rather than applied directly because heading views are recreated on each redraw;
        // for example, View.GONE hides the progress bar on every heading.
        mVisibility = visible;
        drawItems();
    }
}
