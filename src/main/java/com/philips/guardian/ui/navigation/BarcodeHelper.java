/*
 * Classifies equipment identifiers by their leading characters. The three public checks each pass
 * a fixed prefix group to one shared scan. getEquipmentIdPrefix returns the first matching prefix
 * from the full group. PREFIX_EQUIPMENTTYPE_RELATION maps each prefix to an equipment type.
 */
package com.philips.guardian.ui.navigation;

import com.philips.guardian.equipment.EquipmentType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BarcodeHelper {

    /**
     * The subgroups and the map pick entries from this array by position, so reordering it changes
     * which prefixes count as VC or G and which type each maps to.
     */
    private static final String[] BIOSENSOR_SENSOR_PREFIXES = new String[]{"AVC", "GVC", "00:09:FB", "G10"};
    private static final String[] VC_BIOSENSOR_PREFIXES = new String[] {
            BIOSENSOR_SENSOR_PREFIXES[0],
            BIOSENSOR_SENSOR_PREFIXES[1]};
    private static final String[] G_BIOSENSOR_PREFIXES = new String[] {
            BIOSENSOR_SENSOR_PREFIXES[2],
            BIOSENSOR_SENSOR_PREFIXES[3]
    };

    /**
     * The initializer reads the arrays, so this field must stay below them in the class.
     */
    public static final Map<String, EquipmentType> PREFIX_EQUIPMENTTYPE_RELATION =
            initializePrefixEquipmentTypeRelation();

    public static boolean equipmentIdStartsWithPrefixOfAnyBioSensor(String equipmentId) {
        return equipmentIdentifierStartsWithPrefix(equipmentId, BIOSENSOR_SENSOR_PREFIXES);
    }

    public static boolean equipmentIdStartsWithPrefixOfVCBiosensor(String equipmentId) {
        return equipmentIdentifierStartsWithPrefix(equipmentId, VC_BIOSENSOR_PREFIXES);
    }

    public static boolean equipmentIdStartsWithPrefixOfGxBiosensor(String equipmentId) {
        return equipmentIdentifierStartsWithPrefix(equipmentId, G_BIOSENSOR_PREFIXES);
    }

    /**
     * Returns true at the first prefix the id starts with, so "GVC12" matches the second entry. A
     * null id throws NullPointerException.
     */
    private static boolean equipmentIdentifierStartsWithPrefix(String equipmentId, String[] prefixes) {
        for (String bioSensorPrefix : prefixes) {
            if (equipmentId.startsWith(bioSensorPrefix)) {
                return true;
            }
        }

        return false;
    }

    public static String getEquipmentIdPrefix(String equipmentId) {

        for (String bioSensorPrefix : BIOSENSOR_SENSOR_PREFIXES) {
            if (equipmentId.startsWith(bioSensorPrefix)) {
                return bioSensorPrefix;
            }
        }

        // An id with no known prefix, such as "XYZ1", yields an empty string rather than null.
        return "";
    }

    private static Map<String, EquipmentType> initializePrefixEquipmentTypeRelation() {
        // The relation is fixed and cannot be set dynamically
        Map<String, EquipmentType> mapping = new HashMap<String, EquipmentType>();
        mapping.put(BIOSENSOR_SENSOR_PREFIXES[0], EquipmentType.ExtDevMsmtBiosensorA);
        mapping.put(BIOSENSOR_SENSOR_PREFIXES[1], EquipmentType.ExtDevMsmtBiosensorG);
        // Two prefixes map to the same type, so the type alone does not identify a prefix.
        mapping.put(BIOSENSOR_SENSOR_PREFIXES[2], EquipmentType.ExtDevMsmtBiosensorGx);
        mapping.put(BIOSENSOR_SENSOR_PREFIXES[3], EquipmentType.ExtDevMsmtBiosensorGx);
        // Callers cannot modify the public map; put on it throws UnsupportedOperationException.
        return Collections.unmodifiableMap(mapping);
    }
}
