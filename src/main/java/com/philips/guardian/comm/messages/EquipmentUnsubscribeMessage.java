package com.philips.guardian.comm.messages;

import org.simpleframework.xml.Root;

/**
 * Adds no fields; it differs from EquipmentMessage only by its root element name.
 */
@Root(name = "EquipmentUnsubscribeMessage")
public class EquipmentUnsubscribeMessage extends EquipmentMessage {
    public EquipmentUnsubscribeMessage() {// needed for the xml factory to work
    }
}
