/*
 * Carries an operation name and a list of equipment wrapped in an EquipmentList element. The
 * getter unwraps the list, and the setter reuses the wrapper or creates one.
 * EquipmentSubscribeMessage and EquipmentUnsubscribeMessage extend this class and keep the same
 * shape.
 */
package com.philips.guardian.comm.messages;

import com.philips.guardian.equipment.Equipment;
import com.philips.guardian.equipment.EquipmentList;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "EquipmentMessage")
public class EquipmentMessage extends MessageBase {

    //region Members
    @Element(name = "Operation", required = false)
    private String operation = null;

    @Element(name = "Equipment", required = false)
    private EquipmentList equipment = null;
    //endregion

    //region Constructor
    public EquipmentMessage() {
    }

    public EquipmentMessage(String clientId, String operation) {
        super(clientId);
        this.operation = operation;
    }

    public EquipmentMessage(String clientId, String operation, final Equipment singleEquipment) {
        super(clientId);
        this.operation = operation;
        // Wraps the single item in a one-element list built from an anonymous ArrayList subclass.
        // A null argument yields a list holding one null.
        equipment = new EquipmentList(new ArrayList<Equipment>() {
            {
                add(singleEquipment);
            }
        });

    }

    public EquipmentMessage(String operation, final List<Equipment> equipment) {
        super();
        this.operation = operation;
        // No client id is set on this path, and the caller's list goes to EquipmentList as given.
        this.equipment = new EquipmentList(equipment);
    }
    //endregion

    //region Get/Set
    public String getOperation() {
        return this.operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public List<Equipment> getEquipment() {
        // Returns null, not an empty list, when no equipment element was set or read.
        if (this.equipment == null)
            return null;

        return this.equipment.getEquipmentList();
    }

    public void setEquipment(List<Equipment> value) {
        // The first call creates the wrapper; later calls replace the list inside the existing
        // wrapper.
        if (this.equipment == null)
            this.equipment = new EquipmentList(value);
        else
            this.equipment.setEquipmentList(value);
    }
    //endregion
}
