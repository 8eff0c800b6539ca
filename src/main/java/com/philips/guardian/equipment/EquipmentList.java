/*
 * Wraps a mixed list of devices in an Equipment XML element, letting the Simple XML framework
 * build the right Equipment subclass for each child element from its name.
 */
package com.philips.guardian.equipment;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;

@Root(name = "Equipment")
public class EquipmentList
{

  /**
   * Each entry name selects a subclass, so a MobileGecko child becomes a Gecko and a MobileVisica
   * child a Visica; inline puts the entries directly under the root with no wrapping element, and
   * required false lets any kind be absent. A child whose name is not listed here has no mapping.
   */
  @ElementListUnion({@ElementList(entry = "MobileVisica", inline = true, required = false, type = Visica.class),
                     @ElementList(entry = "MobileHyperion", inline = true, required = false, type = Hyperion.class),
                     @ElementList(entry = "MobileAtlas", inline = true, required = false, type = Atlas.class),
                     @ElementList(entry = "MobileBiosensor", inline = true, required = false, type = Biosensor.class),
                     @ElementList(entry = "MobileEarlySense", inline = true, required = false, type = EarlySense.class),
                     @ElementList(entry = "MobileSaturn", inline = true, required = false, type = Saturn.class),
                     @ElementList(entry = "MobileSureSigns", inline = true, required = false, type = SureSigns.class),
                     @ElementList(entry = "MobileTelesto", inline = true, required = false, type = Telesto.class),
                     @ElementList(entry = "MobileTitan", inline = true, required = false, type = Titan.class),
                     @ElementList(entry = "MobileMonitor", inline = true, required = false, type = Monitor.class),
                     @ElementList(entry = "MobileMx40", inline = true, required = false, type = Mx40.class),
                     @ElementList(entry = "MobileGecko", inline = true, required = false, type = Gecko.class),
                     @ElementList(entry = "MobileBiosensorRelay", inline = true, required = false, type = BiosensorRelay.class)})

  private List<Equipment> equipmentList;

  /**
   * Leaves the list null until the framework or setEquipmentList fills it.
   */
  public EquipmentList() { /* Needed for xml to object conversion */ }

  public EquipmentList(final List<Equipment> equipment)
  {
    // Keeps the caller's list reference rather than a copy, so later changes to that list show
    // through getEquipmentList.
    this.equipmentList = equipment;
  }

  public List<Equipment> getEquipmentList()
  {
    return equipmentList;
  }

  public void setEquipmentList(final List<Equipment> equipmentList)
  {
    this.equipmentList = equipmentList;
  }
}
