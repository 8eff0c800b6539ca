/*
 * Supplies the pages and tab icons for a view pager in one of two layouts. In the multi-patient
 * layout there is a single inbox tab. In the single-patient layout there are four fixed tabs, then
 * an audio/video tab when the selected patient's VisicaState is All, then an EWS tab when the
 * capability list contains Ews. getItem, getCount, getDrawable, getItemId and getItemPosition each
 * repeat these same conditions, so a change to one slot must be made in all of them.
 * registeredFragments tracks live fragments by item id between instantiateItem and destroyItem.
 */
package com.philips.guardian.ui.navigation;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.ViewGroup;

import androidx.legacy.app.FragmentPagerAdapter;

import com.philips.guardian.R;
import com.philips.guardian.definitions.MobileCapability;
import com.philips.guardian.patient.GenericPatient;
import com.philips.guardian.patient.VisicaState;
import com.philips.guardian.ui.equipment.AssignedEquipmentFragment;
import com.philips.guardian.ui.equipment.AvailableEquipmentFragment;
import com.philips.guardian.ui.ewsProcedure.EwsProcedureFragment;
import com.philips.guardian.ui.inbox.InboxFragment;
import com.philips.guardian.ui.patient.PatientInformationFragment;
import com.philips.guardian.ui.video.AudioVideoFragment;
import com.philips.guardian.ui.vitalsigns.VitalsFragment;

import java.util.HashMap;
import java.util.List;

class TabAdapter extends FragmentPagerAdapter {
    private final Context mContext;
    /**
     * Index of the selected page, written only by onPageChanged. getDrawable compares against it
     * to pick the active icon. It starts at 0, so the first tab shows as active before any page
     * change.
     */
    private int currentPosition;
    private boolean mIsSinglePatient = false;
    /**
     * Keyed by getItemId rather than by position, so one position can map to different entries
     * when the slot changes. Entries are added in instantiateItem and removed in destroyItem.
     */
    private HashMap<Long, Fragment> registeredFragments = new HashMap<>();
    /**
     * May be null. Every VisicaState check tests for null first, and a null patient is treated
     * like a state other than All, so no audio/video tab appears.
     */
    private GenericPatient mSelectedPatient;
    /**
     * Must not be null while single-patient mode is on, because contains is called on it directly
     * to decide whether the EWS tab exists.
     */
    private final List<MobileCapability> mCapabilities;


    TabAdapter(FragmentManager fm,
               Context context,
               List<MobileCapability> capabilityList) {
        super(fm);
        mContext = context;
        mCapabilities = capabilityList;
    }

    /**
     * Always builds a new fragment. The FragmentPagerAdapter base class calls this only when no
     * fragment tagged with getItemId(position) is already in the FragmentManager.
     */
    @Override
    public Fragment getItem(int position) {
        if (mIsSinglePatient) {
            switch (position) {
                case 0:
                    return new PatientInformationFragment();
                case 1:
                    return new InboxFragment();
                case 2:
                    return new VitalsFragment();
                case 3:
                    return new AssignedEquipmentFragment();
                // Slot 4 is shared. Audio/video takes it when the state is All; otherwise EWS
                // takes it if the capability is present. For example, with Ews and a state other
                // than All, EWS sits at 4.
                case 4:
                    if (mSelectedPatient != null && VisicaState.All == mSelectedPatient.VisicaState()) {
                        return new AudioVideoFragment();
                    }
                    if (mCapabilities.contains(MobileCapability.Ews)) {
                        return new EwsProcedureFragment();
                    }
                    // Reached only when neither extra tab applies. getCount is then 4, so position
                    // 4 lies past the end.
                    throw new IndexOutOfBoundsException("position 4 is not valid.");
                // Slot 5 exists only when both extra tabs are present, which is when getCount is
                // 6.
                case 5:
                    if (mSelectedPatient != null
                            && VisicaState.All == mSelectedPatient.VisicaState()
                            && mCapabilities.contains(MobileCapability.Ews)) {
                        return new EwsProcedureFragment();
                    }
                    throw new IndexOutOfBoundsException("position 5 is not valid.");
                default:
                    throw new IndexOutOfBoundsException("unknown tab id");
            }
        } else {
            // The multi-patient layout has only the inbox at position 0.
            if (position == 0) {
                return new InboxFragment();
            }
            throw new IndexOutOfBoundsException("unknown tab id");
        }
    }

    @Override
    public int getCount() {
        // Worked count: single-patient mode with Ews and a patient whose state is All gives 4,
        // raised to 5, then 6. With Ews but another state it gives 5. In multi-patient mode the
        // count stays 1.
        int count = 1;
        if (mIsSinglePatient) {
            count = 4;
            if (mCapabilities.contains(MobileCapability.Ews)) {
                count = 5;
            }
            if (mSelectedPatient != null
                    && VisicaState.All == mSelectedPatient.VisicaState()) {
                count = count + 1;
            }
        }
        return count;
    }

    /**
     * Titles are images only. A position with no icon gets null, either here or through
     * getDrawableForHeading.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        if (mIsSinglePatient) {
            switch (position) {
                case 0:
                    return getDrawableForHeading(getDrawable(0));
                case 1:
                    return getDrawableForHeading(getDrawable(1));
                case 2:
                    return getDrawableForHeading(getDrawable(2));
                case 3:
                    return getDrawableForHeading(getDrawable(3));
                case 4:
                    return getDrawableForHeading(getDrawable(4));
                case 5:
                    return getDrawableForHeading(getDrawable(5));
                default:
                    return null;
            }

        } else if (position == 0) {
            return getDrawableForHeading(getDrawable(0));
        }
        return null;
    }

    /**
     * Turns an icon into a one-character spannable whose only character is drawn as the image. A
     * null drawable yields a null title.
     */
    private SpannableStringBuilder getDrawableForHeading(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        SpannableStringBuilder sb = new SpannableStringBuilder(" "); // placeholder character replaced by the image
        // ImageSpan sizes and draws the image from the drawable's bounds, which start out empty.
        // Without this call the icon would take no space.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        ImageSpan span = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
        sb.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    /**
     * Only records the position. The new active icon appears the next time the pager asks
     * getPageTitle for titles.
     */
    public void onPageChanged(int position) {
        currentPosition = position;
    }

    /**
     * Returns the active or inactive variant of each tab's icon, depending on whether the position
     * equals currentPosition. Slots 4 and 5 use the same conditions as getItem, so each icon
     * matches its fragment.
     */
    private Drawable getDrawable(int position) {
        if (mIsSinglePatient) {
            switch (position) {
                case 0:
                    return currentPosition == position ? mContext.getResources().getDrawable(R.drawable.ic_patient_demographics_active_48x48) : mContext.getResources().getDrawable(R.drawable.ic_patient_demographics_48x48);
                case 1:
                    return currentPosition == position ? mContext.getResources().getDrawable(R.drawable.ic_message_active) : mContext.getResources().getDrawable(R.drawable.ic_message_48x48);
                case 2:
                    return currentPosition == position ? mContext.getResources().getDrawable(R.drawable.ic_trend_active_48x48) : mContext.getResources().getDrawable(R.drawable.ic_trend_48x48);
                case 3:
                    return currentPosition == position ? mContext.getResources().getDrawable(R.drawable.baseline_devices_black_24_active) : mContext.getResources().getDrawable(R.drawable.baseline_devices_black_24);
                case 4:
                    if (mSelectedPatient != null
                            && VisicaState.All == mSelectedPatient.VisicaState()) {
                        return currentPosition == position ? mContext.getResources().getDrawable(R.drawable.ic_camera_active_48x48_01) : mContext.getResources().getDrawable(R.drawable.ic_camera_48x48_01);
                    } else if (mCapabilities.contains(MobileCapability.Ews)) {
                        return currentPosition == position ? mContext.getResources().getDrawable(R.drawable.baseline_view_compact_black_24_active) : mContext.getResources().getDrawable(R.drawable.baseline_view_compact_black_24);
                    }
                    return null;
                case 5:
                    if (mSelectedPatient != null
                            && VisicaState.All == mSelectedPatient.VisicaState()
                            && mCapabilities.contains(MobileCapability.Ews)) {
                        return currentPosition == position ? mContext.getResources().getDrawable(R.drawable.baseline_view_compact_black_24_active) : mContext.getResources().getDrawable(R.drawable.baseline_view_compact_black_24);
                    }
                    return null;
                default:
                    return null;
            }
        } else {
            if (position == 0) {
                return currentPosition == position ? mContext.getResources().getDrawable(R.drawable.ic_message_active) : mContext.getResources().getDrawable(R.drawable.ic_message_48x48);
            }
            return null;
        }
    }

    /**
     * Accepts either a fragment or a Class, because getItemPosition accepts both.
     */
    public boolean isItemSelected(Object object, int position) {
        return position == getItemPosition(object);
    }

    /**
     * Returns resource ids. FragmentPagerAdapter uses them in fragment tags, and this class uses
     * them as registeredFragments keys. Because slot 4 returns navigation_audiovideo or
     * navigation_ews depending on which tab holds it, the base class will not reuse an audio/video
     * fragment where EWS now belongs.
     */
    @Override
    public long getItemId(int position) {
        if (mIsSinglePatient) {
            switch (position) {
                case 0:
                    return R.id.navigation_demographic;
                case 1:
                    return R.id.navigation_notifications;
                case 2:
                    return R.id.navigation_dashboard;
                case 3:
                    return R.id.navigation_equipment;
                case 4:
                    if (mSelectedPatient != null
                            && VisicaState.All == mSelectedPatient.VisicaState()) {
                        return R.id.navigation_audiovideo;
                    } else if (mCapabilities.contains(MobileCapability.Ews)) {
                        return R.id.navigation_ews;
                    }
                case 5:
                    if (mSelectedPatient != null
                            && VisicaState.All == mSelectedPatient.VisicaState()
                            && mCapabilities.contains(MobileCapability.Ews)) {
                        return R.id.navigation_ews;
                    }
                default:
                    // A position without a mapped tab uses the position itself as its id.
                    return position;
            }
        } else {
            if (position == 0) {
                return R.id.navigation_notifications;
            }
            return position;
        }
    }

    /**
     * Compares classes, given directly or taken from a fragment, and mirrors the layout above. A
     * class with no place in the current layout gets POSITION_NONE, which tells the pager to drop
     * that item.
     */
    @Override
    public int getItemPosition(Object object) {
        // A Class is used as is, null stays null and matches nothing (so the result is
        // POSITION_NONE), and any other object is replaced by its runtime class. Comparison is by
        // exact class, so subclasses do not match.
        Object type = (object == null || object instanceof Class) ? object : object.getClass();
        if (mIsSinglePatient) {
            if (type == PatientInformationFragment.class) {
                return 0;
            } else if (type == InboxFragment.class) {
                return 1;
            } else if (type == VitalsFragment.class) {
                return 2;
            } else if (type == AssignedEquipmentFragment.class) {
                return 3;
            } else if (type == AudioVideoFragment.class) {
                // Audio/video is at 4 when all six tabs exist. It is also at 4 when there are five
                // tabs and Ews is absent, since the fifth tab must then be audio/video.
                if (getCount() == 6 || (getCount() == 5 && !mCapabilities.contains(MobileCapability.Ews))) {
                    return 4;
                }
            } else if (type == EwsProcedureFragment.class) {
                // EWS moves from 4 to 5 when audio/video is also present. For example, a count of
                // 6 gives 5, and a count of 5 with Ews gives 4.
                if (getCount() == 6) {
                    return 5;
                } else if (getCount() == 5 && mCapabilities.contains(MobileCapability.Ews)) {
                    return 4;
                }
            }
        } else {
            if (type == InboxFragment.class) {
                return POSITION_UNCHANGED;
            } else if (type == AvailableEquipmentFragment.class) {
                return 1;
            }
        }
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The base class returns either a restored fragment or one made by getItem. It is stored
        // under the same id the base class used for its tag.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(getItemId(position), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The id is computed from the current layout. This finds the right entry only if the
        // layout has not changed since the fragment was registered.
        registeredFragments.remove(getItemId(position));
        super.destroyItem(container, position, object);
    }

    /**
     * Returns null for a position whose fragment is not currently instantiated.
     */
    Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(getItemId(position));
    }

    boolean getIsSinglePatient() {
        return mIsSinglePatient;
    }

    /**
     * Only assigns the flag. The pager sees the new layout the next time it queries the adapter.
     */
    void setIsSinglePatient(boolean value) {
        mIsSinglePatient = value;
    }

    void setSelectedPatient(GenericPatient patient) {
        mSelectedPatient = patient;
    }
}
