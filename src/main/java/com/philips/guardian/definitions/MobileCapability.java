package com.philips.guardian.definitions;

public enum MobileCapability
{
    Unknown(-1),                    // Mobile capability is unknown
    None(0),                        // Monitoring functionality is not supported
    Ews(1);                         // Nurse calling and early mobility scores are supported

    private final int value;

    MobileCapability(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /**
     * Unlisted values fall back to Unknown (-1), which differs from None (0), where monitoring is
     * explicitly unsupported.
     */
    public static MobileCapability fromInt(int value)
    {
        for (MobileCapability item : values())
        {
            if (item.getValue() == value)
            {
                return item;
            }
        }

        return Unknown;
    }
}
