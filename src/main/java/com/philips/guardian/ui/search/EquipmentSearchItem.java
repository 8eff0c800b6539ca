/*
 * Wraps one Equipment as a search result. The constructor puts the equipment label in the title,
 * the serial number in the subtitle when there is one, and the given location text in its slot, so
 * the adapter can draw the row and return the Equipment on selection.
 */
package com.philips.guardian.ui.search;

import android.graphics.Bitmap;
import android.text.SpannableStringBuilder;

import com.philips.guardian.equipment.Equipment;

public class EquipmentSearchItem extends SearchItem {

    private Equipment equipment;

    EquipmentSearchItem(String uniqueIdentifier, Equipment equipment, String locationText) {
        super(uniqueIdentifier);
        this.equipment = equipment;

        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(equipment.getEquipmentLabel());
        setTitle(builder);

        // With a null serial number no subtitle is set here, and the adapter shows the details
        // line only for a non-empty subtitle.
        if (equipment.getSerialNumber() != null) {
            SpannableStringBuilder b = new SpannableStringBuilder();
            b.append(equipment.getSerialNumber());
            setSubtitle(b);
        }
        setLocationText(locationText);
    }

    public Equipment getEquipment() {
        return equipment;
    }

    public Bitmap getEquipmentIcon() {
        return equipment.getIcon();
    }

}
