/*
 * Wraps one equipment id in a Simple XML message whose EquipmentId element, unlike most here, is
 * required.
 */
package com.philips.guardian.comm.messages;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "OperationMessage")
public class OperationMessage extends MessageBase
{
    @Element(name = "EquipmentId")
    public String equipmentId;

    public OperationMessage(String equipmentId)
    {
        this.equipmentId = equipmentId;
    }
}
