/*
 * Calibration entry read from XML, holding an optional id, a required image string and text;
 * getImage turns the image string into a Bitmap through BitmapHelper, or returns null when none
 * was set.
 */
package com.philips.guardian.comm.messages.entities;

import android.graphics.Bitmap;

import com.philips.guardian.helper.BitmapHelper;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "BioSensorCalibrationItem")
public class BioSensorCalibrationItem {
    @Element(name = "Id", required = false)
    public int Id;

    @Element(name = "Image", required = true)
    public String Image;

    @Element(name = "Text", required = true)
    public String Text;

    public Bitmap getImage() {
        if (Image == null) return null;
        return BitmapHelper.loadBitmap(Image, null, 1024);
    }
}
