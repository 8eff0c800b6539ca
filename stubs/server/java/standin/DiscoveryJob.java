/*
 * Stand-in server for tests and manual runs (not part of the app).
 * Job: server discovery and keep-alive. The app pings every configured server (before login, and
 * after login when the connection has been silent); the answer lists all units of the server and
 * carries the server time, from which the app computes its clock offset.
 */
package standin;

import com.philips.guardian.comm.messages.PingMessage;

import org.joda.time.DateTime;

final class DiscoveryJob {

    private DiscoveryJob() {
    }

    static void register(StandInServer server) {
        server.on(PingMessage.class, DiscoveryJob::ping);
    }

    /**
     * Units and Time always go together: the app stores a changed unit list and then needs the
     * time for the offset.
     */
    private static void ping(Session session, PingMessage request) {
        PingMessage answer = new PingMessage();
        Wire.set(answer, "units", Views.units(session.getStore().units.values()));
        Wire.set(answer, "time", Wire.time(DateTime.now()));
        session.send(Wire.reply(request, answer));
    }
}
