/*
 * Stand-in server for tests and manual runs (not part of the app).
 * Job: the graphic trend of the app's Vitals tab. GraphicalTrendMessage (PatientId, ImageWidth,
 * ImageHeight, From, To, optional ClickPoint) -> the same message with the request's fields echoed
 * (the app finds its request by them) and Image: a chart of the patient's stored records in the
 * window, drawn at the requested size as Base64 PNG. One band per charted parameter of the
 * patient's protocol (numeric, BP as systolic and diastolic, GCS), the time axis below; with a
 * ClickPoint a cursor at that x and the values of the record nearest to it. A patient without
 * charted parameters gets no Image, which the app shows as "no charts configured".
 */
package standin;

import com.philips.guardian.comm.messages.GraphicalTrendMessage;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

public final class TrendJob {

    private static final int AXIS_HEIGHT = 20;
    private static final Color[] LINE_COLORS = {new Color(0x1E88E5), new Color(0xE53935), new Color(0x43A047),
            new Color(0x8E24AA), new Color(0xFB8C00), new Color(0x00897B), new Color(0x6D4C41)};

    private TrendJob() {
    }

    static void register(StandInServer server) {
        server.on(GraphicalTrendMessage.class, TrendJob::trend);
    }

    private static void trend(Session session, GraphicalTrendMessage request) {
        Store store = session.getStore();
        GraphicalTrendMessage answer = new GraphicalTrendMessage(null, request.getPatientId(), request.getImageWidth(),
                request.getImageHeight(), request.getChartHeight(), request.getFrom(), request.getTo(), request.getClickPoint());
        Wire.set(answer, "isPriorityImage", Wire.get(request, "isPriorityImage"));
        Store.Patient patient = null;
        for (Store.Patient candidate : store.patients.values()) {
            if (session.isLoggedIn() && candidate.id.equalsIgnoreCase(String.valueOf(request.getPatientId()))) {
                patient = candidate;
            }
        }
        if (patient != null && request.getFrom() != null && request.getTo() != null) {
            answer.setImage(draw(store, patient, parse(request.getFrom()), parse(request.getTo()), request.getImageWidth(),
                    request.getImageHeight() == null ? 0 : request.getImageHeight(),
                    request.getClickPoint() == null ? null : request.getClickPoint().getX()));
        }
        session.send(Wire.reply(request, answer));
    }

    private static DateTime parse(String time) {
        return ISODateTimeFormat.dateTimeParser().parseDateTime(time);
    }

    /**
     * The chart of the patient's records from..to as Base64 PNG (width x height, a height of 0
     * draws half the width), or null when the protocol has no charted parameter. clickX: the
     * cursor position, or null.
     */
    public static String draw(Store store, Store.Patient patient, DateTime from, DateTime to, int width, int height, Float clickX) {
        List<String> charted = new ArrayList<>();
        if (patient.protocol != null) {
            for (String name : patient.protocol.parameters) {
                String kind = store.parameters.get(name).kind;
                if ("numeric".equals(kind) || "bp".equals(kind) || "gcs".equals(kind)) {
                    charted.add(name);
                }
            }
        }
        if (charted.isEmpty() || width <= 0 || !to.isAfter(from)) {
            return null;
        }
        height = height > 0 ? height : width / 2;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = Images.graphics(image);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));

        List<Store.VitalRecord> records = new ArrayList<>();
        for (Store.VitalRecord record : store.vitalsOf(patient)) {
            if (!record.eventTime.isBefore(from) && !record.eventTime.isAfter(to)) {
                records.add(record);
            }
        }
        double span = to.getMillis() - from.getMillis();
        int chartHeight = height - AXIS_HEIGHT;
        double band = (double) chartHeight / charted.size();
        for (int i = 0; i < charted.size(); i++) {
            Store.Parameter parameter = store.parameters.get(charted.get(i));
            double lower = "gcs".equals(parameter.kind) ? 3 : parameter.lower;
            double upper = "gcs".equals(parameter.kind) ? 15 : parameter.upper;
            int top = (int) Math.round(i * band);
            int bottom = (int) Math.round((i + 1) * band);
            g.setColor(new Color(0xE0E0E0));
            g.drawLine(0, bottom - 1, width, bottom - 1);
            Color color = LINE_COLORS[i % LINE_COLORS.length];
            g.setColor(color);
            g.drawString(parameter.key + (parameter.unit == null ? "" : " " + parameter.unit), 4, top + 12);
            for (int part = 0; part < ("bp".equals(parameter.kind) ? 2 : 1); part++) {
                int lastX = -1;
                int lastY = -1;
                for (Store.VitalRecord record : records) {
                    Double value = number(record.values.get(parameter.key), part);
                    if (value == null) {
                        continue;
                    }
                    int x = (int) Math.round((record.eventTime.getMillis() - from.getMillis()) / span * (width - 1));
                    double share = upper > lower ? (Math.max(lower, Math.min(upper, value)) - lower) / (upper - lower) : 0.5;
                    int y = bottom - 3 - (int) Math.round(share * Math.max(1, bottom - top - 6));
                    g.fillOval(x - 3, y - 3, 7, 7);
                    if (lastX >= 0) {
                        g.setStroke(new BasicStroke(2));
                        g.drawLine(lastX, lastY, x, y);
                    }
                    lastX = x;
                    lastY = y;
                }
            }
        }

        // time axis: a tick and label at full hours, at least 80 px apart
        g.setColor(Color.DARK_GRAY);
        g.drawLine(0, chartHeight, width, chartHeight);
        long hour = 3600000L;
        long step = hour * Math.max(1, (long) Math.ceil(80 * span / width / hour));
        for (long t = (from.getMillis() / step + 1) * step; t < to.getMillis(); t += step) {
            int x = (int) Math.round((t - from.getMillis()) / span * (width - 1));
            g.drawLine(x, chartHeight, x, chartHeight + 4);
            g.drawString(new DateTime(t).toString("HH:mm"), x - 14, height - 4);
        }

        if (clickX != null) {
            int x = Math.round(clickX);
            g.setColor(Color.BLACK);
            g.drawLine(x, 0, x, chartHeight);
            Store.VitalRecord nearest = null;
            long at = from.getMillis() + Math.round(x / (double) Math.max(1, width - 1) * span);
            for (Store.VitalRecord record : records) {
                if (nearest == null || Math.abs(record.eventTime.getMillis() - at) < Math.abs(nearest.eventTime.getMillis() - at)) {
                    nearest = record;
                }
            }
            if (nearest != null) {
                StringBuilder text = new StringBuilder(nearest.eventTime.toString("HH:mm"));
                for (String name : charted) {
                    if (nearest.values.containsKey(name)) {
                        text.append("  ").append(name).append(' ').append(nearest.values.get(name));
                    }
                }
                int textX = Math.max(0, Math.min(x + 4, width - g.getFontMetrics().stringWidth(text.toString()) - 4));
                g.setColor(new Color(255, 255, 224));
                g.fillRect(textX - 2, 2, g.getFontMetrics().stringWidth(text.toString()) + 4, 16);
                g.setColor(Color.BLACK);
                g.drawString(text.toString(), textX, 14);
            }
        }
        g.dispose();
        return Images.base64Png(image);
    }

    /**
     * The number in a stored value; part 1 is the diastolic part of "sys/dia".
     */
    private static Double number(String value, int part) {
        if (value == null) {
            return null;
        }
        String[] parts = value.split("/");
        try {
            return part < parts.length ? Double.parseDouble(parts[part].trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
