package com.philips.guardian.comm.server.demo;

/**
 * Keys of the score images in demo vital-signs messages. A vital-signs value names its image by
 * such a key, and the message carries the images under the same keys (Images / ImageHashes).
 * Every score has a key, including 0, so a scored value always refers to an image.
 */
public final class DemoImageUtils {

    private DemoImageUtils() {
    }

    /**
     * Key of the image showing a total EWS score, e.g. "EWS_SCORE_6".
     */
    public static String getEWSImageHash(int score) {
        return "EWS_SCORE_" + score;
    }

    /**
     * Key of the image showing the score of a single vital sign (0-3), e.g. "VITAL_SIGN_SCORE_2".
     */
    public static String getVitalSignsImageHash(int score) {
        return "VITAL_SIGN_SCORE_" + score;
    }
}
