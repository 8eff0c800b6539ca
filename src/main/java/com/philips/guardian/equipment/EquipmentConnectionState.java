/*
 * Names connection quality levels by fixed codes spaced sixteen apart, from None at 0 to Excellent
 * at 96.
 */
package com.philips.guardian.equipment;

public enum EquipmentConnectionState
{
    /**
     * The Connection Quality as field in Equipment
     */
      None(0),
      Unacceptable(16),
      VeryLow(32),
      Low(48),
      Ok(64),
      Good(80),
      Excellent(96);

    private EquipmentConnectionState(final int code)
    {
        value = code;
    }

    private int value;

    /**
     * Matches exact codes only and falls back to None; a code of 50 lies between Low and Ok and
     * still yields None.
     */
    public static EquipmentConnectionState getByValue(final Integer code)
    {
      EquipmentConnectionState result = None;

      for (EquipmentConnectionState connectionState : values())
      {
        if (connectionState.value() == code)
        {
          result = connectionState;
        }
      }

        return result;
    }

    public int value()
    {
        return value;
    }
}
