/*
 * Holds the equipment found by a search as one list of Equipment, read from and written to XML
 * through a union of inline entries. setResults replaces the list reference, and getResults hands
 * back that same list.
 */
package com.philips.guardian.infoobjects.search;

import com.philips.guardian.equipment.Atlas;
import com.philips.guardian.equipment.Biosensor;
import com.philips.guardian.equipment.BiosensorRelay;
import com.philips.guardian.equipment.EarlySense;
import com.philips.guardian.equipment.Equipment;
import com.philips.guardian.equipment.Gecko;
import com.philips.guardian.equipment.Hyperion;
import com.philips.guardian.equipment.Monitor;
import com.philips.guardian.equipment.Mx40;
import com.philips.guardian.equipment.Saturn;
import com.philips.guardian.equipment.SureSigns;
import com.philips.guardian.equipment.Telesto;
import com.philips.guardian.equipment.Titan;
import com.philips.guardian.equipment.Visica;

import java.io.Serializable;
import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;

/*----------------------------------------------------------------
* Description:
*      This is the result class regarding an equipment search
----------------------------------------------------------------*/
@Root
public class EquipmentSearchResult implements Serializable {

    /**
     * Each entry name is bound to one Equipment subclass, 13 in all. When reading, the element
     * name picks the class to build, so a MobileGecko element becomes a Gecko. When writing, an
     * item's class picks its element name. Inline means the entries sit directly under the root
     * with no wrapping list element. Since every entry is optional, a result may hold any mix of
     * them or none.
     */
    @ElementListUnion({
        @ElementList(entry = "MobileVisica", type = Visica.class, required = false, inline = true),
        @ElementList(entry = "MobileHyperion", type = Hyperion.class, required = false, inline = true),
        @ElementList(entry = "MobileAtlas", type = Atlas.class, required = false, inline = true),
        @ElementList(entry = "MobileBiosensor", type = Biosensor.class, required = false, inline = true),
        @ElementList(entry = "MobileEarlySense", type = EarlySense.class, required = false, inline = true),
        @ElementList(entry = "MobileSaturn", type = Saturn.class, required = false, inline = true),
        @ElementList(entry = "MobileSureSigns", type = SureSigns.class, required = false, inline = true),
        @ElementList(entry = "MobileTelesto", type = Telesto.class, required = false, inline = true),
        @ElementList(entry = "MobileTitan", type = Titan.class, required = false, inline = true),
        @ElementList(entry = "MobileMonitor", type = Monitor.class, required = false, inline = true),
        @ElementList(entry = "MobileMx40", type = Mx40.class, required = false, inline = true),
        @ElementList(entry = "MobileGecko", type = Gecko.class, required = false, inline = true),
        @ElementList(entry = "MobileBiosensorRelay", type = BiosensorRelay.class, required = false, inline = true)
    })
    private ArrayList<Equipment> equipmentList;

    /**
     * The field has no initializer, so this returns null until an entry is read or setResults is
     * called.
     */
    public ArrayList<Equipment> getResults() {
        return equipmentList;
    }

    public void setResults(ArrayList<Equipment> equipmentList) {
        this.equipmentList = equipmentList;
    }
}
