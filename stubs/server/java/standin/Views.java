/*
 * Stand-in server for tests and manual runs (not part of the app).
 * Store records -> the app's wire entities, built fresh for every message. Shared by the jobs.
 */
package standin;

import com.philips.guardian.caregiver.Caregiver;
import com.philips.guardian.comm.messages.AlarmNotification;
import com.philips.guardian.comm.messages.entities.ClinicalUnit;
import com.philips.guardian.comm.messages.entities.Unit;
import com.philips.guardian.definitions.Permission;
import com.philips.guardian.equipment.DeviceState;
import com.philips.guardian.equipment.Equipment;
import com.philips.guardian.equipment.EquipmentStatus;
import com.philips.guardian.equipment.Visica;
import com.philips.guardian.infoobjects.Gender;
import com.philips.guardian.infoobjects.Location;
import com.philips.guardian.patient.GenericPatient;
import com.philips.guardian.patient.PatientSex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class Views {

    /**
     * The all-zero GUID, the app's "none" for locations and protocols.
     */
    static final String NO_ID = "00000000-0000-0000-0000-000000000000";

    private Views() {
    }

    static Unit unit(Store.Unit unit) {
        Unit view = new Unit(unit.id, unit.institution, unit.name);
        Wire.set(view, "pinEnabled", unit.pinEnabled);
        Wire.set(view, "pinLength", unit.pinLength);
        return view;
    }

    static ClinicalUnit clinicalUnit(Store.Unit unit) {
        ClinicalUnit view = new ClinicalUnit();
        Wire.set(view, "id", unit.id);
        Wire.set(view, "name", unit.name);
        return view;
    }

    static List<Unit> units(Iterable<Store.Unit> units) {
        List<Unit> views = new ArrayList<>();
        for (Store.Unit unit : units) {
            views.add(unit(unit));
        }
        return views;
    }

    /**
     * The caregiver as the login answer carries it: id, user name, names, colour, the unit logged
     * into and the permission codes; no credentials.
     */
    static Caregiver caregiver(Store.Caregiver caregiver, Store.Unit unit) {
        Caregiver view = new Caregiver();
        Wire.set(view, "caregiverId", caregiver.id);
        Wire.set(view, "username", caregiver.username);
        view.setFullName(caregiver.fullName);
        view.setCaregroupColor(caregiver.color);
        Wire.set(view, "unit", unit(unit));
        List<Integer> permissions = new ArrayList<>();
        for (Permission permission : caregiver.permissions) {
            permissions.add(permission.value());
        }
        Wire.set(view, "permissions", permissions);
        return view;
    }

    static Location location(Store.Bed bed) {
        // without a bed: the name the app sorts as "no bed" (an empty name would arrive as null)
        return bed == null ? new Location(NO_ID, "No Bed") : new Location(bed.id, bed.name);
    }

    static GenericPatient patient(Store.Patient patient) {
        GenericPatient view = new GenericPatient();
        view.setId(patient.id);
        Wire.set(view, "lifetimeId", patient.lifetimeId);
        Wire.set(view, "encounterId", patient.encounterId);
        view.setLocation(location(patient.bed));
        view.setFirstName(patient.firstName);
        view.setLastName(patient.lastName);
        view.setDisplayName(displayName(patient));
        if (patient.caregiver != null) {
            Wire.set(view, "caregiverId", patient.caregiver.id);
            view.setCaregiverColor(patient.caregiver.color);
        }
        view.setAdmissionTimeUtcIso(Wire.isoUtc(patient.admissionTime));
        view.setDateOfBirth(patient.dateOfBirth);
        view.setGender(new Gender(label(patient.sex), patient.sex));
        if (patient.score != null) {
            view.additionalIcons = new ArrayList<>(Collections.singletonList(
                    Images.badge(patient.score, EwsJob.color(patient.score), 48)));
        }
        Wire.set(view, "visicaState", patient.visicaState);
        return view;
    }

    /**
     * "Last, First", as patient lists and alarm texts show the patient.
     */
    static String displayName(Store.Patient patient) {
        return patient.firstName == null ? patient.lastName : patient.lastName + ", " + patient.firstName;
    }

    private static String label(PatientSex sex) {
        switch (sex) {
            case Male:
                return "Male";
            case Female:
                return "Female";
            default:
                return "Unknown";
        }
    }

    static AlarmNotification alarm(Store.Alarm alarm) {
        Store.Patient patient = alarm.patient;
        return new AlarmNotification(displayName(patient), patient.id, alarm.id,
                patient.bed == null ? patient.unit.name : patient.bed.name, alarm.severity, alarm.kind.getValue(),
                alarm.text, String.valueOf(alarm.priority), null, Wire.time(alarm.announceTime));
    }

    /**
     * One instance of the app's class for the device type (e.g. Mx40 -> equipment.Mx40, written as
     * MobileMx40).
     */
    static Equipment equipment(Store.Equipment device) {
        Equipment view;
        try {
            view = (Equipment) Class.forName(Equipment.class.getPackage().getName() + "." + device.type)
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("unknown equipment type " + device.type, e);
        }
        view.setDeviceId(device.id);
        view.setEquipmentLabel(device.label);
        Wire.set(view, "icon", EquipmentJob.icon(device, false));
        Wire.set(view, "stateImage", EquipmentJob.icon(device, true));
        Wire.set(view, "serialNumber", device.serial);
        Wire.set(view, "isLockedToBed", device.lockedToBed);
        Wire.set(view, "isLockedToPatient", device.lockedToPatient);
        Store.Patient patient = device.patient;
        Wire.set(view, "location", patient != null && patient.bed != null ? patient.bed.name : device.unit.name);
        view.setAssignedToPatient(patient == null ? null : patient.id);
        Wire.set(view, "equipmentStatus",
                new EquipmentStatus(device.battery, device.quality, DeviceState.Normal, device.connection));
        if (view instanceof Visica) {
            Wire.set(view, "isPrivacyModeOn", device.privacyModeOn);
            Wire.set(view, "isPrivacyModeAvailable", true);
            Wire.set(view, "isPatientSpeakerAvailable", true);
            Wire.set(view, "isPatientSpeakerEnabled", device.speakerEnabled);
            Wire.set(view, "ipAddress", device.ipAddress);
            Wire.set(view, "minimumAverageFps", device.minimumFps);
        }
        return view;
    }
}
