package com.philips.guardian.comm.messages;

import java.io.Serializable;
import java.util.UUID;

import org.simpleframework.xml.Attribute;

/**
 * Base of every message sent to or received from the server. The message id and the client id
 * travel as attributes of the root element, so every written root is followed by a space, which
 * DeserializationHelper relies on to find the root name.
 */
public abstract class MessageBase implements Serializable {

    //region Members
    /**
     * Every new message gets its own id. An answer carries the id of its request, which is how
     * Server matches answers to requests; reading a message overwrites the generated id.
     */
    @Attribute(name = "MsgId", required = false)
    private String msgId = UUID.randomUUID().toString();

    @Attribute(name = "ClientId", required = false)
    private String clientId;
    //endregion

    //region Constructor
    public MessageBase() {
    } // Simple XML cant create serializers on the fly for classes w/o a default Constructor

    /**
     * Sets the client id; the message id is generated as for the default constructor.
     */
    public MessageBase(String clientId) {
        this.clientId = clientId;
    }
    //endregion

    //region Get/Set
    public String getMsgId() {
        return this.msgId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }
    //endregion
}
