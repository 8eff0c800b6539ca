/*
 * Wraps one Location as a search result titled with the location name. Unlike the equipment and
 * patient items it sets no subtitle or location text.
 */
package com.philips.guardian.ui.search;

import android.text.SpannableStringBuilder;

import com.philips.guardian.infoobjects.Location;

public class LocationSearchItem extends SearchItem {

    private Location location;

    LocationSearchItem(String uniqueIdentifier, Location location) {
        super(uniqueIdentifier);
        this.location = location;

        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(location.getName());
        setTitle(builder);
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Replaces the held Location only; the title built in the constructor keeps the old name.
     */
    public void setLocation(Location location){
        this.location = location;
    }

}
