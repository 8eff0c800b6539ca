/*
 * Finds the message class for an incoming XML document by its root element name. A static table
 * maps each message class's simple name to the class, so the element name received must equal the
 * Java class name exactly. getClassFromXml pulls that name from the raw text with plain string
 * searches, without an XML parser, and looks it up. An XML declaration before the root element is
 * skipped.
 */
package com.philips.guardian.helper;

import com.philips.guardian.comm.messages.AboutMessage;
import com.philips.guardian.comm.messages.AckMessage;
import com.philips.guardian.comm.messages.AdvisoryMessage;
import com.philips.guardian.comm.messages.BarcodeSearchMessage;
import com.philips.guardian.comm.messages.BioSensorCalibrationMessage;
import com.philips.guardian.comm.messages.CaregiverMessage;
import com.philips.guardian.comm.messages.DeviceRealtimeMessage;
import com.philips.guardian.comm.messages.EquipmentAssignmentMessage;
import com.philips.guardian.comm.messages.EquipmentCreationMessage;
import com.philips.guardian.comm.messages.EquipmentMessage;
import com.philips.guardian.comm.messages.EquipmentSubscribeMessage;
import com.philips.guardian.comm.messages.EquipmentUnsubscribeMessage;
import com.philips.guardian.comm.messages.EwsProcedureMessage;
import com.philips.guardian.comm.messages.GraphicalTrendMessage;
import com.philips.guardian.comm.messages.GraphicalTrendZoomShortcutMessage;
import com.philips.guardian.comm.messages.LoginMessage;
import com.philips.guardian.comm.messages.ManualSearchMessage;
import com.philips.guardian.comm.messages.MessageBase;
import com.philips.guardian.comm.messages.NotificationMessage;
import com.philips.guardian.comm.messages.PatientAdmitMessage;
import com.philips.guardian.comm.messages.PatientInfoMessage;
import com.philips.guardian.comm.messages.PatientListMessage;
import com.philips.guardian.comm.messages.PatientReadmitMessage;
import com.philips.guardian.comm.messages.PatientRefreshMessage;
import com.philips.guardian.comm.messages.PatientTransferMessage;
import com.philips.guardian.comm.messages.PatientUpdateMessage;
import com.philips.guardian.comm.messages.PingMessage;
import com.philips.guardian.comm.messages.RfidSearchMessage;
import com.philips.guardian.comm.messages.StatusMessageBase;
import com.philips.guardian.comm.messages.VitalSignsMessage;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DeserializationHelper {

    private static final String TAG = "DeserializationHelper";

    // Maps the XML root element name to the message class it is deserialized into
    private static final Map<String, Class<? extends MessageBase>> messageTypes;

    static {
        // Keys come from getSimpleName, so renaming a message class changes the element name it
        // answers to. A name put twice keeps the later class.
        HashMap<String, Class<? extends MessageBase>> map = new HashMap<>();
        map.put(AckMessage.class.getSimpleName(), AckMessage.class);

        map.put(AdvisoryMessage.class.getSimpleName(), AdvisoryMessage.class);
        map.put(DeviceRealtimeMessage.class.getSimpleName(), DeviceRealtimeMessage.class);
        map.put(EquipmentAssignmentMessage.class.getSimpleName(), EquipmentAssignmentMessage.class);
        map.put(EquipmentCreationMessage.class.getSimpleName(), EquipmentCreationMessage.class);
        map.put(EquipmentMessage.class.getSimpleName(), EquipmentMessage.class);
        map.put(VitalSignsMessage.class.getSimpleName(), VitalSignsMessage.class);

        map.put(LoginMessage.class.getSimpleName(), LoginMessage.class);
        map.put(PatientListMessage.class.getSimpleName(), PatientListMessage.class);
        // StatusMessageBase is registered in its own right, so a root element with exactly that
        // name resolves to it.
        map.put(StatusMessageBase.class.getSimpleName(), StatusMessageBase.class);

        map.put(PingMessage.class.getSimpleName(), PingMessage.class);
        map.put(AboutMessage.class.getSimpleName(), AboutMessage.class);
        map.put(GraphicalTrendMessage.class.getSimpleName(), GraphicalTrendMessage.class);
        map.put(GraphicalTrendZoomShortcutMessage.class.getSimpleName(), GraphicalTrendZoomShortcutMessage.class);
        map.put(EwsProcedureMessage.class.getSimpleName(), EwsProcedureMessage.class);
        map.put(NotificationMessage.class.getSimpleName(), NotificationMessage.class);
        map.put(BioSensorCalibrationMessage.class.getSimpleName(), BioSensorCalibrationMessage.class);

        map.put(CaregiverMessage.class.getSimpleName(), CaregiverMessage.class);

        map.put(ManualSearchMessage.class.getSimpleName(), ManualSearchMessage.class);

        map.put(RfidSearchMessage.class.getSimpleName(), RfidSearchMessage.class);
        map.put(BarcodeSearchMessage.class.getSimpleName(), BarcodeSearchMessage.class);
        map.put(PatientInfoMessage.class.getSimpleName(), PatientInfoMessage.class);
        map.put(PatientAdmitMessage.class.getSimpleName(), PatientAdmitMessage.class);
        map.put(PatientTransferMessage.class.getSimpleName(), PatientTransferMessage.class);
        map.put(PatientReadmitMessage.class.getSimpleName(), PatientReadmitMessage.class);
        map.put(PatientUpdateMessage.class.getSimpleName(), PatientUpdateMessage.class);
        map.put(PatientRefreshMessage.class.getSimpleName(), PatientRefreshMessage.class);
        map.put(EquipmentSubscribeMessage.class.getSimpleName(), EquipmentSubscribeMessage.class);
        map.put(EquipmentUnsubscribeMessage.class.getSimpleName(), EquipmentUnsubscribeMessage.class);

        // Wrapped read-only after filling, so the table cannot change once the class is
        // initialized.
        messageTypes = Collections.unmodifiableMap(map);
    }

    public static Class<? extends MessageBase> getClassFromXml(String xml)
    {
        // The name runs from just after the first '<' to the first space, so the root tag must
        // contain a space: "<AckMessage Id='1'>" gives AckMessage. With no space anywhere, indexOf
        // returns -1 and substring throws.
        String className = xml.substring(xml.indexOf("<") + 1, xml.indexOf(" "));

        // Skip the XML declaration and take the name of the following element
        if ("?xml".equals(className))
        {
            // The search starts at index 4 to pass the '<' of the declaration. "<?xml
            // version='1.0'?><PingMessage Id='1'>" then yields PingMessage, read up to the first
            // space after that '<'.
            int firstIndex = xml.indexOf("<", 4);
            className = xml.substring(firstIndex + 1, xml.indexOf(" ", firstIndex));
        }

        // Unknown names return null. So does a root tag whose first space comes after other text:
        // "<AckMessage><x a>" gives the name "AckMessage><x".
        return messageTypes.get(className);
    }
}
