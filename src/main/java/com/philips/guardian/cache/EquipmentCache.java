/*
 * Caches equipment entries, where two entries count as the same device when their device ids or
 * their MAC addresses are equal. Static factories build predicates for the predicate-based get and
 * getAll lookups.
 */
package com.philips.guardian.cache;

import com.philips.guardian.equipment.Equipment;
import com.philips.guardian.equipment.Visica;
import com.philips.guardian.helper.PredicateFilter;

import java.io.Serializable;

public class EquipmentCache extends AbstractCache<Equipment> implements Serializable{

    public EquipmentCache(){super();}

    @Override
    protected boolean isMatch(Equipment cacheItem, String compareItem) {
        return cacheItem != null && compareItem != null
                && ((cacheItem.getDeviceId() != null && cacheItem.getDeviceId().equals(compareItem))
                || (cacheItem.getMacAddress() != null && cacheItem.getMacAddress().equals(compareItem)));
    }

    @Override
    protected boolean isMatch(Equipment cacheItem, Equipment compareItem) {
        return cacheItem != null && compareItem != null
                && ((cacheItem.getDeviceId() != null && compareItem.getDeviceId() != null && cacheItem.getDeviceId().equals(compareItem.getDeviceId()))
                || (cacheItem.getMacAddress() != null && compareItem.getMacAddress() != null && cacheItem.getMacAddress().equals(compareItem.getMacAddress())));
    }


    /**
     * A null patientId matches nothing.
     */
    public static PredicateFilter<Equipment> withPatientId(final String patientId){
        return new PredicateFilter<Equipment>() {
            @Override
            public boolean checkItem(Equipment item) {
                return    (patientId != null
                        && item.getAssignedToPatient() != null
                        && item.getAssignedToPatient().equals(patientId));
            }
        };
    }

    /**
     * An assigned patient that is null and one equal to the constant string are both treated as
     * unassigned. The device also has to be locked neither to a patient nor to a bed.
     */
    public static PredicateFilter<Equipment> withoutNotAssignableDevices(){
        return new PredicateFilter<Equipment>() {
            @Override
            public boolean checkItem(Equipment item) {
                return (item.getAssignedToPatient() == null || item.getAssignedToPatient().contentEquals("00000000-0000-0000-0000-000000000000"))
                        && !item.isLockedToPatient()
                        && !item.isLockedToBed();
            }
        };
    }

    /**
     * Same patient test as withPatientId, limited further to Visica instances.
     */
    public static PredicateFilter<Equipment> isVisicaDeviceForPatient(final String patientId){
        return new PredicateFilter<Equipment>() {
            @Override
            public boolean checkItem(Equipment item) {
                return ((patientId != null
                        && item.getAssignedToPatient() != null
                        && item.getAssignedToPatient().equals(patientId)) && item instanceof Visica);
            }
        };
    }

    /**
     * The opposite of the unassigned test used in withoutNotAssignableDevices.
     */
    public static PredicateFilter<Equipment> withPatientAssigned(){
        return new PredicateFilter<Equipment>() {
            @Override
            public boolean checkItem(Equipment item) {
                return (item.getAssignedToPatient() != null && !item.getAssignedToPatient().contentEquals("00000000-0000-0000-0000-000000000000"));
            }
        };
    }

    /**
     * Exact, case-sensitive equality; entries with no label never match.
     */
    public static PredicateFilter<Equipment> withEquipmentLabel(final String equipmentlabel) {
        return new PredicateFilter<Equipment>() {
            @Override
            public boolean checkItem(Equipment i) {
                return i.getEquipmentLabel() != null && i.getEquipmentLabel().equals(equipmentlabel);

            }
        };
    }
}
