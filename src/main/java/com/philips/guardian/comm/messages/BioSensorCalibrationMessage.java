/*
 * Carries a biosensor calibration exchange as public fields: a required operation and equipment
 * id, optional posture and sensor position codes, and optional lists of posture and calibration
 * items.
 */
package com.philips.guardian.comm.messages;

import com.philips.guardian.comm.messages.entities.BioSensorCalibrationItem;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "BioSensorCalibrationMessage")
public class BioSensorCalibrationMessage extends MessageBase {

    @Element(name = "Operation", required = true)
    public String Operation;

    @Element(name = "EquipmentId", required = true)
    public String EquipmentId;

    /**
     * These are primitive ints, so they read as 0 when the element is absent and can never be
     * null.
     */
    @Element(name = "PatientPosture", required = false)
    public int PatientPosture;

    @Element(name = "SensorPosition", required = false)
    public int SensorPosition;

    @ElementList(name = "PostureItems", required = false)
    public ArrayList<BioSensorCalibrationItem> PostureItems;

    @ElementList(name = "CalibrationItems", required = false)
    public ArrayList<BioSensorCalibrationItem> CalibrationItems;
}
