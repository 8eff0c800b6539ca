/*
 * Picks the realtime display fragment for a piece of equipment by testing its runtime type. The
 * checks run in a fixed order and the first match returns a new fragment instance, so each call
 * builds a fresh fragment.
 */
package com.philips.guardian.ui.realtimedisplay;

import com.philips.guardian.equipment.Atlas;
import com.philips.guardian.equipment.Biosensor;
import com.philips.guardian.equipment.EarlySense;
import com.philips.guardian.equipment.Equipment;
import com.philips.guardian.equipment.Gecko;
import com.philips.guardian.equipment.Hyperion;
import com.philips.guardian.equipment.Titan;
import com.philips.guardian.equipment.Visica;

public final class RealtimeFragmentFactory {
    /**
     * Returns null when equipment is null and also when it is of a type not tested below. Callers
     * must therefore handle a null fragment. If one class matched two checks, the earlier check
     * would win.
     */
    public static RealtimeFragmentBase createRealtimeFragmentForDevice(Equipment equipment) {
        if (equipment != null) {
            if (equipment instanceof Hyperion) {
                return new Spo2RealtimeFragment();
            }

            if (equipment instanceof Titan) {
                return new NBPRealtimeFragment();
            }

            if (equipment instanceof Atlas) {
                return new RespRealtimeFragment();
            }

            if (equipment instanceof Biosensor) {
                return new BioSensorRealtimeFragment();
            }

            if (equipment instanceof Gecko) {
                return new BioSensorGxRealtimeFragment();
            }

            if (equipment instanceof EarlySense) {
                return new EarlySenseRealtimeFragment();
            }

            if (equipment instanceof Visica) {
                return new ArgusRealtimeFragment();
            }
        }
        return null;
    }
}
