package com.philips.guardian.ui.inbox;

/**
 * fromInt() matches values exactly, not as bit flags. A combined value such as 0x300 returns
 * Unknown, like any other unlisted code.
 */
public enum Severity {
    /**
     * Also returned by fromInt() for every unmatched value.
     */
    Unknown(-1),

    NoAlert(0x00000000),            //!< No alert
    SoftInop(0x00000001),           //!< Soft inop
    HardInop(0x00000002),           //!< Hard inop
    SevereInop(0x00000004),         //!< Severe inop
    ShortYellowAlarm(0x00000100),   //!< Short yellow alarm
    PendYellowAlarm(0x00000180),    //!< Pending yellow alarm
    YellowAlarm(0x00000200),        //!< Yellow alarm
    RedAlarm(0x00000400),           //!< Red alarm
    Advisory(0x00000800),           //!< Advisory
    ObserveAdvisory(0x00000801),
    WarningAdvisory(0x00000802),
    UrgentAdvisory(0x00000803),
    Information(0x00001000),        //!< Informational
    StatusPromptInformation(0x00001001),  //!< Informational with status prompt
    DeviceStatus(0x00002000);      //!< Device status information

    private final int value;

    Severity(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static Severity fromInt(int intValue) {
        for (Severity sev : com.philips.guardian.ui.inbox.Severity.values()) {
            if (sev.getValue() == intValue)
                return sev;
        }
        return Unknown;
    }

}
