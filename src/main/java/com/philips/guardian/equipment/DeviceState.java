/*
 * Maps integer codes for the state of a connected device to named constants.
 */
package com.philips.guardian.equipment;

public enum DeviceState
  {
    /**
     * The state of the device that is currently connected.
     */
    Unknown(-1),
    NoData(1),
    Normal(2),
    Demo(3);

    private int value;

    DeviceState(final int code)
    {
      value = code;
    }

    /**
     * Scans every constant and returns the one whose code matches, or Unknown when none does; for
     * example 0 yields Unknown because no constant uses that code.
     */
    public static DeviceState getByValue(final Integer code)
    {
      DeviceState result = Unknown;

      for (DeviceState ce : values())
      {
        if (ce.value() == code)
        {
          result = ce;
        }
      }

        return result;
    }

    public int value()
    {
        return value;
    }
  }
