/*
 * Carries an operation name and a list of alarm notifications under an ItemList element. Both are
 * optional in the XML.
 */
package com.philips.guardian.comm.messages;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "AdvisoryMessage")
public class AdvisoryMessage extends MessageBase {

    //region Members
    @Element(name = "Operation", required = false)
    protected String operation;

    @ElementList(name = "ItemList", required = false)
    protected List<AlarmNotification> itemList;
    //endregion

    //region Constructor
    public AdvisoryMessage() {
    } // Simple XML can't create serializers on the fly for classes w/o a default Constructor

    public AdvisoryMessage(String clientId) {
        super(clientId);
    }

    /**
     * Uses the no-argument MessageBase constructor, so no client id is passed. It stores the
     * caller's list itself rather than a copy, so later changes to that list show up in the
     * message.
     */
    public AdvisoryMessage(String _operation, List<AlarmNotification> _itemList) {
        super();
        operation = _operation;
        itemList = _itemList;
    }
    //endregion

    //region Get/Set
    public String getOperation() {
        return this.operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public List<AlarmNotification> getItemList() {
        // When no list was set or read, it creates and keeps an empty one on the first call. Items
        // that callers add to the returned list are therefore kept and serialized.
        if (itemList == null) {
            itemList = new ArrayList<>();
        }
        return itemList;
    }
    //endregion
}
