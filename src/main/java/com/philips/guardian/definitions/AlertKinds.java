package com.philips.guardian.definitions;

public enum AlertKinds
{
    Unknown(-1),
    Patient(0),             // A patient related alert has occurred.
    Technical(1),           // A device related alert has occurred.
    Notification(2),        // A communication related notification has occurred.
    Status(3);              // A device status has changed.

    private final int value;

    AlertKinds(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /**
     * Values outside 0..3 return Unknown, so -1 and unlisted codes look the same to callers.
     */
    public static AlertKinds fromInt(int alert)
    {
        for (AlertKinds item : values())
        {
            if (item.getValue() == alert)
            {
                return item;
            }
        }

        return Unknown;
    }
}
