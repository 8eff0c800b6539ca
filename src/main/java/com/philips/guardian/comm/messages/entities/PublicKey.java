/*
 * Holds a public key's exponent and modulus as strings, bound to the required Exponent and Modulus
 * XML elements and exposed through plain accessors.
 */
package com.philips.guardian.comm.messages.entities;

import org.simpleframework.xml.Element;

public class PublicKey {

    @Element(name="Exponent")
    private String base64Exp = null;
    @Element(name="Modulus")
    private String base64Mod = null;

    public String getBase64Exp() {
        return base64Exp;
    }

    public void setBase64Exp(String base64Exp) {
        this.base64Exp = base64Exp;
    }
    public String getBase64Mod() {
        return base64Mod;
    }

    public void setBase64Mod(String base64Mod) {
        this.base64Mod = base64Mod;
    }
}
