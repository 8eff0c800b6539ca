/*
 * Stand-in server for tests and manual runs (not part of the app).
 * Wire format shared with the app: one message = UTF-8 XML written by simple-xml from the app's own
 * message classes, followed by the byte 0x04. Also the reflective access to fields the message
 * classes have no setter for, and the app's time format.
 */
package standin;

import com.philips.guardian.comm.messages.MessageBase;
import com.philips.guardian.helper.DateTimeHelper;

import java.io.StringWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

final class Wire {

    static final byte SEPARATOR = 0x04;

    /**
     * Root element name -> class of the messages the server reads (what the client sends). Filled
     * by StandInServer.on(); read by the session threads afterwards.
     */
    private final Map<String, Class<? extends MessageBase>> roots = new HashMap<>();

    void register(Class<? extends MessageBase> type) {
        roots.put(type.getSimpleName(), type);
    }

    /**
     * Reads one frame (without the separator). Returns null for a root the server has no class
     * for; simple-xml errors are thrown.
     */
    MessageBase read(Serializer persister, String xml) throws Exception {
        Class<? extends MessageBase> type = roots.get(rootName(xml));
        if (type == null) {
            return null;
        }
        return persister.read(type, xml);
    }

    /**
     * Writes a message as the app's Sender does: Persister default format, no XML declaration,
     * UTF-8, then the separator.
     */
    static byte[] write(Serializer persister, MessageBase message) throws Exception {
        StringWriter xml = new StringWriter();
        persister.write(message, xml);
        byte[] data = xml.toString().getBytes(StandardCharsets.UTF_8);
        byte[] frame = new byte[data.length + 1];
        System.arraycopy(data, 0, frame, 0, data.length);
        frame[data.length] = SEPARATOR;
        return frame;
    }

    static Serializer newPersister() {
        return new Persister();
    }

    /**
     * Name of the root element; an XML declaration in front is skipped (as DeserializationHelper
     * does).
     */
    static String rootName(String xml) {
        int start = xml.indexOf('<');
        if (start >= 0 && xml.startsWith("?xml", start + 1)) {
            start = xml.indexOf('<', start + 1);
        }
        if (start < 0) {
            return "";
        }
        int end = start + 1;
        while (end < xml.length() && " \t\r\n/>".indexOf(xml.charAt(end)) < 0) {
            end++;
        }
        return xml.substring(start + 1, end);
    }

    /**
     * An awaited request is answered with the same class and the request's message id (the client
     * matches on both).
     */
    static <T extends MessageBase> T reply(MessageBase request, T answer) {
        set(answer, "msgId", request.getMsgId());
        return answer;
    }

    /**
     * Sets a field by name, searching the class and its superclasses; for the message and entity
     * fields that have no setter or public constructor.
     */
    static void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object get(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalStateException("no field " + name + " in " + type.getName());
    }

    /**
     * Times as the app parses them (DateTimeHelper.ISO8601Format), e.g. ping time, alarm announce
     * time, vital-sign event time.
     */
    static String time(DateTime time) {
        return time.toString(DateTimeHelper.ISO8601Format);
    }

    /**
     * UTC ISO with milliseconds, as the app writes trend ranges and reads the admission time.
     */
    static String isoUtc(DateTime time) {
        return time.toString(ISODateTimeFormat.dateTime().withZoneUTC());
    }
}
