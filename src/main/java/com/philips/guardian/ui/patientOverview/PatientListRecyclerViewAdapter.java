/*
 * Shows the same heading-and-patient rows as a RecyclerView adapter, flattening the held groups
 * into positions: each heading counts as one row, plus its children while it is expanded.
 * onCreateViewHolder chooses a heading or patient holder from the view type, which is the item's
 * Type value, and onBindViewHolder fills that holder from the item at the same position. When
 * clicked, the holders look up their item again by adapter position. A heading toggle flips the
 * group's isCollapsed flag, announces the exact range inserted or removed, saves the state in
 * shared preferences and calls the listener. updateData wraps and installs a new list and redraws
 * every row.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.philips.guardian.ISessionManager;
import com.philips.guardian.R;
import com.philips.guardian.patient.GenericPatient;
import com.philips.guardian.patient.PatientScope;
import com.philips.guardian.ui.navigation.ExpandableListItem;
import com.philips.guardian.ui.settings.PreferencesParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class PatientListRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static String TAG = "NavDrawerAdapter";
    private final PatientOverviewFragment.PatientOverviewSelectionListener mListener;
    private List<ExpandableListItem> mDisplayedData;
    private ISessionManager mSession;

    /**
     * @param data : Main list for the navigation drawer.
     */
    PatientListRecyclerViewAdapter(List<ExpandableListItem> data, PatientOverviewFragment.PatientOverviewSelectionListener listener, ISessionManager session) {
        // The wrapper is backed by the caller's list, so changes to either one are seen by the
        // other.
        mDisplayedData = Collections.synchronizedList(data);
        mListener = listener;
        mSession = session;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any type other than HEADING or CHILD, and null is what is returned then.
        RecyclerView.ViewHolder holder = null;

        LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // viewType is the integer from getItemViewType; fromInt maps it back to the Type.
        switch (ExpandableListItem.Type.fromInt(viewType)) {
            case HEADING:
                View view = vi.inflate(R.layout.navigationdrawer_heading, parent, false);
                holder = new ListHeadingViewHolder(view);
                break;
            case CHILD:
                View view2 = vi.inflate(R.layout.list_item_patient_menu, parent, false);
                holder = new PatientViewHolder(view2);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The casts below rely on onCreateViewHolder having built the matching holder for the same
        // Type, so both switches must stay in step. A child's value must be a GenericPatient.
        ExpandableListItem item = getItemForDisplayPosition(position);

        switch (item.getType()) {
            case HEADING:
                ((ListHeadingViewHolder) holder).onBindView(item);
                break;
            case CHILD:
                ((PatientViewHolder) holder).onBindView((GenericPatient) item.getValue());
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return getItemForDisplayPosition(position).getType().getValue();
    }

    @Override
    public int getItemCount() {
        // Example: heading A expanded with 2 children and heading B collapsed gives 1 + 2 + 1 = 4.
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

    // Helpers

    /**
     * Uses the position value (input parameter and maps that to the corresponding position on the adapterlist.
     * Adapterlist including the headings and the children of expanded Expandablelist headings.
     *
     * @param position : this is the position on the adapter list
     * @return the corresponding ExpandableListItem
     */
    private ExpandableListItem getItemForDisplayPosition(int position) {
        // Same walk as getItemCount. Example: A expanded with x and y, then B, maps 0 to A, 1 to
        // x, 2 to y and 3 to B; any other position logs and returns a NONE placeholder with a null
        // value.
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
        Log.e(TAG, "getItemForDisplayPosition(): unable to find item [" + position + "]. " +
                "current count: [" + i + "]");

        // This should never happen
        return new ExpandableListItem<>(null, ExpandableListItem.Type.NONE);
    }

    /**
     * Updates the adapter with a newly ordered list.
     *
     * @param data The new data.
     */
    synchronized void updateData(List<ExpandableListItem> data) {
        // Replaces the list held, leaving the caller's lists intact. The new list is wrapped like
        // the one given to the constructor.
        mDisplayedData = Collections.synchronizedList(data);
        // A full redraw, because every position may change with a new list.
        PatientListRecyclerViewAdapter.this.notifyDataSetChanged();
    }

    /**
     * A patient view depicting the caregiver color, the patient name, the bed name
     * and the patient scores as icons.
     */
    private class PatientViewHolder extends RecyclerView.ViewHolder {

        TextView bed;
        TextView patientName;
        View careGroupColor;
        LinearLayout iconView;

        /**
         * Looks up the row's views once, so each rebinding of this holder reuses them.
         */
        PatientViewHolder(View view) {
            super(view);
            bed = (TextView) view.findViewById(R.id.patient_menu_bed);
            patientName = (TextView) view.findViewById(R.id.patient_menu_patient_name);
            careGroupColor = view.findViewById(R.id.patient_menu_care_group_image);
            iconView = (LinearLayout) view.findViewById(R.id.patient_menu_icons);
        }

        void onBindView(GenericPatient patient) {
            bed.setText(patient.getLocation().getName());
            patientName.setText(patient.getDisplayName());

            // Recycled holders still carry the icons of their previous binding
            iconView.removeAllViews();
            // A null list adds no icons.
            ArrayList<Bitmap> icons = patient.getScoresAsImage();
            if (null != icons) {
                // Density is kept fractional and the pixel sizes are rounded.
                float scale = mSession.getContext().getResources().getDisplayMetrics().density;

                // Example: at density 2.0, the margin is 10 px and the icon is 32 px.
                int margin = Math.round(5 * scale);
                int iconSizePx = Math.round(16 * scale);

                for (Bitmap icon : icons) {
                    ImageView iv = new ImageView(mSession.getContext());

                    iv.setImageDrawable(new BitmapDrawable(mSession.getContext().getResources(),
                            icon));

                    LinearLayout.LayoutParams parms;
                    parms = new LinearLayout.LayoutParams(iconSizePx, iconSizePx);
                    parms.gravity = Gravity.CENTER;

                    parms.setMargins(margin, margin, margin, margin);
                    iv.setLayoutParams(parms);
                    iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    iconView.addView(iv);
                }
            }
            // The caregiver color fills the care-group view as its background.
            int color = patient.getCaregiverColor();
            careGroupColor.setBackgroundColor(color);

            // Replaced on every bind. At click time it looks up the item at the holder's current
            // adapter position, not the patient passed to this bind, and reports that item's
            // value.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Redraws only the clicked row.
                    notifyItemChanged(getAdapterPosition());
                    ExpandableListItem item = getItemForDisplayPosition(getAdapterPosition());
                    mListener.onPatientSelected((GenericPatient) item.getValue());

                }
            });
        }
    }

    /**
     * This is the heading for the patient list.
     * - It's an expandable list for 'my patients' and 'all patients'.
     * - There are both text actions as icon actions possible.
     */
    private class ListHeadingViewHolder extends RecyclerView.ViewHolder {

        TextView header_title;
        ImageView btn_expand_toggle;

        /**
         * Resolves the title and toggle views once per holder.
         */
        ListHeadingViewHolder(View view) {
            super(view);
            header_title = (TextView) view.findViewById(R.id.expandablelist_heading);
            btn_expand_toggle = (ImageView) view.findViewById(R.id.btn_expand_toggle);
        }

        /**
         * The value's toString becomes the heading text; the toggle icon shows the current
         * collapsed state.
         */
        void onBindView(ExpandableListItem item) {
            header_title.setText(item.getValue().toString());

            if (item.isCollapsed) {
                btn_expand_toggle.setImageResource(R.drawable.ic_action_next_item);
            } else {
                btn_expand_toggle.setImageResource(R.drawable.ic_action_expand);
            }

            btn_expand_toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at click time, because earlier toggles may have moved this heading
                    // since it was bound.
                    int position = getAdapterPosition();

                    ExpandableListItem item = getItemForDisplayPosition(position);

                    // The flag is flipped before notifying, so getItemCount already matches when
                    // RecyclerView applies the change. The changed range is the children that
                    // follow the heading; for example, a heading at 3 with 4 children removes, or
                    // on expand inserts, positions 4 to 7.
                    if (!item.isCollapsed) {
                        item.isCollapsed = true;
                        btn_expand_toggle.setImageResource(R.drawable.ic_action_next_item);

                        notifyItemChanged(position);
                        notifyItemRangeRemoved(position + 1, item.children.size());
                        mListener.onPatientListExpand();
                    } else {
                        item.isCollapsed = false;
                        btn_expand_toggle.setImageResource(R.drawable.ic_action_expand);

                        notifyItemChanged(position);
                        notifyItemRangeInserted(position + 1, item.children.size());
                        mListener.onPatientListExpand();
                    }
                    // The new state is stored under the heading's sub-type; other sub-types are
                    // not saved.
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
            header_title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition(); // exact position

                    ExpandableListItem item = getItemForDisplayPosition(position);

                    notifyItemChanged(position); // redraw list

                    // Only the two known sub-types report a scope; any other one only redraws.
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
        }
    }
}
