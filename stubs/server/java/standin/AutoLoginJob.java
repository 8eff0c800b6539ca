/*
 * Stand-in server for tests and manual runs (not part of the app).
 * Job: automatic login pushed by the server (console "autologin"). Every open connection that is
 * not logged in (a login screen that pings this server) gets a LoginMessage AutoLogin carrying the
 * caregiver, the unit and the caregiver's stored password; the app then logs in with them as if
 * typed (LoginJob answers), provided its last session ended without a logout.
 */
package standin;

import com.philips.guardian.caregiver.Caregiver;
import com.philips.guardian.caregiver.Credentials;
import com.philips.guardian.comm.messages.LoginMessage;
import com.philips.guardian.definitions.LoginOperation;

final class AutoLoginJob {

    private AutoLoginJob() {
    }

    /**
     * Returns the connections the message went to (call under the store lock).
     */
    static int push(StandInServer server, Store.Caregiver caregiver, Store.Unit unit) {
        int sent = 0;
        for (Session session : server.getSessions()) {
            if (!session.isLoggedIn()) {
                Caregiver view = Views.caregiver(caregiver, unit);
                view.setLoginCredentials(new Credentials(caregiver.username, caregiver.password.toCharArray(), null));
                LoginMessage message = new LoginMessage();
                message.setOperation(LoginOperation.OperationAutoLogin);
                Wire.set(message, "mCaregiver", view);
                session.send(message);
                StandInServer.log(session.getName() + ": -> LoginMessage AutoLogin for " + caregiver.username + " @ " + unit.name);
                sent++;
            }
        }
        return sent;
    }
}
