/*
 * Carries an operation name and one equipment item to create. The XML element name decides which
 * equipment class is meant.
 */
package com.philips.guardian.comm.messages;

import com.philips.guardian.equipment.Biosensor;
import com.philips.guardian.equipment.Equipment;
import com.philips.guardian.equipment.Gecko;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementUnion;
import org.simpleframework.xml.Root;

@Root(name = "EquipmentCreationMessage")
public class EquipmentCreationMessage extends MessageBase {

    //region Members
    @Element(name = "Operation", required = false)
    private String operation = null;

    /**
     * When writing, Simple XML picks MobileBiosensor for a Biosensor and MobileGecko for a Gecko
     * by runtime class. When reading, whichever of the two elements is present decides which class
     * is built.
     */
    @ElementUnion({
            @Element(name = "MobileBiosensor", required = false, type = Biosensor.class),
            @Element(name = "MobileGecko", required = false, type = Gecko.class)
    })
    private Equipment equipment;
    //endregion

    //region Constructor
    public EquipmentCreationMessage() {
    } // Simple XML cant create serializers on the fly for classes w/o a default Constructor

    /**
     * Stores operation.toString(), so a null operation throws NullPointerException. No client id
     * is passed to MessageBase.
     */
    public EquipmentCreationMessage(Operation operation, Equipment equipment) {
        super();
        this.operation = operation.toString();
        this.equipment = equipment;
    }
    //endregion

    //region Get/Set
    public Equipment getEquipment() {
        return this.equipment;
    }

    public void setEquipment(Equipment equipment) {
        this.equipment = equipment;
    }

    public String getOperation() {
        return this.operation;
    }
    //endregion
}
