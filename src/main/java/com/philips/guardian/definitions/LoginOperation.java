/*
 * Holds the fixed operation names of the login flow as string constants, covering credential
 * checks, server and user logout, automatic login and the granted, blocked, denied and unsupported
 * outcomes; the class has no state or methods.
 */
package com.philips.guardian.definitions;

@SuppressWarnings("ConstantConditions")
public class LoginOperation
{
    public final static String OperationCheckCredentials = "CheckCredentials";

    public final static String OperationServerLogout = "ServerLogout";

    public final static String OperationAutoLogin = "AutoLogin";

    public final static String OperationUnsupported = "Unsupported";

    public final static String OperationGranted = "AccessGranted";

    public final static String OperationBlocked = "AccessBlocked";

    public final static String OperationDenied = "AccessDenied";

    public final static String OperationLogout = "UserLogout";
}
