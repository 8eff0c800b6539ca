/*
 * Bitmap utilities that decode Base64 image data into a height-capped bitmap, optionally reusing a
 * caller's bitmap memory, and render one line of centered black text into a new alpha-only bitmap.
 */
package com.philips.guardian.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;

public class BitmapHelper {
    private static final String TAG = "BitmapHelper";

    public static Bitmap loadBitmap(String base64Data, Bitmap inBitmap, int height) {
        if (base64Data == null) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        // A mutable bitmap is offered for reuse. An immutable one cannot be reused and is recycled
        // here, so the caller must not touch it afterwards.
        if (inBitmap != null) {
            if (inBitmap.isMutable()) {
                options.inBitmap = inBitmap;
            } else {
                inBitmap.recycle();
            }
        }

        Bitmap tempBitmap = null;

        try {
            tempBitmap = BitmapFactory.decodeStream(
                    new ByteArrayInputStream(Base64.decode(base64Data, Base64.DEFAULT)), new Rect(), options);
        } catch (Exception e) {
            Log.e(TAG, "error recycling image via inBitmap", e);
            // When the first decode fails, for example because the reused bitmap cannot hold the
            // image, it is retried with fresh memory. Only an IllegalArgumentException on the
            // retry, such as from bad Base64, yields null.
            options.inBitmap = null;
            try {
                tempBitmap = BitmapFactory.decodeStream(
                        new ByteArrayInputStream(Base64.decode(base64Data, Base64.DEFAULT)), new Rect(), options);
            } catch (IllegalArgumentException e2) {
                Log.e(TAG, "error decoding image data", e2);
                return null;
            }
        }

        // Only the height is capped and the width is kept, so a 300x200 image with height 100
        // becomes 300x100, unfiltered.
        if (tempBitmap != null && tempBitmap.getHeight() > height) {
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(tempBitmap, tempBitmap.getWidth(), height, false);
            return scaledBitmap;
        }

        return tempBitmap;
    }

    public static Bitmap setTextForEmptyBitmap(int width, String text, int textsize) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(textsize);

        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);

        // The bitmap is twice the text height, and the baseline sits half a text height above the
        // bottom. For example, bounds of 80x20 at width 200 give a 200x40 bitmap with the text at
        // x 60 and baseline 30.
        Bitmap target = Bitmap.createBitmap(width, bounds.height() * 2, Bitmap.Config.ALPHA_8);
        int x = (target.getWidth() - bounds.width()) / 2;
        int y = target.getHeight() - bounds.height() / 2;

        Canvas canvas = new Canvas(target);
        canvas.drawText(text, x, y, paint);

        return target;
    }

}
