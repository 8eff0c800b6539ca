/*
 * Defines the string names used as intent actions and as keys for intent extras, so that whoever
 * sends and whoever receives agree on the exact text. Most values are built once, at class load,
 * by joining the base prefix, either the action or the extra segment, and an upper-case suffix. A
 * few are written out as literals outside that scheme. The class holds only these constants and
 * has no methods, so a value changes only by editing it here, and every party must then use the
 * new text.
 */
package com.philips.guardian.comm;

/*
    Basic rules to follow when you define a new action:
    1. ACTION name is in all caps. Use "_" separator
    2. ACTION name is composed of <base> + <action> + <specific action name>
*/
public class CustomIntent {

    /**
     * Prefix of every built constant. Editing it renames all of them at once; for example,
     * waitForPatientADT would stop being "com.philips.guardian.action.WAIT_FOR_PATIENT_ADT".
     */
    private static final String base = "com.philips.guardian";
    /**
     * Segment that marks an action name. Extras use a different segment, so an action and a key
     * can reuse one suffix and still differ, as reconnect and reconnectExtra do.
     */
    private static final String action = ".action";
    /**
     * Segment that marks a key for a value carried inside an intent, giving names such as
     * "com.philips.guardian.extra.RECONNECT".
     */
    private static final String extra = ".extra";

    public static final String waitForPatientADT = base + action + ".WAIT_FOR_PATIENT_ADT";

    public static final String patientListChanged = base + action + ".PATIENT_LIST_CHANGED";

    /**
     * The suffix is PATIENT_CHANGED, so code that matches on the text must use that value, not the
     * field name.
     */
    public static final String selectedPatientChanged = base + action + ".PATIENT_CHANGED";

    public static final String equipmentListChanged = base + action + ".EQUIPMENT_LIST_CHANGED";

    public static final String equipmentUpdated = base + action + ".EQUIPMENT_UPDATED";

    /**
     * Shares the suffix EQUIPMENT_UPDATED with equipmentUpdated, but the extra segment makes the
     * two strings different, so one can name the action and the other the payload key.
     */
    public static final String equipmentUpdatedExtra = base + extra +  ".EQUIPMENT_UPDATED";

    public static final String equipmentRemoved = base + action + ".EQUIPMENT_REMOVED";

    public static final String equipmentRemovedExtra = base + extra +  ".EQUIPMENT_UPDATED";

    public static final String message = base + action + ".MESSAGE";

    /**
     * The suffix is singular, MESSAGE_REMOVED, though the field name is plural; its key,
     * messagesRemovedExtra, ends in REMOVED_MESSAGES instead.
     */
    public static final String messagesRemoved = base + action + ".MESSAGE_REMOVED";

    public static final String messagesRemovedExtra = base + extra + ".REMOVED_MESSAGES";

    public static final String messageListChanged = base + action + ".MESSAGE_LIST_CHANGED";

    public static final String messageListChangedOperationIsUpdateExtra = base + extra + ".MESSAGE_LIST_CHANGED_OPERATION";

    /**
     * The action text ends in NETWORK_IO_ERROR, not in the field name; connectionUnstableExtra
     * reuses that suffix under the extra segment.
     */
    public static final String connectionUnstable = base + action + ".NETWORK_IO_ERROR";

    public static final String connectionUnstableExtra = base + extra +  ".NETWORK_IO_ERROR";

    public static final String connectionLost = base + action + ".CONNECTION_LOST";

    /**
     * The lost and okay keys both end in _ID, unlike their actions, so the suffix alone does not
     * pair a key with its action.
     */
    public static final String connectionLostExtra = base + extra +  ".CONNECTION_LOST_ID";

    public static final String connectionOkay = base + action + ".CONNECTION_OKAY";

    public static final String connectionOkayExtra = base + extra +  ".CONNECTION_OKAY_ID";

    public static final String vitalSignsUpdateFailed = base + action + ".VITAL_SIGNS_UPDATE_FAILED";

    public static final String vitalSignsValidationUpdate = base + action + ".VITAL_SIGNS_VALIDATION_UPDATE";

    /**
     * The suffix has two dot-separated parts, VitalSignsMessage and then the upper-case name,
     * unlike most keys here.
     */
    public static final String vitalSignsValidationUpdateExtra = base + extra + ".VitalSignsMessage.VITAL_SIGNS_VALIDATION_UPDATE";

    public static final String vitalSignsChanged = base + action + ".VITAL_SIGNS_CHANGED";

    public static final String vitalSignsChangedOperationIsUpdateExtra = base + extra + ".VITAL_SIGNS_CHANGED_OPERATION";

    public static final String vitalSignsChangedPatientIdExtra = base + extra +  ".VITAL_SIGNS_CHANGED_PATIENT";

    public static final String patientRefresh = base + action + ".PATIENT_REFRESH";

    public static final String patientRefreshExtra = base + extra +  ".PATIENT_REFRESH";

    public static final String vitalSignsConfigurationChanged= base + action + ".VITAL_SIGNS_CONFIGURATION_CHANGED";

    public static final String vitalSignsConfigurationChangedExtra= base + extra + ".VITAL_SIGNS_CONFIGURATION_CHANGED";

    /**
     * The four search keys share the text "com.philips.guardian.extra.SEARCH." and differ only in
     * the last part.
     */
    public static final String searchPatientExtra= base + extra + ".SEARCH.PATIENT";

    public static final String searchLocationExtra= base + extra + ".SEARCH.LOCATION";

    public static final String searchEquipmentExtra= base + extra + ".SEARCH.EQUIPMENT";

    public static final String searchBarcodeExtra= base + extra + ".SEARCH.BARCODE";

    /**
     * Uses an underscore after SEARCH, so a prefix test on "com.philips.guardian.extra.SEARCH."
     * would not match it.
     */
    public static final String searchFilterExtra= base + extra + ".SEARCH_FILTER";

    public static final String audioRecordPermissionsExtra= base + extra + ".AUDIO_RECORD_PERMISSIONS_EXTRA";

    public static final String audioRecordPermission = base + action + ".AUDIO_RECORD_PERMISSION";

    public static final String reconnectExtra = base + extra + ".RECONNECT";

    public static final String reconnect = base + action + ".RECONNECT";

    public static final String search = base + action + ".SEARCH";

    public static final String trendOptionsChanged = base + action + ".TREND_OPTIONS_CHANGED";

    /**
     * The suffix is TREND_ZOOM_CHANGED, without the word steps from the field name.
     */
    public static final String trendZoomStepsChanged = base + action + ".TREND_ZOOM_CHANGED";

    public static final String phoneSettingsChanged = base + action + ".PHONE_SETTINGS_CHANGED";

    public static final String patientActionResultExtra = base + extra + ".PATIENT_ACTION_RESULT_CODE";

    public static final String protocolChanged = base + action + ".PROTOCOL_CHANGED";

    public static final String protocolAreaChanged = base + action + ".PROTOCOL_AREA_CHANGED";

    public static final String protocolAreaDataChanged = base + action + ".PROTOCOL_AREA_DATA_CHANGED";

    public static final String protocolAreaIdExtra= base + extra + ".PROTOCOL_AREA_ID";

    /**
     * Built on the extra segment, so it is a key, not an action, although the name lacks Extra.
     */
    public static final String protocolAreaData= base + extra + ".PROTOCOL_AREA_DATA";

//  Custom intent actions
    public static final String loadingPatientMessageStarted = base + action +".LOADING_PATIENT_MESSAGE_STARTED";

    public static final String loadingPatientMessageFinished = base + action + ".LOADING_PATIENT_MESSAGE_FINISHED";

    public static final String loadingEquipmentMessageFinished = base + action + ".LOADING_EQUIPMENT_MESSAGE_FINISHED";

    public static final String loadingAdvisoryMessageStarted = base + action + ".LOADING_ADVISORY_MESSAGE_STARTED";

    public static final String loadingAdvisoryMessageFinished = base + action + ".LOADING_ADVISORY_MESSAGE_FINISHED";

    public static final String displayBarcodeResult = base + action + ".DISPLAY_BARCODE_RESULT";

    public static final String displayBarcodeResultExtra = base + extra +  ".DISPLAY_BARCODE_RESULT_LIST";

    public static final String patientOverviewFragmentReceiverAvailable = base + action + ".PATIENT_OVERVIEW_RECEIVER_AVAILABLE";

    public static final String inboxFragmentReceiverAvailable = base + action + ".INBOX_RECEIVER_AVAILABLE";

    /**
     * The suffix is only DATA_INPUT, with nothing from the ews part of the field name.
     */
    public static final String ewsDataInput = base + action + ".DATA_INPUT";

    public static final String ewsDataInputExtra= base + extra + ".DATA_INPUT_DATA";

    public static final String patientDetailsShowNameExtra= base + extra +  ".PATIENT_DETAILS_SHOW_NAME";

    /**
     * The three notification actions end in ".INTENT_ACTION", so their text has one more
     * dot-separated part than most actions.
     */
    public static final String notification = base + action +  ".NOTIFICATION.INTENT_ACTION";

    public static final String notificationFromOtherUnit = base + action +  ".NOTIFICATION_OTHER_UNIT.INTENT_ACTION";

    public static final String notificationLoggedInToNewUnit = base + action +  ".NOTIFICATION_LOGIN_NEW_UNIT.INTENT_ACTION";

    public static final String patientDetailsPatientExtra= base + extra +  ".PATIENT_DETAILS_PATIENT";

    public static final String patientAdmitResult = base + action +  ".PATIENT_ADMIT_RESULT";

    public static final String patientAdmitResultExtra= base + extra +  ".PATIENT_ADMIT_RESULT_EXTRA";

    public static final String patientTransferResult = base + action +  ".PATIENT_TRANSFER_RESULT";

    public static final String patientReadmitResult = base + action +  ".PATIENT_READMIT_RESULT";

    public static final String patientUpdateResult = base + action +  ".PATIENT_UPDATE_RESULT";

    public static final String selectPatientFromOtherUnit =  base + action +  ".PATIENT_SELECT_FROM_UNIT";

    public static final String selectPatientFromOtherUnitExtra =  base + extra +  ".PATIENT_SELECT_FROM_UNIT";

    /**
     * Built on the extra segment, so it is a key even though the name does not end in Extra;
     * clientOverload below is built the same way.
     */
    public static final String clientLogoutCause =  base + extra +  ".CLIENT_LOGOUT_CAUSE";

    /**
     * The suffix reads PATIENT_INFORMATION_VIEW_EDIT_MODE rather than the admit mode in the field
     * name.
     */
    public static final String patientInformationAdmitModeExtra=  base + extra +  ".PATIENT_INFORMATION_VIEW_EDIT_MODE";

    public static final String caregiverUpdated=  base + action +  ".CAREGIVER_UPDATED";

    public static final String clientOverload=  base + extra +  ".CLIENT_OVERLOAD";

    /**
     * The action ends in TREND_IMAGE and its key in TREND_IMAGE_HASH.
     */
    public static final String trendImageUpdated = base + action +  ".TREND_IMAGE";

    public static final String trendImageUpdatedExtra = base + extra +  ".TREND_IMAGE_HASH";

    public static final String patientInformationUpdate = base + action +  ".PATIENT_INFORMATION_UPDATE";

    public static final String patientInformationUpdatePatientIdExtra=  base + extra +  ".PATIENT_INFORMATION_UPDATE_PATIENT_ID_EXTRA";

    public static final String patientInformationUpdatePatientListExtra=  base + extra +  ".PATIENT_INFORMATION_UPDATE_PATIENT_LIST_EXTRA";

    public static final String realTimeViewEquipmentExtra=  base + extra +  ".REAL_TIME_VIEW_EQUIPMENT";

    public static final String clientLogout = base + action +  ".CLIENT_LOGOUT";

    public static final String unitIdExtra = base + extra + ".UNIT_ID_EXTRA";

    public static final String institutionNameExtra = base + extra + ".INSTITUTION_NAME_EXTRA";

    public static final String caregiverNameExtra = base + extra + ".CAREGIVER_NAME_EXTRA";

    public static final String caregiverPassExtra = base + extra + ".CAREGIVER_PASS_EXTRA";

    public static final String caregiverPinExtra = base + extra + ".CAREGIVER_PIN_EXTRA";

    public static final String serverIdExtra = base + extra + ".SERVER_ID_EXTRA";

    /**
     * The action and its key share SERVER_UNITS_RESOLVED and differ only in the segment.
     */
    public static final String unitsResolved = base + action + ".SERVER_UNITS_RESOLVED";

    public static final String unitsResolvedExtra = base + extra + ".SERVER_UNITS_RESOLVED";

    public static final String loadingGraphicalTrendZoomShortcutFinished =  base + action + ".LOADING_GRAPH_TREND_ZOOM_SHORTCUT_MESSAGE_FINISHED";

    public static final String loadingGraphicalTrendZoomShortcutStarted = base + action + ".LOADING_GRAPH_TREND_ZOOM_SHORTCUT_MESSAGE_STARTED";

    public static final String serverSentAutoLogin = base + action + ".SERVER_AUTO_LOGIN";

    public static final String serverSentLogout = base + action + ".SERVER_LOGOUT";

    /**
     * The six auto-login keys share the prefix "com.philips.guardian.extra.SERVER_AUTO_LOGIN_" and
     * differ only in the final word.
     */
    public static final String serverAutoLoginServerExtra = base + extra + ".SERVER_AUTO_LOGIN_SERVER";

    public static final String serverAutoLoginUnitIdExtra = base + extra + ".SERVER_AUTO_LOGIN_UNIT";

    public static final String serverAutoLoginInstitutionExtra = base + extra + ".SERVER_AUTO_LOGIN_INSTITUTION";

    public static final String serverAutoLoginUserExtra = base + extra + ".SERVER_AUTO_LOGIN_USER";

    public static final String serverAutoLoginPasswordExtra = base + extra + ".SERVER_AUTO_LOGIN_PASSWORD";

    public static final String serverAutoLoginPinExtra = base + extra + ".SERVER_AUTO_LOGIN_PIN";

    /**
     * Not built from base. The prefix is a fully qualified class name written as plain text, so
     * renaming or moving that class leaves this key unchanged.
     */
    public static final String navdraw_to_login = "com.philips.guardian.ui.login.LoginActivity" + ".BUNDLE_KEY_PASSED_FROM_NAVIGATION_DRAWER_ACTIVITY";

    public static final String serverListChanged = base + action +  ".SERVER_LIST_CHANGED";

    public final static String notificationExtra = base + extra + ".BUNDLE_KEY_NOTIFICATION";

    public final static String notificationBedExitExtra = base + extra + ".BED_EXIT_NOTIFICATION";

    public static final String bioSensor = base + action +  ".BIO_SENSOR";

    /**
     * Built on the action segment although it is named like a value. The key for an equipment id
     * is bioSensorCalibrationEquipmentIdExtra, whose suffix differs.
     */
    public static final String bioSensorCalibrationEquipmentId = base + action +  ".BIO_SENSOR_CAL_EQUIP";

    public static final String bioSensorCalibrationFailed = base + action +  ".BIO_SENSOR_CAL_FAILED";

    public static final String bioSensorCalibrationSucceeded = base + action +  ".BIO_SENSOR_CAL_SUCCEEDED";

    public static final String bioSensorCalibrationItemsChanged = base + action +  ".BIO_SENSOR_CAL_CHANGE";

    public static final String bioSensorCalibrationEquipmentIdExtra = base + extra +  ".BIO_SENSOR_EQUIPMENT_ID";

    public static final String BioSensorDeviceExtra = base + extra +  ".BIO_SENSOR_DEVICE";

    public static final String BioSensorResultExtra = base + extra +  ".BIO_SENSOR_RESULT";

    /**
     * A literal outside the base scheme, so it matches only the exact action text its sender uses,
     * and editing base does not affect it.
     */
    public static final String barcodeAdvantech = "df.scanservice.result";

    /**
     * A bare key with no prefix; any other extra named "result" in the same intent would collide
     * with it.
     */
    public static final String barcodeAdvantechResult= "result";
}
