/*
 * Builds the outgoing request, notification, audit and patient messages the client sends, and
 * stamps each one with the shared static clientId. Each public method fills a new message through
 * its constructor or setters and returns it. Nothing is sent or cached here. Many methods take the
 * operation name from the Operation enum and pass it as a string, while the login, logout and ack
 * builders use literal names. Two private helpers set the fields shared by the Visica performance
 * and audit-log builders, and the priority trend builder reuses the plain one.
 */
package com.philips.guardian.comm.messages;

import com.philips.guardian.caregiver.Caregiver;
import com.philips.guardian.caregiver.Credentials;
import com.philips.guardian.comm.messages.entities.ClickPoint;
import com.philips.guardian.comm.messages.entities.Unit;
import com.philips.guardian.comm.resultcodes.DeviceAssignmentResultCode;
import com.philips.guardian.equipment.Equipment;
import com.philips.guardian.helper.DateTimeHelper;
import com.philips.guardian.infoobjects.DialogResult;
import com.philips.guardian.infoobjects.MobileClientDeviceType;
import com.philips.guardian.infoobjects.ProtocolUiAreaApp;
import com.philips.guardian.infoobjects.ProtocolUiAreaDataApp;
import com.philips.guardian.patient.GenericPatient;
import com.philips.guardian.ui.patient.PatientInformation;
import com.philips.guardian.ui.trend.TrendParameterSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class MessageFactory
{

    /**
     * Joda formatter for ISO 8601 date-times with milliseconds and an offset. It is fixed to UTC,
     * so the offset prints as Z whatever the device time zone is. The trend builder uses it for
     * the From and To bounds.
     */
    public final static DateTimeFormatter ISO_UTC_DATETIME_FORMATTER = ISODateTimeFormat.dateTime().withZoneUTC();


    /**
     * Shared, mutable client identity, copied into each message at the moment it is built. Strings
     * are immutable, so assigning a new value later leaves messages already built unchanged. It
     * must therefore be set before building any message that should carry it.
     */
    public static String clientId = "";

    /**
     * An assign value of true gives Operation.Assign and false gives Unassign. With a patient,
     * this uses the constructor that also carries the patient id and an Unknown result code. With
     * a null patient, the shorter constructor sends no patient.
     */
    public static EquipmentAssignmentMessage createEquipmentAssignmentMessage(final String equipmentId, boolean assign, GenericPatient patient)
    {
        Operation op = assign ? Operation.Assign : Operation.Unassign;
        if (patient != null)
        {
            return new EquipmentAssignmentMessage(clientId, equipmentId, op, patient.getPatientId(), DeviceAssignmentResultCode.Unknown);
        }
        return new EquipmentAssignmentMessage(clientId, equipmentId, op);
    }

    /**
     * Unlike the assignment builder, this does not check the patient, so a null patient throws
     * NullPointerException at getPatientId.
     */
    public static EquipmentAssignmentMessage createEquipmentAddMessage(final String equipmentId, GenericPatient patient)
    {
        return new EquipmentAssignmentMessage(clientId, equipmentId, Operation.Add, patient.getPatientId(), DeviceAssignmentResultCode.Unknown);
    }

    /**
     * A Request that carries nothing beyond the client id.
     */
    public static EquipmentMessage createEquipmentMessage()
    {
        return new EquipmentMessage(clientId, Operation.Request.toString());
    }

    /**
     * The operation is passed through as the caller gives it, not taken from the Operation enum.
     */
    public static DeviceRealtimeMessage createDeviceRealtimeMessage(final String operation, final String deviceId, final String patientId)
    {
        return new DeviceRealtimeMessage(clientId, operation, deviceId, patientId);
    }

    /**
     * An empty patient id yields null instead of a message, so callers must check the result. A
     * null id throws NullPointerException from isEmpty.
     */
    public static VitalSignsMessage createVitalSignsMessage(final String patientId)
    {
        if (!patientId.isEmpty()) return new VitalSignsMessage(clientId, Operation.Request.toString(), patientId);
        return null;
    }

    /**
     * Same empty and null handling as the plain request, but it uses RequestMore and adds the
     * count of further values to load.
     */
    public static VitalSignsMessage createVitalSignsLoadMoreMessage(String patientId, int valuesToLoad)
    {
        if (!patientId.isEmpty()) return new VitalSignsMessage(clientId, Operation.RequestMore.toString(), patientId, valuesToLoad);
        return null;
    }


    /**
     * From and To are formatted with the UTC formatter above. A ClickPoint is attached only when
     * both X and Y are non-null, and both are converted to float. Otherwise the click point
     * argument is null; for example, X set with Y null gives no click point.
     */
    public static GraphicalTrendMessage createGraphicalTrendMessageForSelectedPatient(TrendParameterSet trendParameterSet)
    {
        GraphicalTrendMessage message = new GraphicalTrendMessage(clientId, trendParameterSet.getPatientId(), trendParameterSet.getImageWidth(),
                trendParameterSet.getImageHeight(), trendParameterSet.getChartHeight(),
                trendParameterSet.getFrom().toString(ISO_UTC_DATETIME_FORMATTER),
                trendParameterSet.getTo().toString(ISO_UTC_DATETIME_FORMATTER),
                (null != trendParameterSet.getX() && null != trendParameterSet.getY()) ? new ClickPoint(trendParameterSet.getX().floatValue(), trendParameterSet.getY().floatValue()) : null
        );
        return message;
    }

    public static GraphicalTrendMessage createGraphicalTrendPriorityMessageForSelectedPatient(TrendParameterSet trendParameterSet)
    {
        // Builds the ordinary trend message first, so both variants share identical fields, and
        // only then marks it as priority.
        GraphicalTrendMessage message = createGraphicalTrendMessageForSelectedPatient(trendParameterSet);
        message.setPriorityFlag(true);
        return message;
    }

    public static GraphicalTrendZoomShortcutMessage createGraphicalTrendZoomShortcutMessage()
    {
        return new GraphicalTrendZoomShortcutMessage(clientId);
    }

    public static AdvisoryMessage createAdvisoryMessage()
    {
        return new AdvisoryMessage(clientId);
    }


    /**
     * Notification messages come in two forms: a plain Request for the list, or Acknowledge and
     * Remove for a single notification id.
     */
    public static NotificationMessage createNotificationRequestMessage()
    {
        return new NotificationMessage(clientId, Operation.Request.toString());
    }

    public static NotificationMessage createNotificationAcknowledgeMessage(String NotificationId)
    {
        return new NotificationMessage(clientId, NotificationId, Operation.Acknowledge.toString());
    }

    public static NotificationMessage createNotificationRemovedMessage(String NotificationId)
    {
        return new NotificationMessage(clientId, NotificationId, Operation.Remove.toString());
    }

    public static PatientListMessage createPatientListMessage()
    {
        return new PatientListMessage(clientId);
    }

    /**
     * The timestamp comes from Date.toString in the default time zone, not from the ISO formatter
     * above. The two literals are passed by position alongside id_Key and additionalInfo.
     */
    public static AckMessage createAckMessage(String id_Key, String additionalInfo)
    {
        Date date = new java.util.Date();
        return new AckMessage(clientId, date.toString(), id_Key, "confirm", "Acknowledge", additionalInfo);
    }

    /**
     * Wraps the credentials and unit in a new Caregiver and marks the client as an Android device.
     * The operation is the literal CheckCredentials.
     */
    public static LoginMessage createLoginMessageCheckCredentials(Credentials credentials, Unit applicationUnit, float displayDensity, String deviceName)
    {
        return new LoginMessage(clientId, new Caregiver(credentials, applicationUnit), "CheckCredentials", displayDensity, deviceName, MobileClientDeviceType.Android);
    }

    /**
     * Uses the no-argument constructor and sets only the client id and the literal UserLogout
     * operation, leaving the other login fields unset.
     */
    public static LoginMessage createLogoutMessage()
    {
        LoginMessage message = new LoginMessage();
        message.setClientId(clientId);
        message.setOperation("UserLogout");
        return message;
    }


    /**
     * Builds the base ping, then replaces its null logged-in state with the requested value.
     */
    public static PingMessage createPingMessage(boolean loggedIn)
    {
        PingMessage pingMessage = createPingMessage();
        pingMessage.requestedIsLoggedInState = loggedIn;
        return pingMessage;
    }


    /**
     * requestedIsLoggedInState stays null here; the boolean overload replaces it. The time comes
     * from DateTimeHelper, and the language is the device's default locale at the moment of the
     * call.
     */
    public static PingMessage createPingMessage()
    {
        PingMessage pingMessage = new PingMessage();
        pingMessage.requestedIsLoggedInState = null;
        pingMessage.setClientId(clientId);
        pingMessage.time = DateTimeHelper.getDateTimeNowInIso8601();
        pingMessage.setLanguage(Locale.getDefault());
        return pingMessage;
    }

    public static AboutMessage createAboutMessage()
    {
        return new AboutMessage(clientId);
    }


    /**
     * Requests a data-entry area of the given width and height. Unlike the four-argument overload,
     * this one sets no area id.
     */
    public static EwsProcedureMessage createDataEntryRequest(int width, int height, String patientId)
    {
        EwsProcedureMessage message = new EwsProcedureMessage();

        message.setOperation(Operation.Request.toString());
        message.setPatientId(patientId);
        message.setClientId(clientId);
        message.setWidth(width);
        message.setHeight(height);
        return message;
    }

    /**
     * A Response carrying a fixed area id and a newly constructed ProtocolUiAreaDataApp that has
     * nothing filled in here.
     */
    public static EwsProcedureMessage createEmptyEWSProcedureResponse(String patientId)
    {
        EwsProcedureMessage message = new EwsProcedureMessage();
        message.setOperation(Operation.Response.toString());
        message.setPatientId(patientId);
        message.setClientId(clientId);
        message.setAreaId("00000000-0000-0000-0000-000000000000");
        message.setAreaData(new ProtocolUiAreaDataApp());
        return message;
    }

    public static EwsProcedureMessage createDataEntryRequest(int width, int height, String patientId, String areaId)
    {
        EwsProcedureMessage message = new EwsProcedureMessage();

        message.setOperation(Operation.Request.toString());
        message.setPatientId(patientId);
        message.setAreaId(areaId);
        message.setClientId(clientId);
        message.setWidth(width);
        message.setHeight(height);
        return message;
    }

    /**
     * The area id and patient id are copied to the message only when they are non-null; otherwise
     * the message keeps its defaults.
     */
    public static EwsProcedureMessage createEwsProcedureAddMessage(String areaId, String patientId, ProtocolUiAreaApp protocolUiArea)
    {
        EwsProcedureMessage message = new EwsProcedureMessage();
        message.setOperation(Operation.Add.toString());
        message.setClientId(clientId);
        if (areaId != null)
        {
            message.setAreaId(areaId);
        }
        if (patientId != null)
        {
            message.setPatientId(patientId);
        }

        // Wraps the single protocolUiArea in a one-element list. The area data's id mirrors areaId
        // unconditionally, so it is null whenever areaId is null.
        ProtocolUiAreaDataApp areaData = new ProtocolUiAreaDataApp();
        ArrayList<ProtocolUiAreaApp> areaList = new ArrayList<ProtocolUiAreaApp>();
        areaList.add(protocolUiArea);
        areaData.areaList = areaList;
        areaData.id = areaId;
        message.setAreaData(areaData);

        return message;
    }

    /**
     * The Remove carries only the area id; no patient id or size is set.
     */
    public static EwsProcedureMessage createDataEntryCloseMessage(String areaId)
    {
        EwsProcedureMessage message = new EwsProcedureMessage();

        message.setOperation(Operation.Remove.toString());
        message.setClientId(MessageFactory.clientId);
        message.setAreaId(areaId);
        return message;
    }

    public static BioSensorCalibrationMessage createBioSensorCalibrationRequest(String patientId)
    {
        BioSensorCalibrationMessage message = new BioSensorCalibrationMessage();
        message.Operation = Operation.Request.toString();
        message.setClientId(MessageFactory.clientId);
        message.EquipmentId = patientId;
        return message;
    }

    /**
     * An Update carrying the sensor position, the patient posture and the equipment id.
     */
    public static BioSensorCalibrationMessage createBioSensorCalibrationMessage(int sensorPos, int patientPos, String equipmentId)
    {
        BioSensorCalibrationMessage message = new BioSensorCalibrationMessage();
        message.Operation = Operation.Update.toString();
        message.setClientId(MessageFactory.clientId);
        message.SensorPosition = sensorPos;
        message.PatientPosture = patientPos;
        message.EquipmentId = equipmentId;
        return message;
    }

    /**
     * The low and high builders share one payload and differ only in operation: Add here, Remove
     * in the high variant.
     */
    public static VisicaPerformanceMessage createVisicaPerformanceLowMessage(double minimumFpsSetting, int numberOfSamplesInMovingAverage, int numberOfNotAllowedLowFpsThatIndicatesLowPerformance, String deviceId, String assignedPatientId, int runtimeSinceConnectionEstablished)
    {
        VisicaPerformanceMessage resultMessage = createBasicVisicaPerformanceMessage(minimumFpsSetting, numberOfSamplesInMovingAverage, numberOfNotAllowedLowFpsThatIndicatesLowPerformance, deviceId, assignedPatientId, runtimeSinceConnectionEstablished);
        resultMessage.setOperation(Operation.Add.toString());
        return resultMessage;
    }

    public static VisicaPerformanceMessage createVisicaPerformanceHighMessage(double minimumFpsSetting, int numberOfSamplesInMovingAverage, int numberOfNotAllowedLowFpsThatIndicatesLowPerformance, String deviceId, String assignedPatientId, int runtimeSinceConnectionEstablished)
    {
        VisicaPerformanceMessage resultMessage = createBasicVisicaPerformanceMessage(minimumFpsSetting, numberOfSamplesInMovingAverage, numberOfNotAllowedLowFpsThatIndicatesLowPerformance, deviceId, assignedPatientId, runtimeSinceConnectionEstablished);
        resultMessage.setOperation(Operation.Remove.toString());
        return resultMessage;
    }

    /**
     * An Update audit entry with the device and the video-shown flag. The Boolean is passed
     * through as given, including null.
     */
    public static VisicaAuditLogMessage createVisicaAuditLogUpdateMessage(String deviceId, String patientId, Boolean showingVideoFlag)
    {
        VisicaAuditLogMessage resultMessage = createBaseVisicaAuditMessage(patientId);
        resultMessage.setDeviceId(deviceId);
        resultMessage.setOperation(Operation.Update.toString());
        resultMessage.setVideoShown(showingVideoFlag);
        return resultMessage;
    }

    public static VisicaAuditLogMessage createVisicaAuditLogTabOpenedMessage(String patientId)
    {
        VisicaAuditLogMessage resultMessage = createBaseVisicaAuditMessage(patientId);
        resultMessage.setOperation(Operation.Add.toString());
        return resultMessage;
    }

    /**
     * Built directly rather than through createBaseVisicaAuditMessage, so no assigned patient id
     * is set. It carries the device, the video flag and Remove.
     */
    public static VisicaAuditLogMessage createVisicaAuditLogTabClosedMessage(String deviceId, boolean videoShown)
    {
        VisicaAuditLogMessage message = new VisicaAuditLogMessage();
        message.setClientId(clientId);
        message.setDeviceId(deviceId);
        message.setVideoShown(videoShown);


        message.setOperation(Operation.Remove.toString());
        return message;
    }

    /**
     * An Acknowledge audit entry with the audio text and a flag for whether the user activated the
     * audio.
     */
    public static VisicaAuditLogMessage createVisicaAuditLogAudioActivatedMessage(String deviceId, String patientId, String audioMessageText, Boolean audioActivatedByUserFlag)
    {
        VisicaAuditLogMessage message = createBaseVisicaAuditMessage(patientId);
        message.setDeviceId(deviceId);
        message.setOperation(Operation.Acknowledge.toString());
        message.setAudioMessageText(audioMessageText);
        message.setUserActivatedAudio(audioActivatedByUserFlag);
        return message;
    }


    /**
     * Shared by the low and high performance builders. It sets every field except the operation,
     * which each caller adds afterwards.
     */
    private static VisicaPerformanceMessage createBasicVisicaPerformanceMessage(double minimumFpsSetting, int numberOfSamplesInMovingAverage, int numberOfNotAllowedLowFpsThatIndicatesLowPerformance, String deviceId, String assignedPatientId, int runtimeSinceConnectionEstablished)
    {
        VisicaPerformanceMessage resultMessage = new VisicaPerformanceMessage();
        resultMessage.setClientId(clientId);
        resultMessage.setAssignedPatientId(assignedPatientId);

        resultMessage.setDeviceId(deviceId);
        resultMessage.setMovingAverageSize(numberOfSamplesInMovingAverage);
        resultMessage.setNumberOfNotAllowedLowFps(numberOfNotAllowedLowFpsThatIndicatesLowPerformance);
        resultMessage.setMinimumFpsSetting(minimumFpsSetting);
        resultMessage.setRuntimeSinceConnectionEstablished(runtimeSinceConnectionEstablished);

        return resultMessage;
    }

    /**
     * Sets only the client id and the assigned patient; callers add the device, operation and
     * flags.
     */
    private static VisicaAuditLogMessage createBaseVisicaAuditMessage(String patientId)
    {
        VisicaAuditLogMessage resultMessage = new VisicaAuditLogMessage();
        resultMessage.setClientId(clientId);
        resultMessage.setAssignedPatientId(patientId);
        return resultMessage;
    }

    /**
     * Records a workbook opening with Operation.Success, plus the unit, patient and user name.
     */
    public static WorkbookOpenedAuditLogMessage createWorkbookOpenedAuditLogMessage(String unitId, String patientId, String userName)
    {
        WorkbookOpenedAuditLogMessage message = new WorkbookOpenedAuditLogMessage();
        message.setClientId(clientId);
        message.setOperation(Operation.Success.toString());
        message.setClinicalUnitId(unitId);
        message.setPatientId(patientId);
        message.setUserName(userName);
        return message;
    }

    public static VisicaPrivacyModeOffMessage createVisicaPrivacyModeOffMessage(String deviceId, String patientId)
    {
        VisicaPrivacyModeOffMessage message = new VisicaPrivacyModeOffMessage(deviceId, patientId);
        message.setClientId(clientId);
        return message;
    }

    public static VisicaPrivacyModeOnMessage createVisicaPrivacyModeOnMessage(String deviceId, String patientId)
    {
        VisicaPrivacyModeOnMessage message = new VisicaPrivacyModeOnMessage(deviceId, patientId);
        message.setClientId(clientId);
        return message;
    }


    /**
     * The caller chooses the operation; the factory only adds the client id.
     */
    public static EquipmentCreationMessage createEquipmentCreationMessage(final Operation operation, final Equipment equipment)
    {
        EquipmentCreationMessage resultMessage = new EquipmentCreationMessage(operation, equipment);
        resultMessage.setClientId(MessageFactory.clientId);
        return resultMessage;
    }

    /**
     * There are three overloads: no patient, a patient id, or a patient id with fields to update.
     * Each one adds only the client id after construction.
     */
    public static PatientInfoMessage createPatientInformationMessage()
    {
        PatientInfoMessage message = new PatientInfoMessage();
        message.setClientId(clientId);
        return message;
    }

    public static PatientInfoMessage createPatientInformationMessage(String patientId)
    {
        PatientInfoMessage message = new PatientInfoMessage(patientId);
        message.setClientId(clientId);
        return message;
    }

    public static PatientInfoMessage createPatientInformationUpdateMessage(String patientId, ArrayList<PatientInformation> patientInformations)
    {
        PatientInfoMessage message = new PatientInfoMessage(patientId, patientInformations);
        message.setClientId(clientId);
        return message;
    }

    public static PatientAdmitMessage createPatientAdmitMessage(ArrayList<PatientInformation> informations)
    {
        PatientAdmitMessage message = new PatientAdmitMessage(informations);
        message.setClientId(clientId);
        return message;
    }

    public static PatientAdmitMessage createPatientAdmitMessage(ArrayList<PatientInformation> informations, String patientId)
    {
        PatientAdmitMessage message = new PatientAdmitMessage(informations, patientId);
        message.setClientId(clientId);
        return message;
    }

    /**
     * Readmit and transfer messages are both built from an earlier admit message plus the user's
     * dialog choice.
     */
    public static PatientReadmitMessage createPatientReadmitMessage(PatientAdmitMessage admitMessage, DialogResult result)
    {
        PatientReadmitMessage message = new PatientReadmitMessage(admitMessage, result);
        message.setClientId(clientId);
        return message;
    }

    public static PatientTransferMessage createPatientTransferMessage(PatientAdmitMessage admitMessage, DialogResult result)
    {
        PatientTransferMessage message = new PatientTransferMessage(admitMessage, result);
        message.setClientId(clientId);
        return message;
    }

    public static PatientDischargeMessage createPatientDischargeMessage(String patientId)
    {
        PatientDischargeMessage message = new PatientDischargeMessage(patientId);
        message.setClientId(clientId);
        return message;
    }

    public static PatientUpdateMessage createPatientUpdateMessage(String patientId, ArrayList<PatientInformation> informations)
    {
        PatientUpdateMessage message = new PatientUpdateMessage(patientId, informations);
        message.setClientId(clientId);
        return message;
    }

    public static BarcodeSearchMessage createBarcodeSearchMessage(String barcode, String barcodeType)
    {
        BarcodeSearchMessage message = new BarcodeSearchMessage(barcode, barcodeType);
        message.setClientId(clientId);
        return message;
    }

    public static ManualSearchMessage createManualSearchMessage(String query)
    {
        ManualSearchMessage message = new ManualSearchMessage(query);
        message.setClientId(clientId);
        return message;
    }

    /**
     * The payload and tag id arrays are handed to the message as they are.
     */
    public static RfidSearchMessage createRfidSearchMessage(byte[] payload, byte[] tagId)
    {
        RfidSearchMessage message = new RfidSearchMessage(payload, tagId);
        message.setClientId(clientId);
        return message;
    }

    public static EquipmentSubscribeMessage createEquipmentSubscriptionMessage(String equipmentId)
    {
        EquipmentSubscribeMessage message = new EquipmentSubscribeMessage(equipmentId);
        message.setClientId(clientId);
        return message;
    }

    /**
     * Takes no equipment id, unlike the subscription message.
     */
    public static EquipmentUnsubscribeMessage createEquipmentUnsubscriptionMessage()
    {
        EquipmentUnsubscribeMessage message = new EquipmentUnsubscribeMessage();
        message.setClientId(clientId);
        return message;
    }

}
