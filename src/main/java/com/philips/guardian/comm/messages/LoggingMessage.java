/*
 * Pairs a log target with an operation string in an XML message read and written by the Simple
 * framework.
 */
package com.philips.guardian.comm.messages;

import com.philips.guardian.comm.messages.entities.LogTargets;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Message Object to be used with the Simple Framework
 */
@Root(name = "LoggingMessage")
public class LoggingMessage extends MessageBase {

    /**
     * Both elements keep Simple's default required setting, so reading XML that lacks LogTarget or
     * Operation fails instead of leaving the field null.
     */
    @Element(name = "LogTarget")
    protected LogTargets logTarget;

    @Element(name = "Operation")
    protected String operation;

    public LoggingMessage() {
        /*
         * Empty constructor for Simple Framework
         */
    }

    public LogTargets getLogTarget() {
        return logTarget;
    }

    public void setLogTarget(LogTargets logTarget) {
        this.logTarget = logTarget;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

}
