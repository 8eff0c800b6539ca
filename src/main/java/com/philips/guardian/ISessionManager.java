/*
 * Describes the session surface for a caregiver: login and logout against a chosen server, the
 * selected patient and its scope, and typed caches for alarms, equipment, patients, EWS procedures
 * and vital signs. It also covers biosensor calibration data, trend zoom shortcuts and trend
 * images. An instance can be reached through ISessionHolder.getSession.
 */
package com.philips.guardian;

import android.content.Context;
import android.graphics.Bitmap;

import com.philips.guardian.cache.ICache;
import com.philips.guardian.caregiver.Caregiver;
import com.philips.guardian.comm.messages.AlarmNotification;
import com.philips.guardian.comm.messages.EwsProcedureMessage;
import com.philips.guardian.comm.messages.GraphicalTrendZoomShortcutMessage;
import com.philips.guardian.comm.messages.VitalSignsMessage;
import com.philips.guardian.comm.messages.entities.ZoomShortcut;
import com.philips.guardian.comm.server.IServer;
import com.philips.guardian.definitions.MobileCapability;
import com.philips.guardian.equipment.BioSensorCalibrationData;
import com.philips.guardian.equipment.Equipment;
import com.philips.guardian.patient.GenericPatient;
import com.philips.guardian.patient.PatientScope;
import com.philips.guardian.ui.trend.TrendParameterSet;

import java.util.List;

public interface ISessionManager {

    /**
     * Starts a session from an already chosen server and caregiver together with a list of mobile
     * capabilities.
     */
    void login(final IServer selectedServer, final Caregiver selectedCaregiver, final List<MobileCapability> capabilities);

    void logout();

    Context getContext();

    void updateCaregiver(Caregiver updatedCaregiver);

    Caregiver getCaregiver();

    List<IServer> getAllAvailableServers();

    IServer getServer();

    /**
     * Overload taking a server id, next to the no-argument getServer for the session's own server.
     */
    IServer getServer(String serverId);

    String getServerId();

    List<MobileCapability> getCapabilities();

    void setSelectedPatientToMyPatients();

    void setSelectedPatientToAllPatients();

    void updateSelectedPatient();

    /**
     * Both selection setters return a boolean that callers can check, and both carry the
     * restoreProfile flag, whether the patient is given by id or as an object.
     */
    boolean setSelectedPatientById(String patientId, boolean restoreProfile);

    boolean setSelectedPatient(GenericPatient selectedPatient, boolean restoreProfile);

    GenericPatient getSelectedPatient();

    PatientScope getSelectedPatientScope();

    void restoreLastSelectedPatient();

    ICache<AlarmNotification> getMessageCache();

    ICache<Equipment> getEquipmentCache();

    ICache<GenericPatient> getPatientCache();

    ICache<EwsProcedureMessage> getEwsProcedureCache();

    ICache<VitalSignsMessage> getVitalSignsCache();

    /**
     * Calibration data goes in through this update and is read back per equipment id with
     * getBioSensorCalibrationData.
     */
    void updateBioSensorCalibrationData(BioSensorCalibrationData bioSensorCalibrationData);

    BioSensorCalibrationData getBioSensorCalibrationData(String equipmentId);

    void resetCaches();

    void removeAllPendingNotifications();

    int getMaxImageSize();

    /**
     * Unlike most setters here it returns a boolean, so the caller can tell the outcome of
     * applying a zoom shortcut message.
     */
    boolean updateGraphicalTrendZoomShortcuts(GraphicalTrendZoomShortcutMessage graphicalTrendZoomShortcutMessage);

    List<ZoomShortcut> getGraphicalTrendZoomShortcuts();

    int getGraphicalTrendDefaultZoomShortcutIndex();

    /**
     * Takes the current bitmap, a height and a requestNewImage flag, and returns a Bitmap.
     */
    Bitmap getTrendImageOrRequest(final TrendParameterSet parameterSet, final Bitmap imageView, final int imageHeight, final boolean requestNewImage);

    boolean getConnectionStable();

}
