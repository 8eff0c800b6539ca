/*
 * Sorts a battery percentage into the display levels that pick a battery icon.
 */
package com.philips.guardian.equipment;

import android.util.Log;

public enum EquipmentBatteryStatus
{
    Zero,
    Ten,
    Twenty,
    Fourty,
    Sixty,
    Eighty,
    Hundred,
    Main,
    Undefined,
    None;

    /**
     * Rounds up to the next band: 0 gives Zero, 1 to 10 Ten, 11 to 20 Twenty, then steps of twenty
     * up to 100, so 55 gives Sixty. 101 gives Main, null gives null, and any other value, such as
     * -1 or 150, gives Undefined and is logged. None is never returned here.
     */
    public static EquipmentBatteryStatus fromInteger(Integer val)
    {
        EquipmentBatteryStatus result;

        if (val == null)
        {
            result = null;
        }
        else
        {
            if (val == 0)
            {
                result = Zero;
            }
            else if ((1 <= val && val <= 10))
            {
                result = Ten;
            }
            else if ((11 <= val && val <= 20))
            {
                result = Twenty;
            }
            else if ((21 <= val && val <= 40))
            {
                result = Fourty;
            }
            else if ((41 <= val && val <= 60))
            {
                result = Sixty;
            }
            else if ((61 <= val && val <= 80))
            {
                result = Eighty;
            }
            else if ((81 <= val && val <= 100))
            {
                result = Hundred;
            }
            else if (val == 101)
            {
                result = Main;
            }
            else
            {
                result = Undefined;
                Log.e("EquipmentBatteryState", "Received unknown value of " + val + ".");
            }
        }

        return result;
    }

}
