/*
 * Lists the realtime measurement kinds. Each one carries the four operation names used to
 * subscribe to, unsubscribe from, start and stop a measurement, plus a sample interval in
 * milliseconds for demo data. A fragment chooses its constant in getSubscribtionParameter: the
 * respiration fragment returns RESP and the SpO2 fragment returns SPO2.
 */
package com.philips.guardian.ui.realtimedisplay;

public enum RealtimeSubscriptionParameter {
    SPO2 ("SubscribeSpo", "UnsubscribeSpo", "StartSpo", "StopSpo", 256),
    NBP ("SubscribeNbp", "UnsubscribeNbp", "StartNbp", "StopNbp", 100),
    RESP ("SubscribeResp", "UnsubscribeResp", "StartResp", "StopResp", 1024),
    PHILIPS_CONNECT("SubscribePhilipsConnect", "UnsubscribePhilipsConnect", "StartPhilipsConnect", "StopPhilipsConnect", 1024),
    /**
     * Unlike the other constants, these operation names carry no measurement suffix.
     */
    EARLY_SENSE("Subscribe", "Unsubscribe", "Start", "Stop", 1024),
    ARGUS("SubscribeArgus", "UnsubscribeArgus", "StartArgus", "StopArgus", 1024),
    BIOSENSOR_GX("SubscribeBioSensorGx", "UnsubscribeBioSensorGx", "StartBioSensorGx", "StopBioSensorGx", 1024)
    ;

    private final String subscribeOperation;
    private final String unsubscribeOperation;
    private final String startMeasurementOperation;
    private final String stopMeasurementOperation;
    /**
     * Worked rates: NBP at 100 ms gives 10 demo samples per second, SPO2 at 256 ms gives about
     * 3.9, and the 1024 ms constants give just under one per second.
     */
    private final int demoDataSampleIntervalInMs;


    RealtimeSubscriptionParameter(String subscribeOperation,
                                  String unsubscribeOperation,
                                  String startMeasurementOperation,
                                  String stopMeasurementOperation,
                                  int demoDataSampleIntervalInMs)
    {
        this.subscribeOperation = subscribeOperation;
        this.unsubscribeOperation = unsubscribeOperation;
        this.startMeasurementOperation = startMeasurementOperation;
        this.stopMeasurementOperation = stopMeasurementOperation;
        this.demoDataSampleIntervalInMs = demoDataSampleIntervalInMs;
    }

    public String subscribeOperation() { return subscribeOperation; }
    public String unsubscribeOperation() { return unsubscribeOperation; }
    /**
     * Accessor names say "Measuring" while the fields say "Measurement"; both refer to the same
     * values.
     */
    public String startMeasuringOperation() { return startMeasurementOperation; }
    public String stopMeasuringOperation() { return stopMeasurementOperation; }
    public int demoDataSampleIntervalInMs() { return demoDataSampleIntervalInMs; }
}
