/*
 * Checks that a login request built by MessageFactory survives a round trip through Simple XML: a
 * Persister writes it, DeserializationHelper picks the message class from the XML text alone, and
 * a second Persister reads it back.
 */
package com.philips.guardian.comm.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import com.philips.guardian.caregiver.Caregiver;
import com.philips.guardian.caregiver.Credentials;
import com.philips.guardian.comm.messages.entities.Unit;
import com.philips.guardian.helper.DeserializationHelper;

import java.io.StringWriter;

import org.junit.Test;
import org.simpleframework.xml.core.Persister;

/** The message layer as Sender writes and Receiver reads it. */
public class MessageLayerTest {

    @Test
    public void loginRequestSurvivesTheWire() throws Exception {
        // A static field, so the value stays set for any later test in the same JVM.
        MessageFactory.clientId = "client-1";
        LoginMessage sent = MessageFactory.createLoginMessageCheckCredentials(
                new Credentials("nurse", "secret".toCharArray(), null), new Unit("u1", "General", "Ward 1"), 2.4f, "en");

        StringWriter xml = new StringWriter();
        new Persister().write(sent, xml);
        // The class is chosen from the XML text before reading, as a receiver would have to.
        Class<? extends MessageBase> type = DeserializationHelper.getClassFromXml(xml.toString());
        LoginMessage read = (LoginMessage) new Persister().read(type, xml.toString());

        assertSame(LoginMessage.class, type);
        assertEquals(sent.getMsgId(), read.getMsgId());
        assertEquals("nurse", read.getCaregiver().getUsername());
        assertEquals("CheckCredentials", read.getOperation());
        // Message ids must differ between separately created messages.
        assertNotEquals(sent.getMsgId(), new PingMessage().getMsgId());
    }
}
