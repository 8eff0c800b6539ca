/*
 * Server ping payload read from and written to XML by Simple XML, holding an optional list of
 * units, a language, the server time as raw text and a requested logged-in state. Every element is
 * optional, so any getter may return null. The server time stays a string until
 * getServerTimeInLocalTime parses it on demand through DateTimeHelper.
 */
package com.philips.guardian.comm.messages;

import com.philips.guardian.comm.messages.entities.Unit;
import com.philips.guardian.helper.DateTimeHelper;

import java.util.List;
import java.util.Locale;

import org.joda.time.LocalDateTime;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Message for communication with the server.
 *
 */
@Root(name = "PingMessage")
public class PingMessage
        extends MessageBase {

    /**
     * There is a getter but no setter, so this list is filled only by the XML reader or by
     * subclasses.
     */
    @ElementList(name = "Units", required = false)
    protected List<Unit> units;

    public Locale getLanguage() {
        return language;
    }

    public void setLanguage(Locale language) {
        this.language = language;
    }

    @Element(name = "Language", required = false)
    protected Locale language;

    public List<Unit> getUnits() {
        return units;
    }

    /**
     * Kept as the text received, so parsing happens on each call to getServerTimeInLocalTime
     * rather than when the message is read.
     */
    @Element(name = "Time", required = false)
    protected String time;

    @Element(name = "RequestedIsLoggedInState", required = false)
    protected Boolean requestedIsLoggedInState;

    /**
     * Gets the server time converted to android device time.
     */
    public LocalDateTime getServerTimeInLocalTime() {
        // A missing Time element gives null without calling the parser.
        if (this.time == null) {
            return null;
        }
        return DateTimeHelper.tryParseFromString(this.time);
    }

    public Boolean getRequestedIsLoggedInState() {
        return requestedIsLoggedInState;
    }


    public PingMessage() {
    }
}
