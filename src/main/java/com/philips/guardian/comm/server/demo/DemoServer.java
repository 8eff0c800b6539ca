package com.philips.guardian.comm.server.demo;

import android.util.Log;

import com.philips.guardian.cache.EquipmentCache;
import com.philips.guardian.cache.PatientCache;
import com.philips.guardian.comm.messages.MessageBase;
import com.philips.guardian.comm.messages.MessageReceivedListener;
import com.philips.guardian.infoobjects.CheckboxValue;
import com.philips.guardian.infoobjects.ControlValue;
import com.philips.guardian.infoobjects.DateTimeValue;
import com.philips.guardian.infoobjects.GenderSpinnerValue;
import com.philips.guardian.infoobjects.LocationSpinnerValue;
import com.philips.guardian.infoobjects.PacedModeSpinnerValue;
import com.philips.guardian.infoobjects.PatientCategorySpinnerValue;
import com.philips.guardian.infoobjects.ProtocolSpinnerValue;
import com.philips.guardian.infoobjects.TextValue;
import com.philips.guardian.infoobjects.VisicaStateSpinnerValue;
import com.philips.guardian.ui.patient.PatientInformation;
import com.philips.guardian.ui.patient.PatientInformationFieldType;

import java.util.ArrayList;

/**
 * Local stand-in for a server in demo mode. It holds the demo patients and equipment, and passes
 * the messages produced by the demo data providers on to the listener as if they had been
 * received from a server.
 */
public class DemoServer {
    private static final String TAG = "DemoServer";

    private final PatientCache mPatientCache;
    private final EquipmentCache mEquipmentCache;
    private final MessageReceivedListener mListener;

    /**
     * @param patientCache   demo patients
     * @param equipmentCache demo equipment
     * @param listener       receives every demo message
     */
    public DemoServer(PatientCache patientCache, EquipmentCache equipmentCache, MessageReceivedListener listener) {
        mPatientCache = patientCache;
        mEquipmentCache = equipmentCache;
        mListener = listener;
    }

    public PatientCache getPatientCache() {
        return mPatientCache;
    }

    public EquipmentCache getEquipmentCache() {
        return mEquipmentCache;
    }

    /**
     * Delivers a message made up by the demo to the listener, on the caller's thread.
     */
    public void onDemoMessageReceived(MessageBase message) {
        Log.v(TAG, "demo message " + message.getClass().getSimpleName());
        mListener.onMessageReceived(message);
    }

    /**
     * One unfilled patient field per field type, each with the empty value of the control the
     * patient screens edit it with: text, date, spinner or checkbox.
     */
    public ArrayList<PatientInformation> generateEmptyPatientInformations() {
        ArrayList<PatientInformation> patientInformations = new ArrayList<>();

        for (PatientInformationFieldType type : PatientInformationFieldType.values()) {
            if (type == PatientInformationFieldType.Unknown) {
                continue;
            }
            PatientInformation patientInformation = new PatientInformation();
            patientInformation.type = type;
            patientInformation.setControlValue(createEmptyControlValue(type));
            patientInformations.add(patientInformation);
        }
        return patientInformations;
    }

    private static ControlValue createEmptyControlValue(PatientInformationFieldType type) {
        switch (type) {
            case DateOfBirth:
            case WardAdmissionTime:
            case Edd:
                return new DateTimeValue();
            case Location:
                return new LocationSpinnerValue();
            case Gender:
                return new GenderSpinnerValue();
            case PatientCategory:
                return new PatientCategorySpinnerValue();
            case PrimaryProtocol:
            case SecondaryProtocol:
                return new ProtocolSpinnerValue();
            case PacedMode:
                return new PacedModeSpinnerValue();
            case VisicaState:
                return new VisicaStateSpinnerValue();
            case Isolated:
            case ComfortCare:
            case Dialysis:
            case PriorIcuStay:
            case VisuallyIndicated:
            case RiskOfFall:
            case Pal:
            case Lvad:
                return new CheckboxValue();
            default:
                return new TextValue();
        }
    }
}
