/*
 * Scores single vital signs for the MEWS and NEWS early-warning protocols and maps total scores to
 * advice text and risk bands. evaluateScore dispatches on the protocol name. Each evaluate method
 * classifies the element with getVitalSignEnum, sets a 0 to 3 scoreValue from fixed thresholds,
 * then derives scoreColor from that score, writing everything back into the element it was given.
 * evaluateMEWS and parseEWSRiskBand share the total-score cut-offs of 8, 3 and 1, so a total of 5
 * gives an orange colour and the band "Warning".
 */
package com.philips.guardian.comm.server.demo;

import com.philips.guardian.comm.messages.entities.VitalSignsParameter;
import com.philips.guardian.infoobjects.ProtocolElementEwsNumeric;
import com.philips.guardian.infoobjects.ProtocolElementNumeric;
import com.philips.guardian.infoobjects.ProtocolElementText;

import java.util.ArrayList;
import java.util.List;

public final class DemoProtocolUtils {

    /**
     * Equals the number of entries built by getVitalSignParameters.
     */
    public static final int PROTOCOL_SIZE = 10;
    public static final String PROTOCOL_NAME = "MEWS";

    /**
     * Gives the number of scored vitals per protocol. Any other name gives 0, and a null name
     * throws NullPointerException from the string switch.
     */
    public static int protocolVitalCount(String protocolName) {
        switch (protocolName) {
            case "MEWS":
                return 6;
            case "NEWS":
                return 7;
            default:
                return 0;
        }
    }

    /**
     * The enumeration and blood-pressure flags are checked before the title, so such an element is
     * LOC or BP whatever its title. SpO2 accepts both the plain and the subscript spelling, while
     * FiO2 matches only the subscript one. Unrecognised titles give UNKNOWN, which both evaluators
     * leave at score 0.
     */
    public static VitalSignEnum getVitalSignEnum(ProtocolElementEwsNumeric element) {
        if (element.isEnumeration) {
            return VitalSignEnum.LOC;
        } else if (element.isBp) {
            return VitalSignEnum.BP;
        }
        switch (element.title) {
            case "SpO2":
            case "SpO\u2082":
                return VitalSignEnum.SPO2;
            case "Pulse":
                return VitalSignEnum.PULSE;
            case "RR":
                return VitalSignEnum.RR;
            case "Temp":
                return VitalSignEnum.TEMP;
            case "FiO\u2082":
                return VitalSignEnum.FIO;
            default:
                return VitalSignEnum.UNKNOWN;
        }
    }

    /**
     * Builds a new list on each call with ten named parameters, every value starting as "0".
     */
    public static List<VitalSignsParameter> getVitalSignParameters() {
        List<VitalSignsParameter> vitalSignsParameters = new ArrayList<>();

        vitalSignsParameters.add(new VitalSignsParameter("0", "EWS Score"));
        vitalSignsParameters.add(new VitalSignsParameter("0", "EWS Score Name"));
        vitalSignsParameters.add(new VitalSignsParameter("0", "HR/PIs"));
        vitalSignsParameters.add(new VitalSignsParameter("0", "SpO\u2082"));
        vitalSignsParameters.add(new VitalSignsParameter("0", "BP"));
        vitalSignsParameters.add(new VitalSignsParameter("0", "RR"));
        vitalSignsParameters.add(new VitalSignsParameter("0", "LOC"));
        vitalSignsParameters.add(new VitalSignsParameter("0", "Temp"));
        vitalSignsParameters.add(new VitalSignsParameter("0", "Record Stored by"));
        vitalSignsParameters.add(new VitalSignsParameter("0", "Record Validated by"));
        return vitalSignsParameters;
    }

    /**
     * Unknown protocol names fall back to MEWS rather than failing.
     */
    public static void evaluateScore(ProtocolElementEwsNumeric ewsNumeric, String scoreSystem) {
        switch (scoreSystem) {
            case "MEWS":
                evaluateMEWSScore(ewsNumeric);
                break;
            case "NEWS":
                evaluateNEWSScore(ewsNumeric);
                break;
            default:
                evaluateMEWSScore(ewsNumeric);
        }
    }

    /**
     * Score and background are reset first, so a re-evaluated element never keeps an old score.
     * The numeric cases parse value as int or float, so non-numeric text throws
     * NumberFormatException. For the integer vitals, a decimal such as "97.5" also throws.
     */
    public static void evaluateMEWSScore(ProtocolElementEwsNumeric ewsNumeric) {
        ewsNumeric.scoreValue = 0;
        ewsNumeric.background = "#2B2A27";

        switch (getVitalSignEnum(ewsNumeric)) {
            // Blood pressure is scored on the systolic part only, and value is rewritten as "sys /
            // dia". For example, systolic 75 scores 2, 190 scores 1 and 120 scores 0.
            case BP:
                ewsNumeric.value = ewsNumeric.valueSys + " / " + ewsNumeric.valueDia;
                int sys = Integer.valueOf(ewsNumeric.valueSys);
                if (sys <= 70) {
                    ewsNumeric.scoreValue = 3;
                } else if (sys <= 80 || (sys >= 200)) {
                    ewsNumeric.scoreValue = 2;
                } else if (sys <= 100 || sys >= 180) {
                    ewsNumeric.scoreValue = 1;
                }
                break;
            case SPO2:
                int spO2 = Integer.parseInt(ewsNumeric.value);
                if (spO2 <= 88) {
                    ewsNumeric.scoreValue = 3;
                } else if (spO2 <= 90) {
                    ewsNumeric.scoreValue = 2;
                } else if (spO2 <= 94) {
                    ewsNumeric.scoreValue = 1;
                }
                break;
            // The ranges are checked in order: 130 and above scores 3, above 110 or 40 and below
            // scores 2, and above 100 or 50 and below scores 1. So 105 gives 1.
            case PULSE:
                int pulse = Integer.parseInt(ewsNumeric.value);
                if (pulse >= 130) {
                    ewsNumeric.scoreValue = 3;
                } else if (pulse > 110 || (pulse <= 40)) {
                    ewsNumeric.scoreValue = 2;
                } else if (pulse > 100 || pulse <= 50) {
                    ewsNumeric.scoreValue = 1;
                }
                break;
            // RR has no score-1 band: 30 and above gives 3, 8 and below or 25 to 29 gives 2, and
            // anything else gives 0.
            case RR:
                int rr = Integer.parseInt(ewsNumeric.value);
                if (rr >= 30) {
                    ewsNumeric.scoreValue = 3;
                } else if (rr <= 8 || (rr >= 25)) {
                    ewsNumeric.scoreValue = 2;
                }
                break;
            // For example, 37.6 scores 1 and 38.5 scores 2, while 36 up to just below 37.5 scores
            // 0.
            case TEMP:
                float temp = Float.parseFloat(ewsNumeric.value);
                if (temp >= 38.5 || temp <= 35) {
                    ewsNumeric.scoreValue = 2;
                } else if (temp >= 37.5 || temp < 36) {
                    ewsNumeric.scoreValue = 1;
                }
                break;
            // The shown value comes from the first enumeration entry, so enumList must be
            // non-empty. Only an element titled "LOC" gets a score.
            case LOC:
                ewsNumeric.value = ewsNumeric.enumList.get(0).label;
                if (ewsNumeric.title.equals("LOC")) {
                    switch (ewsNumeric.value) {
                        case "Unresponsive":
                            ewsNumeric.scoreValue = 3;
                            break;
                        case "React on Pain":
                            ewsNumeric.scoreValue = 2;
                            break;
                        case "New Confusion":
                        case "React on Voice":
                            ewsNumeric.scoreValue = 1;
                            break;
                    }
                }
            default:
                break;
        }

        // Scores 3, 2, 1 and 0 map to red, orange, yellow and white.
        switch (ewsNumeric.scoreValue) {
            case 3:
                ewsNumeric.scoreColor = "#FF0000";
                break;
            case 2:
                ewsNumeric.scoreColor = "#FF9600";
                break;
            case 1:
                ewsNumeric.scoreColor = "#FFFF00";
                break;
            case 0:
                ewsNumeric.scoreColor = "#FFFFFF";
                break;
        }
    }

    /**
     * Follows the same flow as the MEWS method with NEWS thresholds, plus an FiO2 case.
     */
    public static void evaluateNEWSScore(ProtocolElementEwsNumeric ewsNumeric) {
        ewsNumeric.scoreValue = 0;
        ewsNumeric.background = "#2B2A27";

        switch (getVitalSignEnum(ewsNumeric)) {
            case BP:
                ewsNumeric.value = ewsNumeric.valueSys + " / " + ewsNumeric.valueDia;
                int sys = Integer.valueOf(ewsNumeric.valueSys);
                // For example, systolic 95 scores 2 and 105 scores 1, while 220 or more scores 3,
                // like the low end.
                if (sys <= 90 || sys >= 220) {
                    ewsNumeric.scoreValue = 3;
                } else if (sys <= 100) {
                    ewsNumeric.scoreValue = 2;
                } else if (sys <= 110) {
                    ewsNumeric.scoreValue = 1;
                }
                break;
            case SPO2:
                int spO2 = Integer.parseInt(ewsNumeric.value);
                if (spO2 <= 91) {
                    ewsNumeric.scoreValue = 3;
                } else if (spO2 <= 93) {
                    ewsNumeric.scoreValue = 2;
                } else if (spO2 <= 95) {
                    ewsNumeric.scoreValue = 1;
                }
                break;
            case PULSE:
                int pulse = Integer.parseInt(ewsNumeric.value);
                if (pulse <= 40 || pulse >= 131) {
                    ewsNumeric.scoreValue = 3;
                } else if (pulse > 110) {
                    ewsNumeric.scoreValue = 2;
                } else if (!(pulse > 50 && pulse <= 90)) {
                    ewsNumeric.scoreValue = 1;
                }
                break;
            case RR:
                int rr = Integer.parseInt(ewsNumeric.value);
                // For example, 22 scores 2 and 10 scores 1, while 12 to 20 scores 0.
                if (rr <= 8 || rr >= 25) {
                    ewsNumeric.scoreValue = 3;
                } else if (rr > 20) {
                    ewsNumeric.scoreValue = 2;
                } else if (rr <= 11) {
                    ewsNumeric.scoreValue = 1;
                }
                break;
            case TEMP:
                float temp = Float.parseFloat(ewsNumeric.value);
                // For example, 38.5 scores 1, because it is at or above 38.1 but below 39.1.
                if (temp <= 35) {
                    ewsNumeric.scoreValue = 3;
                } else if (temp >= 39.1f) {
                    ewsNumeric.scoreValue = 2;
                } else if (temp < 36.1f || temp >= 38.1f) {
                    ewsNumeric.scoreValue = 1;
                }
                break;
            case LOC:
                ewsNumeric.value = ewsNumeric.enumList.get(0).label;
                // Under NEWS, each of the four listed labels scores 3, and any other label scores
                // 0.
                if (ewsNumeric.title.equals("LOC")) {
                    switch (ewsNumeric.value) {
                        case "Unresponsive":
                        case "React on Pain":
                        case "New Confusion":
                        case "React on Voice":
                            ewsNumeric.scoreValue = 3;
                            break;
                    }
                }
                break;
            case FIO:
                // FiO2 is parsed as a whole number, and any value above 21 scores 2.
                int fio = Integer.parseInt(ewsNumeric.value);
                if (fio > 21) ewsNumeric.scoreValue = 2;
                break;
            default:
                break;
        }

        switch (ewsNumeric.scoreValue) {
            case 3:
                ewsNumeric.scoreColor = "#FF0000";
                break;
            case 2:
                ewsNumeric.scoreColor = "#FF9600";
                break;
            case 1:
                ewsNumeric.scoreColor = "#FFFF00";
                break;
            case 0:
                ewsNumeric.scoreColor = "#FFFFFF";
                break;
        }
    }

    /**
     * Colours the total score and writes three advice lines into the first three entries of
     * textList, which must hold at least three items. In the lower bands an empty string
     * overwrites the third line. For example, a total of 4 gives orange and hourly observations.
     */
    public static void evaluateMEWS(ProtocolElementNumeric protocolScore, ProtocolElementText protocolElementText) {
        String[] risk;
        protocolScore.background = "#2B2A27";
        if (protocolScore.scoreValue >= 8) {
            protocolScore.scoreColor = "#FF0000";
            risk = new String[]{"INFORM NURSE IN CHARGE IMMEDIATELY", "CALL RAPID RESPONSE TEAM",
                    "PERFORM OBSERVATIONS EVERY 30 MINUTES"};
        } else if (protocolScore.scoreValue >= 3) {
            protocolScore.scoreColor = "#FF9600";
            risk = new String[]{"INFORM NURSE IN CHARGE", "PERFORM OBSERVATIONS 1 HOURLY", ""};
        } else if (protocolScore.scoreValue >= 1) {
            protocolScore.scoreColor = "#FFFF00";
            risk = new String[]{"IF CONCERNED INFORM NURSE IN CHARGE", "PERFORM OBSERVATIONS 4 HOURLY", ""};
        } else {
            protocolScore.scoreColor = "#FFFFFF";
            risk = new String[]{"IF CONCERNED INFORM NURSE IN CHARGE", "PERFORM OBSERVATIONS 4-6 HOURLY", ""};
        }
        for (int i = 0; i < risk.length; i++) {
            protocolElementText.textList.get(i).text = risk[i];
        }
    }

    enum VitalSignEnum {
        PULSE, SPO2, BP, RR, LOC, TEMP, FIO, UNKNOWN
    }

    /**
     * Uses the same cut-offs as evaluateMEWS: 0 or below is Normal, 1 to 2 Observe, 3 to 7
     * Warning, and 8 and above Urgent.
     */
    public static String parseEWSRiskBand(int score) {
        if (score >= 8) {
            return "Urgent";
        } else if (score >= 3) {
            return "Warning";
        } else if (score >= 1) {
            return "Observe";
        } else {
            return "Normal";
        }
    }
}
