/*
 * Backs a RecyclerView of assignable equipment: each row shows a label and an icon, and a tap
 * reports that equipment to the listener. updateEquipmentList reconciles the held list with a new
 * one by device id and issues removed, moved and inserted notifications, so the view applies
 * changes item by item instead of rebuilding. Reads and writes of the list are guarded by one
 * static lock shared by all adapter instances. highlightFirstItem arms a one-time color change on
 * the row at position 0 during its next bind.
 */
package com.philips.guardian.ui.equipment;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.philips.guardian.R;
import com.philips.guardian.equipment.Equipment;

import java.util.ArrayList;
import java.util.List;

class AvailableEquipmentAdapter extends RecyclerView.Adapter<AvailableEquipmentAdapter.EquipmentAssignmentViewHolder> {

    private final Context mContext;
    /**
     * Static, so every adapter instance contends on the same lock.
     */
    private static final Object equipmentListLock = new Object();
    private List<Equipment> mEquipmentList = new ArrayList<>();
    private static final int FIRST_CELL = 0;
    private static final int DEFAULT_CELL = 1;
    private boolean mHighlightFirstItem;
    private Listener mListener;

    interface Listener {
        void onEquipmentSelected(Equipment selectedEquipment);
    }

    AvailableEquipmentAdapter(final Context context, final Listener listener) {
        this.mContext = context;
        this.mListener = listener;
    }

    class EquipmentAssignmentViewHolder extends RecyclerView.ViewHolder {
        private TextView label;
        private ImageView deviceIcon;
        private LinearLayout layout;

        EquipmentAssignmentViewHolder(final View v) {
            super(v);
            layout = (LinearLayout) v.findViewById(R.id.equipment_layout_assignment);
            label = (TextView) v.findViewById(R.id.equipment_label_assignment);
            deviceIcon = (ImageView) v.findViewById(R.id.equipment_device_icon_assignment);
        }
    }

    @Override
    public EquipmentAssignmentViewHolder onCreateViewHolder(final ViewGroup parent,
        final int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_equipment_assignment, parent, false);
        return new EquipmentAssignmentViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final EquipmentAssignmentViewHolder holder, final int position) {
        synchronized (equipmentListLock) {
            // The click listener captures this row's equipment; a null entry leaves the holder's
            // label, icon and click listener untouched.
            final Equipment currentEquipment = mEquipmentList.get(position);
            if (currentEquipment != null) {
                holder.label.setText(currentEquipment.getEquipmentLabel());
                if(currentEquipment.getIcon() != null) {
                    holder.deviceIcon.setImageDrawable(new BitmapDrawable(
                        mContext.getResources(), currentEquipment.getIcon()));
                } else {
                    // Cleared explicitly because a recycled holder may still show another item's
                    // icon.
                    holder.deviceIcon.setImageDrawable(null);
                }
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onEquipmentSelected(currentEquipment);
                    }
                });
            }

            // The flag is reset after one use, so only the first bind of position 0 after
            // highlightFirstItem(true) runs the color change. Every other bind, including later
            // binds of position 0, gets the plain background, which also clears color left on a
            // recycled row.
            if ((mHighlightFirstItem) && getItemViewType(position) == FIRST_CELL ) {
                MyCustomColorChanger colorchanger = new MyCustomColorChanger(holder.layout,
                        2000, ContextCompat.getColor(mContext, R.color.grey),
                    ContextCompat.getColor(mContext, R.color.ColorBackgroundListItem));
                colorchanger.applyColorChange();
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
     * Two passes put the list into the new order while telling the RecyclerView about each change.
     * Example: held [A,B,C], new [C,A]. Pass one removes B with notifyItemRemoved(1), leaving
     * [A,C]. In pass two, C for index 0 is found at 1 and moved with notifyItemMoved(1,0), giving
     * [C,A]; A for index 1 is found at 1 and replaced in place. A null list is treated as empty
     * and clears everything.
     */
    synchronized void updateEquipmentList(final List<Equipment> list) {
        final List<Equipment> equipmentList = (list != null) ? list : new ArrayList<Equipment>();
        boolean exists = false;
        synchronized (equipmentListLock) {
            ArrayList<Equipment> deleteItems = new ArrayList<>();
            for (int i = 0; i < mEquipmentList.size(); i++) {
                Equipment oldEquipment = mEquipmentList.get(i);
                exists = false;
                for (int j = 0; j < equipmentList.size(); j++) {
                    Equipment newEquipment = equipmentList.get(j);

                    if(oldEquipment.getDeviceId().equals(newEquipment.getDeviceId())) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    deleteItems.add(oldEquipment);
                }

            }
            // Items are collected first and removed afterwards, since removing inside the scan
            // would shift the indices it is walking.
            for (Equipment equipment: deleteItems) {
                int pos = mEquipmentList.indexOf(equipment);
                mEquipmentList.remove(pos);
                notifyItemRemoved(pos);
            }
            //step 2 -> add new ones and sort
            for (int index = 0; index < equipmentList.size(); index++) {
                // With distinct device ids, positions before index already match the new list at
                // this point, so any match is found at or after index.
                Equipment newEquipment = equipmentList.get(index);
                    exists = false;
                    int insertAtThisPosition = 0;
                    for (int j = 0; j < mEquipmentList.size(); j++) {
                        Equipment oldEquipment = mEquipmentList.get(j);
                        if(oldEquipment.getDeviceId().equals(newEquipment.getDeviceId())) {
                            insertAtThisPosition = j;
                            exists = true;
                            break;
                        }
                    }
                    if (exists) {
                        if (index == insertAtThisPosition) {
                            // Same position: the new object is swapped in so changed fields show,
                            // and notifyDataSetChanged redraws every row.
                            mEquipmentList.set(insertAtThisPosition, newEquipment);
                            notifyDataSetChanged();
                        } else {
                            mEquipmentList.remove(insertAtThisPosition);
                            mEquipmentList.add(index, newEquipment);
                            notifyItemMoved(insertAtThisPosition, index);
                        }
                    }
                    // An id not yet held is inserted at its target index, which pushes later held
                    // items down for the following iterations.
                    if (!exists) {
                        mEquipmentList.add(index, newEquipment);
                        notifyItemInserted(index);
                    }
                }
        }
    }

    void highlightFirstItem(boolean do_highlight) {
        mHighlightFirstItem = do_highlight;
    }

    /**
     * Only position 0 gets FIRST_CELL, which onBindViewHolder uses to decide whether to apply the
     * highlight.
     */
    @Override
    public int getItemViewType(final int position) {
        if (position == 0) {
            return FIRST_CELL;
        } else {
            return DEFAULT_CELL;
        }
    }
}
