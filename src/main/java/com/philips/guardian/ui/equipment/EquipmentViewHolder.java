/*
 * Holds references to the views of one equipment card: the root CardView and, found inside it, the
 * inner layout, the label and four status icons. The fields are public and final, so callers such
 * as CalibrateBioSensorFragment set text, images and visibility on them directly. The view passed
 * in must be a CardView, or the cast in the constructor throws.
 */
package com.philips.guardian.ui.equipment;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.philips.guardian.R;

public class EquipmentViewHolder extends RecyclerView.ViewHolder {

    public final TextView label;
    public final ImageView deviceIcon;
    public final ImageView batteryIcon;
    public final ImageView connectionIcon;
    public final ImageView demoIcon;
    public final LinearLayout layout;
    public final CardView base;

    /**
     * Package-private, so holders are created only from this package.
     */
    EquipmentViewHolder(View equipment) {
        super(equipment);
        base = (CardView) equipment;
        layout = (LinearLayout) equipment.findViewById(R.id.equipment_layout);
        label = (TextView) equipment.findViewById(R.id.equipment_label);
        deviceIcon = (ImageView) equipment.findViewById(R.id.equipment_device_icon);
        batteryIcon = (ImageView) equipment.findViewById(R.id.equipment_battery_icon);
        demoIcon = (ImageView) equipment.findViewById(R.id.equipment_demo_icon);
        connectionIcon = (ImageView) equipment.findViewById(R.id.equipment_connection_icon);
    }
}
