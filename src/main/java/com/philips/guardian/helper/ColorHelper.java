/*
 * Color arithmetic for display: parsing color strings, choosing black or white text by contrast,
 * blending and alpha-compositing ARGB ints, and reading the theme's primary color. In the
 * luminance chain, getLuminance first undoes partial transparency with getAdjustedColor, then
 * linearizes and weights each channel. getContrastRatio then compares the result with black and
 * white. The int 0 is the no-color marker shared by getColorFromString and getMatchingTextColor.
 */
package com.philips.guardian.helper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;

import com.philips.guardian.R;

public class ColorHelper {
    private static final String TAG = "ColorHelper";

    public static int getColorFromString(String color)
    {
        int tempColor = 0;
        if (color == null || color.isEmpty())
        {
            return tempColor;
        }
        try
        {
            tempColor = Color.parseColor(color);
            // Null, empty and unparseable strings return 0, and opaque black is folded into 0 as
            // well, so callers cannot tell black from no color.
            if (Color.BLACK == tempColor)
            {
                tempColor = 0;
            }
        }
        catch (IllegalArgumentException e)
        {
            Log.d(TAG, "getColorFromString() Unknown color: " + color);
            tempColor = 0;
        }
        return tempColor;
    }

    public static String parseScoreAsString(int score)
    {
        String res = null;
        // -1 marks a missing score and yields null rather than the text "-1".
        if (score != -1)
        {
            res = String.valueOf(score);
        }
        return res;
    }

    public static int getMatchingTextColor(int backgroundColor)
    {
        int matchingTextColor = 0;
        // 0, the no-color value, gets a fixed medium grey.
        if (0 == backgroundColor)
        {
            matchingTextColor = 0xFF6F6F6F;
        }
        else
        {
            double backgroundLuminance = getLuminance(backgroundColor);
            double blackLuminance = getLuminance(0xFF000000);
            double whiteLuminance = getLuminance(0xFFFFFFFF);
            double contrastRatioBlack = getContrastRatio(backgroundLuminance, blackLuminance);
            double contrastRatioWhite = getContrastRatio(whiteLuminance, backgroundLuminance);
            // Picks the side with more contrast. Background 0xFF808080 has luminance about 0.216,
            // which gives 5.3 against black and 3.9 for white, so black text wins.
            if (contrastRatioBlack > contrastRatioWhite)
            {
                matchingTextColor = 0xFF000000;
            }
            else
            {
                matchingTextColor = 0xFFFFFFFF;
            }
        }
        return matchingTextColor;
    }

    public static int getAdjustedColor(int argb)
    {
        int red = Color.red(argb);
        int green = Color.green(argb);
        int blue = Color.blue(argb);
        int alpha = Color.alpha(argb);
        double alphaRatio = alpha/255.0;
        // Each channel is divided by the alpha fraction and capped at 255, and the result is
        // opaque. Alpha 128 with red 100 gives red 199. At alpha 0, a nonzero channel becomes 255
        // and a zero channel stays 0.
        if (alphaRatio < 1.0)
        {
            Double newRed = Math.max(0.0, Math.min(255.0, red/alphaRatio));
            Double newGreen = Math.max(0.0, Math.min(255.0, green/alphaRatio));
            Double newBlue = Math.max(0.0, Math.min(255.0, blue/alphaRatio));
            argb = Color.rgb(newRed.intValue(), newGreen.intValue(), newBlue.intValue());
        }
        return argb;
    }

    public static double getRelativeLuminanceFromSRGB(int c)
    {
        double sRGB = (double)c/255;
        // Linearizes one 0 to 255 channel with the sRGB transfer curve: 0 maps to 0 and 255 maps
        // to 1.
        return sRGB <= 0.03928 ? sRGB/12.92 : Math.pow((sRGB+0.055)/1.055, 2.4);
    }

    public static double getContrastRatio(double lighterLuminance, double darkerLuminance)
    {
        // The 0.05 offset keeps the ratio finite. White against black gives 1.05 / 0.05 = 21, and
        // identical colors give 1.
        return (lighterLuminance+0.05)/(darkerLuminance+0.05);
    }

    public static double getLuminance(int argb)
    {
        argb = getAdjustedColor(argb);
        double red = getRelativeLuminanceFromSRGB(Color.red(argb));
        double green = getRelativeLuminanceFromSRGB(Color.green(argb));
        double blue = getRelativeLuminanceFromSRGB(Color.blue(argb));
        return 0.2126*red + 0.7152*green + 0.0722*blue;
    }

    public static int mixTwoColors(int color1, int color2, float amount) {

        final byte ALPHA_CHANNEL = 24;
        final byte RED_CHANNEL   = 16;
        final byte GREEN_CHANNEL =  8;
        final byte BLUE_CHANNEL  =  0;

        final float inverseAmount = 1.0f - amount;

        // Each channel is amount times color1 plus (1 - amount) times color2, truncated. Amount
        // 0.25 with channels 200 and 100 gives 125.
        int a = ((int)(((float)(color1 >> ALPHA_CHANNEL & 0xff )*amount) +
                ((float)(color2 >> ALPHA_CHANNEL & 0xff )*inverseAmount))) & 0xff;
        int r = ((int)(((float)(color1 >> RED_CHANNEL & 0xff )*amount) +
                ((float)(color2 >> RED_CHANNEL & 0xff )*inverseAmount))) & 0xff;
        int g = ((int)(((float)(color1 >> GREEN_CHANNEL & 0xff )*amount) +
                ((float)(color2 >> GREEN_CHANNEL & 0xff )*inverseAmount))) & 0xff;
        int b = ((int)(((float)(color1 & 0xff )*amount) +
                ((float)(color2 & 0xff )*inverseAmount))) & 0xff;

        return a << ALPHA_CHANNEL | r << RED_CHANNEL | g << GREEN_CHANNEL | b << BLUE_CHANNEL;
    }

    public static int getOverlayColor(int topColor, int baseColor)
    {
        double topAlphaRatio = Color.alpha(topColor)/255.0;
        double baseAlphaRatio = Color.alpha(baseColor)/255.0;
        // When both colors are opaque, the top one covers the base completely.
        if (topAlphaRatio >= 1.0 && baseAlphaRatio >= 1.0)
        {
            return topColor;
        }

        int topRed = Color.red(topColor);
        int topGreen = Color.green(topColor);
        int topBlue = Color.blue(topColor);
        int baseRed = Color.red(baseColor);
        int baseGreen = Color.green(baseColor);
        int baseBlue = Color.blue(baseColor);

        // Each channel is top times top alpha, plus base times base alpha times the remaining top
        // transparency. Top 0x80FF0000 over opaque white gives red 255, green and blue 127, alpha
        // 255.
        Double newRed = Math.max(0.0, Math.min(255.0, topRed*topAlphaRatio + baseRed*baseAlphaRatio*(1.0 - topAlphaRatio)));
        Double newGreen = Math.max(0.0, Math.min(255.0, topGreen*topAlphaRatio + baseGreen*baseAlphaRatio*(1.0 - topAlphaRatio)));
        Double newBlue = Math.max(0.0, Math.min(255.0, topBlue*topAlphaRatio + baseBlue*baseAlphaRatio*(1.0 - topAlphaRatio)));
        Double newAlpha = Math.max(0.0, Math.min(255.0, (topAlphaRatio + baseAlphaRatio*(1.0 - topAlphaRatio)) * 255.0));

        return Color.argb(newAlpha.intValue(), newRed.intValue(), newGreen.intValue(), newBlue.intValue());
    }

    public static int adjustAlpha(int color, float factor) {
        // Only alpha is scaled and rounded: factor 0.5 on alpha 255 gives 128.
        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    public static int getColorPrimary(Context context) {
        TypedValue typedValue = new TypedValue();
        TypedArray a = context.obtainStyledAttributes(typedValue.data, new int[] { R.attr.colorPrimary });
        // Falls back to 0 when the attribute holds no color, and the TypedArray is recycled right
        // after the read.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
