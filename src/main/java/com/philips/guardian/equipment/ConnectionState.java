package com.philips.guardian.equipment;

public enum ConnectionState
{
    /**
     * The state of device connection.
     */
    Unknown(-1),
    Connected(0),               // The device is connected and communicating.
    Disconnected(1),            // The device is disconnected.
    DisconnectedFailure(2),      // The device has disconnected due to some failure.
    ConnectPending(3),          // Connection has been requested. Connection not yet established.
    DisconnectPending(4);        // Disconnection has been requested. Disconnection not yet established.

    private int value;

    ConnectionState(final int code)
    {
        value = code;
    }

    /**
     * code is unboxed in the comparison, so a null code throws NullPointerException instead of
     * returning Unknown. The loop does not stop at a match, but the values are unique.
     */
    public static ConnectionState getByValue(final Integer code)
    {
        ConnectionState result = Unknown;

        for (ConnectionState cs : values())
        {
            if (cs.value() == code)
            {
                result = cs;
            }
        }

        return result;
    }

    public int value()
    {
        return value;
    }
}
