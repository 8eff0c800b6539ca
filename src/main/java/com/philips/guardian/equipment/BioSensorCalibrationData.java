/*
 * Pairs two lists of biosensor calibration items, calibration constants and posture items, and
 * exposes them as public fields.
 */
package com.philips.guardian.equipment;

import com.philips.guardian.comm.messages.entities.BioSensorCalibrationItem;

import java.util.ArrayList;

public class BioSensorCalibrationData
{
    public ArrayList<BioSensorCalibrationItem> CalibrationItems;
    public ArrayList<BioSensorCalibrationItem> PostureItems;

    public BioSensorCalibrationData(ArrayList<BioSensorCalibrationItem> calibrationConstants, ArrayList<BioSensorCalibrationItem> postureItems)
    {
        // Both lists are the caller's own references, stored without copying, and either may be
        // null.
        CalibrationItems=calibrationConstants;
        PostureItems=postureItems;
    }
}
