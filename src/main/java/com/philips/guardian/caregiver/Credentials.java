package com.philips.guardian.caregiver;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Login data as typed by the user. Either the password or the PIN is set, the other one stays
 * null and is left out of the XML.
 */
@Root(name = "Credentials")
public class Credentials {

    @Element(name = "Username", required = false)
    private String username;

    @Element(name = "Password", required = false)
    private char[] password;

    @Element(name = "Pin", required = false)
    private String pin;

    /**
     * Default constructor for serialization.
     */
    public Credentials() {
    }

    /**
     * The password array is kept as given, not copied.
     */
    public Credentials(String username, char[] password, String pin) {
        this.username = username;
        this.password = password;
        this.pin = pin;
    }

    public String getUsername() {
        return username;
    }

    public char[] getPassword() {
        return password;
    }

    public String getPin() {
        return pin;
    }
}
