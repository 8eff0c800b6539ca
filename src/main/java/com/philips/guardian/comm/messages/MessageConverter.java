/*
 * Turns a DeviceRealtimeMessage read from XML into the SensorRealtimeMessage used by the realtime
 * display. convertDeviceRealtimeMessage drives the work. It passes most fields straight through
 * and sends the operation name, font colour, physio id and data chunks through private static
 * helpers. These helpers log bad input and fall back to Unknown or null rather than throwing.
 */
package com.philips.guardian.comm.messages;

import android.graphics.Color;
import android.util.Log;

import com.philips.guardian.comm.messages.entities.DataChunk;
import com.philips.guardian.ui.realtimedisplay.messages.MdilValueType;
import com.philips.guardian.ui.realtimedisplay.messages.SensorDataChunk;
import com.philips.guardian.ui.realtimedisplay.messages.SensorDataType;
import com.philips.guardian.ui.realtimedisplay.messages.SensorRealtimeMessage;

import java.util.ArrayList;
import java.util.List;

public class MessageConverter {
    private static String TAG = MessageConverter.class.getSimpleName();

    private static MessageConverter instance;

    private MessageConverter() {
    }

    /**
     * Lazily creates the single instance on the first call and returns that same object
     * afterwards.
     */
    public static MessageConverter getInstance() {
        if (instance == null)
            instance = new MessageConverter();

        return instance;
    }

    /**
     * valueOf throws for null or for names not in Operation, so both map to Operation.Unknown; for
     * example, "Foo" gives Unknown.
     */
    public static Operation operationFromString(String operationString) {
        try {
            return Operation.valueOf(operationString);
        } catch (Exception e) {
            Log.e(TAG, "error converting operation [" + operationString + "]");
            return Operation.Unknown;
        }
    }

    /**
     * Expects decimal red, green and blue separated by hyphens, so "255-128-0" becomes
     * Color.rgb(255, 128, 0). Parts after the third are ignored. "12-34" fails at the third index
     * and "a-b-c" fails parsing; both are logged and return null, as does a null string.
     */
    private static Integer colorFromString(String colorString) {
        if (null != colorString) {
            try {
                String[] colors = colorString.split("-");
                int red = Integer.parseInt(colors[0]);
                int green = Integer.parseInt(colors[1]);
                int blue = Integer.parseInt(colors[2]);
                int rgbColor = Color.rgb(red, green, blue);
                return rgbColor;
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                Log.e(TAG, "colorFromString() unknown color: " + colorString);
            }
            return null;
        } else
            return null;
    }

    /**
     * Returns null, after a warning, when the physio id matches no SensorDataType.
     */
    private static SensorDataType sensorDataTypeFromString(int physioId) {
        SensorDataType dataType = SensorDataType.fromPhysioId(physioId);
        if (dataType == null)
            Log.w(TAG, "Unknown SensorType. Received PhysioId = " + physioId);
        return dataType;
    }

    /**
     * Returns null for null or non-numeric text, so "42" gives 42 and "x" gives null.
     */
    private static Long parseLong(String value) {
        Long ret = null;
        if (value != null) {
            try {
                ret = Long.parseLong(value);
            } catch (NumberFormatException e) {
                // not a number; the value stays null
            }
        }
        return ret;
    }

    /**
     * Returns null, not an empty list, for null or empty input.
     */
    private static List<SensorDataChunk> sensorDataChunkListFromDataChunkList(List<DataChunk> inputList) {
        if (null == inputList || 0 == inputList.size())
            return null;

        List<SensorDataChunk> outputList = new ArrayList<SensorDataChunk>(inputList.size());

        for (DataChunk dataChunk : inputList) {
            // Chunks without values are skipped, so the output can be shorter than the input or
            // even empty.
            if (dataChunk.getValues() != null) {
                try {
                    int samplePeriod = dataChunk.getSamplePeriod();
                    long chunkTime = dataChunk.getChunktime();
                    List<Long> values = new ArrayList<Long>();

                    // Unparseable samples become null entries, which keeps later samples at their
                    // positions: ["5","x","7"] gives [5, null, 7].
                    for (String value : dataChunk.getValues())
                        values.add(parseLong(value));

                    SensorDataChunk sensorDataChunk = new SensorDataChunk(samplePeriod, chunkTime, values);
                    outputList.add(sensorDataChunk);
                } catch (NullPointerException e) {
                    Log.w(TAG, "RT-Message. Wavesample has invalid attribute.");
                    e.printStackTrace();
                }
            }
        }
        return outputList;

    }

    /**
     * Requires a non-null input, whose fields are passed positionally to the SensorRealtimeMessage
     * constructor. The colour, sensor type and chunk list may be null when their helpers reject
     * the input.
     */
    public static SensorRealtimeMessage convertDeviceRealtimeMessage(DeviceRealtimeMessage inputMessage) {
        SensorRealtimeMessage outputMessage = new SensorRealtimeMessage(inputMessage.getDevice(),
                operationFromString(inputMessage.getOperation()),
                inputMessage.getPatient(),
                colorFromString(inputMessage.getFontColor()),
                inputMessage.getMeasureMode(),
                inputMessage.getTimestamp(),
                inputMessage.getDevice(),
                inputMessage.getLabel(),
                inputMessage.getValue(),
                MdilValueType.fromMdilType(inputMessage.getMdilIdValue()),
                inputMessage.getCrossbell(),
                sensorDataTypeFromString(inputMessage.getPhysioId()),
                sensorDataChunkListFromDataChunkList(inputMessage.getDataChunks()),
                inputMessage.getVisible(),
                inputMessage.getEarlyIndication(),
                inputMessage.getMeasurementOngoing(),
                inputMessage.getvalueBitmapAsBase64());
        return outputMessage;
    }

}
