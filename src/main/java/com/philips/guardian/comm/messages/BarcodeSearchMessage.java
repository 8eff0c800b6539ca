package com.philips.guardian.comm.messages;

import com.philips.guardian.infoobjects.search.BarcodeType;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Type is a required element.
 */
@Root(name = "BarcodeSearchMessage")
public class BarcodeSearchMessage extends BaseSearchMessage implements Serializable {

    //region Members
    @Element(name = "Type")
    private BarcodeType type;
    //endregion

    //region Constructor
    public BarcodeSearchMessage() {
    } // Simple xml needs default constructor

    /**
     * An unknown or null type name falls back to Any_Barcode.
     */
    public BarcodeSearchMessage(String searchValue, String _type) {
        super(searchValue);
        try {
            this.type = BarcodeType.valueOf(_type);
        } catch (IllegalArgumentException | NullPointerException ex) {
            this.type = BarcodeType.Any_Barcode;
        }
    }
    //endregion

    //region Get/Set
    public BarcodeType getType() {
        return this.type;
    }

    public void setType(BarcodeType type) {
        this.type = type;
    }
    //endregion
}
