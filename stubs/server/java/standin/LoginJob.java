/*
 * Stand-in server for tests and manual runs (not part of the app).
 * Job: log in and log out (LoginMessage). CheckCredentials is answered with
 *   AccessDenied  - unknown user or unit, wrong password, or a PIN where the unit has PINs off or
 *                   the PIN does not match (the app shows a "login denied" snackbar);
 *   AccessBlocked - right credentials, but the account is flagged blocked or the unit is not one
 *                   of the caregiver's units (the app shows the "login blocked" dialog);
 *   AccessGranted - the caregiver (id, user name, full name, colour, unit, permissions) and the
 *                   caregiver's capabilities; the connection is then logged in to that unit.
 * The app sends CheckCredentials again after a reconnect, so a logged-in connection may log in
 * anew. UserLogout logs the connection out and is not answered.
 */
package standin;

import com.philips.guardian.caregiver.Caregiver;
import com.philips.guardian.caregiver.Credentials;
import com.philips.guardian.comm.messages.LoginMessage;
import com.philips.guardian.definitions.LoginOperation;
import com.philips.guardian.definitions.MobileCapability;

import java.util.ArrayList;
import java.util.List;

final class LoginJob {

    private LoginJob() {
    }

    static void register(StandInServer server) {
        server.on(LoginMessage.class, LoginJob::login);
    }

    private static void login(Session session, LoginMessage request) {
        String operation = request.getOperation();
        if (LoginOperation.OperationCheckCredentials.equals(operation)) {
            checkCredentials(session, request);
        } else if (LoginOperation.OperationLogout.equals(operation)) {
            session.logout();
        } else {
            StandInServer.log(session.getName() + ": LoginMessage " + operation + " ignored");
        }
    }

    private static void checkCredentials(Session session, LoginMessage request) {
        Store store = session.getStore();
        Caregiver sent = request.getCaregiver();
        Credentials credentials = sent == null ? null : sent.getLoginCredentials();
        Store.Unit unit = sent == null || sent.getUnit() == null ? null : store.unitById(sent.getUnit().getId());
        Store.Caregiver caregiver = credentials == null ? null : store.caregiverByUsername(credentials.getUsername());

        LoginMessage answer = new LoginMessage();
        if (caregiver == null || unit == null || !matches(caregiver, unit, credentials)) {
            answer.setOperation(LoginOperation.OperationDenied);
            session.logout();
        } else if (caregiver.blocked || !caregiver.units.contains(unit)) {
            answer.setOperation(LoginOperation.OperationBlocked);
            session.logout();
        } else {
            answer.setOperation(LoginOperation.OperationGranted);
            Wire.set(answer, "mCaregiver", Views.caregiver(caregiver, unit));
            List<Integer> capabilities = new ArrayList<>();
            for (MobileCapability capability : caregiver.capabilities) {
                capabilities.add(capability.getValue());
            }
            Wire.set(answer, "mCapabilities", capabilities);
            session.login(caregiver, unit);
        }
        StandInServer.log(session.getName() + ": -> LoginMessage " + answer.getOperation()
                + " for " + (credentials == null ? null : credentials.getUsername()));
        session.send(Wire.reply(request, answer));
    }

    /**
     * The app sends either the password or the PIN, never both.
     */
    private static boolean matches(Store.Caregiver caregiver, Store.Unit unit, Credentials credentials) {
        if (credentials.getPassword() != null) {
            return new String(credentials.getPassword()).equals(caregiver.password);
        }
        return credentials.getPin() != null && unit.pinEnabled && credentials.getPin().equals(caregiver.pin);
    }
}
