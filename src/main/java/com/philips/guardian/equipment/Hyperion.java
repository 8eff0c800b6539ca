package com.philips.guardian.equipment;

import org.simpleframework.xml.Root;

/**
 * The root name must match this type's entry in EquipmentList's union.
 */
@Root(name = "MobileHyperion")
public class Hyperion extends Equipment
{
    /**
     *this is empty which means info of this class is held by the super class.
     */
}
