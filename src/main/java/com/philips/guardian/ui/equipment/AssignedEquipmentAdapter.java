/*
 * Shows a list of equipment rows in a RecyclerView, binding each device's label, state image and
 * battery, connection and demo icons, and giving each row a tap or long-press action that depends
 * on the device type. Each action reports back through EquipmentAdapterListener.
 * updateEquipmentList matches the incoming list to the shown one by device id and sends removal,
 * move, insert or change notifications. Binding, counting and updating all lock the same static
 * object. A flag set through highlightFirstItem makes the next bind of position 0 fade its
 * background once. Visica taps use the patient passed to SetSelectedPatient.
 */
package com.philips.guardian.ui.equipment;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.philips.guardian.R;
import com.philips.guardian.equipment.Atlas;
import com.philips.guardian.equipment.Biosensor;
import com.philips.guardian.equipment.DeviceState;
import com.philips.guardian.equipment.EarlySense;
import com.philips.guardian.equipment.Equipment;
import com.philips.guardian.equipment.EquipmentBatteryStatus;
import com.philips.guardian.equipment.EquipmentConnectionState;
import com.philips.guardian.equipment.EquipmentImageHelper;
import com.philips.guardian.equipment.Gecko;
import com.philips.guardian.equipment.Hyperion;
import com.philips.guardian.equipment.Mx40;
import com.philips.guardian.equipment.Titan;
import com.philips.guardian.equipment.Visica;
import com.philips.guardian.patient.GenericPatient;
import com.philips.guardian.patient.VisicaState;

import java.util.ArrayList;
import java.util.List;

class AssignedEquipmentAdapter extends RecyclerView.Adapter<EquipmentViewHolder> {

    private static final int FIRST_CELL = 0;
    private static final int DEFAULT_CELL = 1;
    /**
     * Static, so every instance of this adapter shares this one lock for its list access in bind,
     * count and update.
     */
    private static final Object equipmentListLock = new Object();
    private final Context mContext;
    /**
     * Changed in place by updateEquipmentList so that it ends up in the same order as the latest
     * list passed in.
     */
    private List<Equipment> mEquipmentList = new ArrayList<>();
    /**
     * One-shot flag: the next bind of position 0 uses it and then clears it.
     */
    private boolean mHighlightFirstItem;
    /**
     * Read only when a Visica row is tapped; while it is null those taps do nothing.
     */
    private GenericPatient selectedPatient;
    private EquipmentAdapterListener mListener;

    AssignedEquipmentAdapter(Context context, EquipmentAdapterListener listener) {
        mContext = context;
        mListener = listener;
    }

    public void SetSelectedPatient(GenericPatient patient) {
        selectedPatient = patient;
    }

    @Override
    public EquipmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_equipment, parent, false);
        return new EquipmentViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final EquipmentViewHolder holder, int position) {
        synchronized (equipmentListLock) {
            // The position must be within the list, so binding has to follow the notifications
            // sent by updateEquipmentList.
            Equipment equipment = mEquipmentList.get(position);
            // A null entry skips all view setup but still gets the background handling below.
            if (equipment != null) {
                holder.label.setText(equipment.getEquipmentLabel());
                if (equipment.getStateImage() != null) {
                    holder.deviceIcon.setImageDrawable(new BitmapDrawable(mContext.getResources(),
                            equipment.getStateImage()));
                } else {
                    holder.deviceIcon.setImageDrawable(null);
                }
                // The battery percentage is turned into a status enum, and the enum is turned into
                // a drawable resource.
                holder.batteryIcon.setImageResource(EquipmentImageHelper.getBatteryImage(
                        EquipmentBatteryStatus.fromInteger(
                                equipment.getEquipmentStatus()
                                        .getBatteryStateInPercent())));
                holder.connectionIcon.setImageResource(EquipmentImageHelper.getConnectionImage(
                        EquipmentConnectionState.getByValue(
                                equipment.getEquipmentStatus().getConnectionQualityInPercent())));
                holder.demoIcon.setImageResource(EquipmentImageHelper
                        .getDemoImage(equipment.getEquipmentStatus()
                                .getCurrentDeviceState() == DeviceState.Demo));

                // Mx40 rows get no long-press action. On other rows a long press is reported only
                // while the device is assigned to a patient; returning false leaves the press
                // unhandled.
                if (!(equipment instanceof Mx40)) {
                    holder.itemView.setOnLongClickListener(v -> {
                        if (equipment.getAssignedToPatient() != null) {
                            mListener.onEquipmentSelected(equipment);
                            return true;
                        }
                        return false;
                    });
                } else {
                    // Holders are recycled, so the listener must be cleared or the row would keep
                    // the one set for an earlier device.
                    holder.itemView.setOnLongClickListener(null);
                }

                // These device types open the real-time view straight from a tap, with no menu.
                if (equipment instanceof Atlas || equipment instanceof Hyperion ||
                        equipment instanceof Titan || equipment instanceof EarlySense ||
                        equipment instanceof Gecko) {
                    holder.itemView.setOnClickListener(v -> mListener.onRealTimeViewSelected(equipment));
                } else if (equipment instanceof Biosensor) {
                    // A Biosensor tap opens a popup menu offering real-time view and calibration.
                    holder.itemView.setOnClickListener(v -> {
                        // This context overrides the theme on the popup menu to match the
                        // theme of the activity (AppTheme)
                        ContextThemeWrapper menuContext =
                                new ContextThemeWrapper(mContext, R.style.AppTheme);

                        PopupMenu popup = new PopupMenu(menuContext,holder.itemView);
                        popup.getMenuInflater().inflate(R.menu.equipment_popup, popup.getMenu());

                        popup.setOnMenuItemClickListener(menuItem -> {
                            if (menuItem.getItemId() == R.id.eq_realtime) {
                                mListener.onRealTimeViewSelected(equipment);
                            } else if (menuItem.getItemId() == R.id.eq_calibrate) {
                                mListener.onCalibrationRequested(equipment);
                            }

                            // Returns true for every menu item, including ids that neither branch
                            // matches.
                            return true;
                        });
                        popup.show();
                    });
                } else if (equipment instanceof Visica) {
                    holder.itemView.setOnClickListener(v -> {
                        // This context overrides the theme on the popup menu to match the
                        // theme of the activity (AppTheme)
                        ContextThemeWrapper menuContext =
                                new ContextThemeWrapper(mContext, R.style.AppTheme);

                        // With no selected patient the tap is ignored and no menu appears.
                        if (selectedPatient == null) {
                            return;
                        }

                        // Only when the patient's VisicaState is All does the menu offer patient
                        // video next to real-time. In every other state the tap goes straight to
                        // real-time view.
                        if(selectedPatient.VisicaState().equals(VisicaState.All)) {
                            PopupMenu popup = new PopupMenu(menuContext, holder.itemView);
                            popup.getMenuInflater().inflate(R.menu.equipment_argus_popup, popup.getMenu());

                            popup.setOnMenuItemClickListener(menuItem -> {
                                if (menuItem.getItemId() == R.id.eq_patientvideo) {
                                    mListener.onPatientVideoRequested(equipment);
                                } else if (menuItem.getItemId() == R.id.eq_patientvideo_realtime) {
                                    mListener.onRealTimeViewSelected(equipment);
                                }

                                return true;
                            });
                            popup.show();
                        }else{
                            mListener.onRealTimeViewSelected(equipment);
                        }
                    });
                } else {
                    // Other device types drop any click listener left on a recycled holder.
                    if (holder.itemView.hasOnClickListeners()) {
                        holder.itemView.setOnClickListener(null);
                    }
                }
            }

            // Trigger highlight based on highlightFirstItem
            if (mHighlightFirstItem && getItemViewType(position) == FIRST_CELL) {
                // Position 0 fades from grey to the normal list background through
                // MyCustomColorChanger with the value 2000. The flag is then cleared so that later
                // binds of the first row do not replay the fade. Every other bind sets the plain
                // background, which also resets a holder recycled from the highlighted row.
                final int startColor = ContextCompat.getColor(mContext, R.color.grey);
                final int endColor = ContextCompat.getColor(mContext, R.color.ColorBackgroundListItem);

                MyCustomColorChanger changer = new MyCustomColorChanger(holder.layout, 2000, startColor, endColor);
                changer.applyColorChange();

                mHighlightFirstItem = false;
            } else {
                holder.layout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.ColorBackgroundListItem));
            }
        }
    }

    @Override
    public int getItemCount() {
        synchronized (equipmentListLock) {
            if (mEquipmentList != null) {
                return mEquipmentList.size();
            } else {
                return 0;
            }
        }
    }

    /**
     * Locks both this instance and the shared static lock. A null list counts as empty, so every
     * current row is removed. Example: shown [A,B,C], new [C,A,D]. B is missing, so it is removed
     * at 1, giving [A,C]. For i=0, C is found at j=1, moved to 0 with notifyItemMoved(1,0), giving
     * [C,A]. For i=1, A is already at 1. For i=2, D is not found, so it is inserted at 2 with
     * notifyItemInserted(2).
     */
    synchronized void updateEquipmentList(List<Equipment> equipmentList) {
        if (equipmentList == null) {
            equipmentList = new ArrayList<>();
        }
        synchronized (equipmentListLock) {
            ArrayList<Equipment> equipmentsToBeRemoved = new ArrayList<>();
            // First pass: gather the shown devices whose id is missing from the new list. They are
            // collected first so that removing them does not shift this loop's indices.
            for (int i = 0; i < mEquipmentList.size(); i++) {
                Equipment equipment = mEquipmentList.get(i);

                boolean foundInNewList = false;
                for (int j = 0; j < equipmentList.size(); j++) {
                    Equipment newEquipment = equipmentList.get(j);
                    if (equipment.getDeviceId().equals(newEquipment.getDeviceId())) {
                        foundInNewList = true;
                        break;
                    }
                }

                if (!foundInNewList) {
                    equipmentsToBeRemoved.add(equipment);
                }
            }

            for (Equipment equipment : equipmentsToBeRemoved) {
                // The index is looked up again for each removal because earlier removals shift
                // later entries.
                int index = mEquipmentList.indexOf(equipment);
                mEquipmentList.remove(index);
                notifyItemRemoved(index);
            }

            // Second pass walks the new list in order. After step i, entries 0..i of the shown
            // list hold new items 0..i.
            for (int i = 0; i < equipmentList.size(); i++) {
                Equipment newEquipment = equipmentList.get(i);

                boolean foundItem = false;
                for (int j = 0; j < mEquipmentList.size(); j++) {
                    Equipment oldEquipment = mEquipmentList.get(j);

                    if (oldEquipment.getDeviceId().equals(newEquipment.getDeviceId())) {
                        foundItem = true;

                        // Since entries 0..i-1 already hold earlier new items, a match for a
                        // distinct id is found at or after i. The new object replaces the old one
                        // at its new index.
                        if (i != j) {
                            mEquipmentList.remove(j);
                            mEquipmentList.add(i, newEquipment);

                            notifyItemMoved(j, i);
                        } else {
                            // At the same index, a changed object is swapped in and the whole list
                            // is redrawn; an equal object leaves the row untouched.
                            if (!oldEquipment.equals(newEquipment)) {
                                mEquipmentList.set(j, newEquipment);
                                notifyDataSetChanged();
                            }
                        }
                        break;
                    }
                }

                if (!foundItem) {
                    // A device id not already shown is inserted at its index in the new list.
                    mEquipmentList.add(i, newEquipment);
                    notifyItemInserted(i);
                }
            }
        }
    }

    void highlightFirstItem(boolean value) {
        // Only sets the flag; the highlight appears the next time position 0 is bound.
        mHighlightFirstItem = value;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 reports FIRST_CELL. onCreateViewHolder ignores the type and uses one
        // layout, so the type matters only for the highlight check.
        if(position == FIRST_CELL){
            return FIRST_CELL;
        }else {
            return DEFAULT_CELL;
        }
    }

    /**
     * Implemented by the host. Each callback receives the Equipment of the row that was tapped,
     * long-pressed or chosen from a menu.
     */
    interface EquipmentAdapterListener {
        void onEquipmentSelected(Equipment equipment);
        void onRealTimeViewSelected(Equipment equipment);
        void onPatientVideoRequested(Equipment equipment);
        void onCalibrationRequested(Equipment equipment);
    }
}
