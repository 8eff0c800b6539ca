/*
 * Defines two enums that give patient posture and sensor position an int code. Each has a reverse
 * lookup that returns Unknown for a code it does not define.
 */
package com.philips.guardian.ui.equipment;

/**
 * A container class for enum values for the biosensor.
 */
public class BiosensorEnums {

    /**
     * Posture enum to match Android Sensor taxonomy
     */
    public enum PatientPosture {
        /**
         * Posture codes are angles: 0 for supine, 90 for sitting, and -1 for unknown.
         */
        Unknown(-1), Supine(0), Sitting(90);

        private int value;

        PatientPosture(int value) {
            this.value = value;
        }

        /**
         * Scans every constant, so the last match wins, and falls back to Unknown. For example, 90
         * gives Sitting and 45 gives Unknown.
         */
        public static PatientPosture getByValue(Integer value) {
            PatientPosture match = Unknown;
            for (PatientPosture postureWithPosition : PatientPosture.values()) {
                if (postureWithPosition.value() == value) {
                    match = postureWithPosition;
                }
            }
            return match;
        }

        public int value() {
            return value;
        }

    }

    /**
     * Sensor position enum
     */
    public enum SensorPosition {
        /**
         * Position codes: 1 for upper, 2 for lower, and -1 for unknown.
         */
        Unknown(-1), Upper(1), Lower(2);

        private int value;

        SensorPosition(int value) {

            this.value = value;
        }

        /**
         * Same lookup as for posture: 2 gives Lower, and an unlisted code such as 0 gives Unknown.
         */
        public static SensorPosition getByValue(Integer value) {
            SensorPosition match = Unknown;
            for (SensorPosition sensorPosition : SensorPosition.values()) {
                if (sensorPosition.value() == value) {
                    match = sensorPosition;
                }
            }
            return match;
        }

        public int value() {
            return value;
        }

    }
}
