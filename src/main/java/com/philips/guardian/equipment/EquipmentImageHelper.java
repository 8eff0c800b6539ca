/*
 * Turns equipment status values into Android resource ids for battery, wireless connection and
 * demo indicators, each through a stateless static lookup; the connection and demo lookups return
 * 0 where they pick no image.
 */
package com.philips.guardian.equipment;

import com.philips.guardian.R;

public class EquipmentImageHelper
{
    /**
     * Retrieve corresponding Battery image with its status
     * @param batteryStatus
     * @return Battery image ID
     */
    public static int getBatteryImage(final EquipmentBatteryStatus batteryStatus)
    {
      int result;

      // Undefined has no case of its own and falls to the default unknown-battery image, while
      // None maps to the platform's transparent colour so that nothing visible is drawn.
      switch (batteryStatus)
      {
      case Zero:
          result = R.drawable.batt0;
        break;
      case Ten:
          result = R.drawable.batt1;
        break;
      case Twenty:
          result = R.drawable.batt2;
        break;
      case Fourty:
          result = R.drawable.batt3;
        break;
      case Sixty:
          result = R.drawable.batt4;
        break;
      case Eighty:
          result = R.drawable.batt5;
        break;
      case Hundred:
          result = R.drawable.batt6;
        break;
      case Main:
          result = R.drawable.plug_26;
        break;
      case None:
        result = android.R.color.transparent;
        break;
      default:
        result = R.drawable.batteryunknowncharcoal;
      }

      return result;
    }

    /**
     * Retrieve corresponding Connection image with the connection status
     * @param connectionState
     * @return Connection image ID
     */
    public static int getConnectionImage(final EquipmentConnectionState connectionState)
    {
      int result;

      // Unacceptable and VeryLow share the one-bar icon; every constant has a case, so the default
      // 0 is reached only by a constant without one.
      switch (connectionState)
      {
      case Unacceptable:
        result = R.drawable.connection_wireless_1_24;
        break;
      case VeryLow:
        result = R.drawable.connection_wireless_1_24;
        break;
      case Low:
        result = R.drawable.connection_wireless_2_24;
        break;
      case Ok:
        result = R.drawable.connection_wireless_3_24;
        break;
      case Good:
        result = R.drawable.connection_wireless_4_24;
        break;
      case Excellent:
        result = R.drawable.connection_wireless_5_24;
        break;
       case None:
           result = R.drawable.connection_wireless_0_24;
           break;
      default:
        result = 0;
      }

      return result;
    }

    /**
     * @return Demo Image
     */
    public static int getDemoImage(final Boolean isInDemoMode)
    {
    	// Stays 0 unless demo mode is on.
    	int result = 0;
    	
    	if (isInDemoMode)
    	{
    		result = R.drawable.ic_demo_bw_32x16;
    	}
    	
    	return result;
    }

}
