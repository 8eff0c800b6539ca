package com.philips.guardian.caregiver;

import com.philips.guardian.comm.messages.entities.Unit;
import com.philips.guardian.definitions.Permission;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The logged-in user. The client sends it with its credentials and unit to log in; the server
 * answers with the full caregiver (id, names, colour, unit, permissions). All elements are
 * optional.
 */
@Root(name = "Caregiver")
public class Caregiver {

    //region Members
    @Element(name = "Id", required = false)
    private String caregiverId;

    @Element(name = "Username", required = false)
    private String username;

    @Element(name = "FullName", required = false)
    private String fullName;

    @Element(name = "CaregroupColor", required = false)
    private String caregroupColor;

    @Element(name = "Unit", required = false)
    private Unit unit;

    @Element(name = "LoginCredentials", required = false)
    private Credentials loginCredentials;

    /**
     * Permission codes, see Permission. A missing list means no permission at all.
     */
    @ElementList(entry = "Permission", name = "Permissions", required = false)
    private List<Integer> permissions;
    //endregion

    //region Constructor
    public Caregiver() {
    } // Simple XML cant create serializers on the fly for classes w/o a default Constructor

    /**
     * Caregiver for the login request; the username is taken from the credentials.
     */
    public Caregiver(Credentials credentials, Unit unit) {
        this.loginCredentials = credentials;
        this.unit = unit;
        if (credentials != null) {
            this.username = credentials.getUsername();
        }
    }
    //endregion

    //region Get/Set
    public String getCaregiverId() {
        return caregiverId;
    }

    public String getUsername() {
        return username;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getCaregroupColor() {
        return caregroupColor;
    }

    public void setCaregroupColor(String caregroupColor) {
        this.caregroupColor = caregroupColor;
    }

    public Unit getUnit() {
        return unit;
    }

    public Credentials getLoginCredentials() {
        return loginCredentials;
    }

    public void setLoginCredentials(Credentials loginCredentials) {
        this.loginCredentials = loginCredentials;
    }

    /**
     * True when one of the caregiver's permission codes stands for the given permission.
     */
    public boolean hasPermission(Permission permission) {
        if (permissions == null) {
            return false;
        }
        for (Integer code : permissions) {
            if (Permission.getByValue(code) == permission) {
                return true;
            }
        }
        return false;
    }
    //endregion
}
