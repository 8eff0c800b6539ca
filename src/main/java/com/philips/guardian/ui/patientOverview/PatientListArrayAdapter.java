/*
 * Shows group headings, each followed by its child patient rows while the heading is expanded, as
 * one flat list adapter. The row count, item lookup, position lookup and view type all walk the
 * held group list in order. Each heading counts as one row, and its children are added only while
 * its isCollapsed flag is false, so that flag decides which item sits at each flat position.
 * getView builds either a heading row, whose toggle flips the flag, saves it in the default shared
 * preferences and calls the listener, or a patient row, whose click reports the patient;
 * updateData replaces the held list and redraws.
 */
package com.philips.guardian.ui.patientOverview;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

class PatientListArrayAdapter extends ArrayAdapter<ExpandableListItem> {

    private static String TAG = "NavDrawerAdapter";
    /**
     * Receives the expand, scope and patient selection callbacks fired from the rows built in
     * getView.
     */
    private final PatientOverviewFragment.PatientOverviewSelectionListener mListener;
    /**
     * Top-level heading items in display order; each one holds its own children, so the flat
     * positions are derived from this list and not stored.
     */
    private List<ExpandableListItem> mDisplayedData;
    private ISessionManager mSession;

    /**
     * @param data : Main list for the navigation drawer.
     */
    PatientListArrayAdapter(List<ExpandableListItem> data, PatientOverviewFragment.PatientOverviewSelectionListener listener, ISessionManager session) {
        // The superclass gets the context and heading layout but no items; row content comes from
        // mDisplayedData through the overrides below.
        super(session.getContext(), R.layout.navigationdrawer_heading);
        // The synchronized wrapper is a view backed by the caller's list, so changes made through
        // either one are seen by the other.
        mDisplayedData = Collections.synchronizedList(data);
        mListener = listener;
        mSession = session;

    }

    @Override
    public int getCount() {
        // Example: heading A expanded with 3 children and heading B collapsed with 5 gives 1 + 3 +
        // 1 = 5 rows.
        int i = 0;
        for (ExpandableListItem group : mDisplayedData) {
            // Count the header
            i++;
            // Count the children
            if (!group.isCollapsed) {
                i += group.children.size();
            }
        }
        return i;
    }

    @Override
    public ExpandableListItem getItem(int position) {
        return getItemForDisplayPosition(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the hashCode of the item at that position, so ids follow ExpandableListItem's
        // hashCode rather than the position.
        return getItemForDisplayPosition(position).hashCode();
    }

    @Override
    public int getPosition(ExpandableListItem item) {
        // Walks the rows in the same order as getItemForDisplayPosition and returns the first
        // index whose item is equal. Example: A expanded with x and y, then B, gives B at 3. A
        // child of a collapsed group, or an item that is absent, falls through to 0, the first
        // heading's position.
        int i = 0;
        for (ExpandableListItem group : mDisplayedData) {

            if (item.equals(group)) {
                return i;
            } else {
                // This was not the item we're looking for. Increment position
                // counter
                i++;

                // Check the children
                if (!group.isCollapsed) {
                    for (Object child : group.children) {
                        if (item.equals(child)) {
                            return i;
                        } else {
                            i++;
                        }
                    }
                }
            }
        }

        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Final so the click listeners below act on this exact item object even if positions shift
        // after a toggle.
        final ExpandableListItem item = getItemForDisplayPosition(position);

        switch (item.getType()) {
            case HEADING:
                rowView = vi.inflate(R.layout.navigationdrawer_heading, parent, false);
                final TextView headingText = (TextView) rowView.findViewById(R.id.expandablelist_heading);
                final ImageView btn_expand_toggle = (ImageView) rowView.findViewById(R.id.btn_expand_toggle);

                headingText.setText(item.getValue().toString());

                if (item.isCollapsed) {
                    btn_expand_toggle.setImageResource(R.drawable.ic_action_next_item);
                } else {
                    btn_expand_toggle.setImageResource(R.drawable.ic_action_expand);
                }

                btn_expand_toggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The flag is changed on the shared item itself. Because getCount and
                        // every lookup read it, notifyDataSetChanged makes the list query again
                        // and hide or show this group's children. The listener gets the same
                        // onPatientListExpand call in both directions.
                        if (!item.isCollapsed) {
                            item.isCollapsed = true;
                            btn_expand_toggle.setImageResource(R.drawable.ic_action_next_item);
                            PatientListArrayAdapter.this.notifyDataSetChanged();
                            mListener.onPatientListExpand();
                        } else {
                            item.isCollapsed = false;
                            btn_expand_toggle.setImageResource(R.drawable.ic_action_expand);
                            PatientListArrayAdapter.this.notifyDataSetChanged();
                            mListener.onPatientListExpand();
                        }
                        // The new state is stored under the heading's sub-type. Headings of any
                        // other sub-type are not saved.
                        SharedPreferences prefs = PreferenceManager
                                .getDefaultSharedPreferences(mSession.getContext());

                        switch (item.getSubType()) {
                            case MYPATIENTS:
                                PreferencesParser.putMyPatientsCollapsedState(prefs, item.isCollapsed);
                                break;
                            case ALLPATIENTS:
                                PreferencesParser.putAllPatientsCollapsedState(prefs, item.isCollapsed);
                                break;
                        }
                    }
                });

                // To trigger onPatientScope callbacks from the caller to the extracted method of the caller
                headingText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Redraws, then reports the scope matching the heading; other sub-types
                        // report nothing.
                        PatientListArrayAdapter.this.notifyDataSetChanged();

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
                rowView = vi.inflate(R.layout.list_item_patient_menu, parent, false);

                // Child rows must hold a GenericPatient; any other value makes getView throw.
                if (item.getValue() instanceof GenericPatient) {
                    final GenericPatient patient = (GenericPatient) item.getValue();

                    TextView bed = (TextView) rowView.findViewById(R.id.patient_menu_bed);
                    TextView patientName = (TextView) rowView.findViewById(R.id.patient_menu_patient_name);
                    View careGroupColor = rowView.findViewById(R.id.patient_menu_care_group_image);

                    bed.setText(patient.getLocation().getName());
                    patientName.setText(patient.getDisplayName());

                    LinearLayout llIcons = (LinearLayout)rowView.findViewById(R.id.patient_menu_icons);
                    ArrayList<Bitmap> icons = patient.getScoresAsImage();
                    // A null icon list leaves the icon strip empty while name, bed and color are
                    // still shown.
                    if (null != icons) {
                        // Margins of 5dp and icons of 16dp, converted to pixels with the screen
                        // density and rounded.
                        float scale = mSession.getContext().getResources().getDisplayMetrics().density;

                        // Example: at density 1.5, the margin is round(7.5) = 8 px and the icon is
                        // round(24.0) = 24 px.
                        int margin = Math.round(5 * scale);
                        int iconSizePx = Math.round(16 * scale);

                        for (Bitmap icon : icons) {
                            ImageView iv = new ImageView(mSession.getContext());

                            iv.setImageDrawable(new BitmapDrawable(mSession.getContext().getResources(),
                                    icon));

                            LinearLayout.LayoutParams parms;
                            // Square icons at the converted size; CENTER_INSIDE fits the bitmap
                            // inside without cropping.
                            parms = new LinearLayout.LayoutParams(iconSizePx, iconSizePx);
                            parms.gravity = Gravity.CENTER;

                            parms.setMargins(margin, margin, margin, margin);
                            iv.setLayoutParams(parms);
                            iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            llIcons.addView(iv);
                        }
                    }

                    careGroupColor.setBackgroundColor(patient.getCaregiverColor());

                    rowView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PatientListArrayAdapter.this.notifyDataSetChanged();
                            // Reports the patient captured when the row was built.
                            mListener.onPatientSelected((GenericPatient) item.getValue());
                        }
                    });
                } else {
                    throw new RuntimeException("Value has to be GenericPatient");
                }
                break;
            default:
                // Rows of any other type, including the NONE placeholder returned for an
                // out-of-range position, get a bare patient row with no data or listeners.
                rowView = vi.inflate(R.layout.list_item_patient_menu, parent, false);
                break;
        }

        return rowView;
    }

    @Override
    public int getItemViewType(int position) {
        // The item's Type value is the view type, so heading and child rows are told apart by it.
        return getItemForDisplayPosition(position).getType().getValue();
    }

    // Helpers

    /**
     * Uses the position value (input parameter and maps that to the corresponding position on the adapterlist.
     * Adapterlist including the headings and the children of expanded Expandablelist headings.
     * @param position : this is the position on the adapter list
     * @return the corresponding ExpandableListItem
     */
    private ExpandableListItem getItemForDisplayPosition(int position) {
        // Counts rows in display order: a heading, then its children only if it is expanded.
        // Example: A expanded with x and y, then B collapsed, maps 0 to A, 1 to x, 2 to y and 3 to
        // B; position 4 is not found. Children are cast to ExpandableListItem.
        int i = 0;
        for (ExpandableListItem group : mDisplayedData) {

            if (i == position) {
                return group;
            } else {
                // This was not the item we're looking for. Increment position
                // counter
                i++;

                // Check the children
                if (!group.isCollapsed) {
                    for (Object child : group.children) {
                        if (i == position) {
                            return (ExpandableListItem) child;
                        } else {
                            i++;
                        }
                    }
                }
            }
        }
        // The logged count equals the total number of rows walked, which is the same value
        // getCount returns.
        Log.e(TAG, "getItemForDisplayPosition(): unable to find item [" + position + "]. " +
                "current count: [" + i + "]");

        // This should never happen
        return new ExpandableListItem<>(null, ExpandableListItem.Type.NONE);
    }

    /**
     * Updates the adapter with a newly ordered list.
     * @param data The new data.
     */
    synchronized void updateData(List<ExpandableListItem> data) {
        // Clearing empties the list held until now, which through the wrapper is the list first
        // passed in. The new list is then held as given, without the synchronized wrapper.
        mDisplayedData.clear();
        mDisplayedData = data;
        PatientListArrayAdapter.this.notifyDataSetChanged();
    }
}
