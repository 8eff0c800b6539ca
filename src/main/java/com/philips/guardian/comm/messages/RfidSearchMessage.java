/*
 * Search message for RFID values that holds the binary search value and an optional binary id as
 * Base64 text, so they can travel as plain XML strings. The constructor encodes and the byte
 * getters decode, both with Android Base64 DEFAULT flags.
 */
package com.philips.guardian.comm.messages;

import android.util.Base64;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = RfidSearchMessage.MESSAGE_TYPE)
public class RfidSearchMessage extends BaseSearchMessage {
    @Element(name = "RfidIdString", required = false)
    private String idString;

    public static final String  MESSAGE_TYPE = "RfidSearchMessage";

    RfidSearchMessage(){}

    /**
     * For example searchValue {1, 2, 3} is stored as "AQID" followed by the line break that
     * DEFAULT adds; a null idString leaves the id element out.
     */
    RfidSearchMessage(byte[] searchValue, byte[] idString) {
        setSearchValue(Base64.encodeToString(searchValue, Base64.DEFAULT));
        if (idString != null) {
            this.idString = Base64.encodeToString(idString, Base64.DEFAULT);
        }
    }

    /**
     * Reverses the encoding done in the constructor; text that is not valid Base64 makes
     * Base64.decode throw IllegalArgumentException.
     */
    public byte[] getByteSearchValue() {
        return Base64.decode(getSearchValue(), Base64.DEFAULT);
    }

    /**
     * Null when no id was sent or set.
     */
    public byte[] getByteId() {
        if (getIdString() != null) {
            return Base64.decode(getIdString(), Base64.DEFAULT);
        } else {
            return null;
        }
    }

    public String getIdString() {
        return idString;
    }

    public void setIdString(String idString) {
        this.idString = idString;
    }
}
