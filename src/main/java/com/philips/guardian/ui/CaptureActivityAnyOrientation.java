package com.philips.guardian.ui;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * CaptureActivityAnyOrientation
 *
 * <p>ZXing Capture Activity that implements the ZXing capture functionality replacing the manual
 * orientation in landscape mode, with automatic orientation that will support any directions.</p>
 *
 */

public class CaptureActivityAnyOrientation extends CaptureActivity {
}
