package com.philips.guardian.ui.navigation;

import com.philips.guardian.helper.Utils;

/**
 * This class represents the RfidTag data object. The definition of tagTypes is the content of the enum tagTypes
 */
public class RfidTag {

    private byte[] tagEUI;
    private byte tagRevision;
    private TagType tagType;
    private String equipmentLabel;

    /**
     * Constructor
     *
     * @param data The content read from RFID sensor
     * @throws IllegalArgumentException if parsing went wrong
     */
    public RfidTag(byte[] data) throws IllegalArgumentException {

        // Layout: byte 0 is the revision, byte 1 the tag type, then records of type byte, length
        // byte and payload. Example: {0x01, 0x08, 0x01, 0x02, 0xAA, 0xBB} gives revision 1, type
        // Bed and a two-byte EUI {0xAA, 0xBB}.
        int dataIndex = 0;

        try {

            tagRevision = data[dataIndex];
            dataIndex += 1;

            tagType = TagType.convert(data[dataIndex]);
            dataIndex += 1;

            // parse the data structure to find 'tagID' tag with data
            int i = dataIndex;
            // do-while reads at least one record. With only two bytes, data[2] throws, which is
            // caught, and EUI and label stay null.
            do {
                // read the content type [byte] and the content length [int]
                ContentType contentType = ContentType.convert(data[i++]);
                // Length byte is read as unsigned, so one record holds 0 to 255 bytes.
                int contentLength = Utils.byteToUnsignedInt(data[i++]);
                // copy the tagUid or lable to the return array
                if (contentType == ContentType.EUI) {
                    // A later EUI record replaces an earlier one. Records of other types are
                    // skipped by their length.
                    byte[] assembledTagEUI = new byte[contentLength];
                    // A payload running past the end throws IndexOutOfBoundsException, caught
                    // below. Fields parsed before it are kept.
                    System.arraycopy(data, i, assembledTagEUI, 0, contentLength);
                    tagEUI = assembledTagEUI;
                } else if (contentType == ContentType.EQUIPMENTLABEL) {
                    byte[] label = new byte[contentLength];
                    System.arraycopy(data, i, label, 0, contentLength);
                    // Any other exception, such as a null data array, becomes an
                    // IllegalArgumentException without the cause.
                    equipmentLabel = new String(label, "UTF-8");
                }
                // jump to the next element
                i = i + contentLength;
            } while (i < data.length);
        } catch (IndexOutOfBoundsException e) {
            // the content may have been parsed or not if we should arrive here
        } catch (Exception e) {
            // arriving here means some other exception happened we didn't handle and throw the exception
            throw new IllegalArgumentException();
        }
    }

    /**
     * a list of supported tag types
     */
    public enum TagType {

        /**
         * Byte values not listed, such as 0x0B, map to Unknown, as does 0xFF itself.
         */
        Unknown((byte) 0xFF), Reserved((byte) 0x00), Resp((byte) 0x01), SpO2((byte) 0x02), NBP((byte) 0x03), Telesto((byte) 0x04), Calypso((byte) 0x05), AnyMonitor((byte) 0x06),
        WallMount((byte) 0x07), Bed((byte) 0x08), Patient((byte) 0x09), User((byte) 0x0A), EsBedSensor((byte) 0x0C), BiosensorRelay((byte) 0x0D), Gecko((byte) 0x0E);

        private final byte value;

        TagType(byte value) {

            this.value = value;
        }

        public byte getValue() {

            return this.value;
        }

        static TagType convert(byte b) {

            for (TagType type : TagType.values()) {
                if (type.getValue() == b) {
                    return type;
                }
            }

            return Unknown;
        }
    }

    /**
     * a list of supported content types
     */
    enum ContentType {

        /**
         * 0x98 is negative as a byte. Matching still works because both sides are compared as
         * bytes.
         */
        Unknown((byte) 0xFF), RESERVED((byte) 0x00), EUI((byte) 0x01), DEVTYPE((byte) 0x02), SIGNATURE((byte) 0x03), DYNMEM((byte) 0x04), RFU((byte) 0x05), EQUIPMENTLABEL((byte) 0x98);

        private final byte value;

        ContentType(byte value) {

            this.value = value;
        }

        public byte getValue() {
            return this.value;
        }

        static ContentType convert(byte b) {
            for (ContentType type : ContentType.values()) {
                if (type.getValue() == b) {
                    return type;
                }
            }

            return Unknown;
        }
    }

    /**
     * Getter for the tagType
     *
     * @return tagType
     */
    public TagType getTagType() {

        return this.tagType;
    }

    /**
     * Getter for the tagRevision
     *
     * @return tagRevision
     */
    public byte getTagRevision() {

        return this.tagRevision;
    }

    /**
     * Getter for the tagEUI
     *
     * @return tagEui
     */
    public byte[] getTagEui() {

        // Returns the internal array itself, so changes by the caller affect this tag.
        return this.tagEUI;
    }

    /**
     * Setter for the tagEUI
     *
     * @param tagEUI
     */
    public void setTagEUI(byte[] tagEUI) {

        this.tagEUI = tagEUI;
    }

    /**
     * Getter for the equipmentLabel
     *
     * @return equipmentLabel
     */
    public String getEquipmentLabel() {
        return this.equipmentLabel;
    }
}
