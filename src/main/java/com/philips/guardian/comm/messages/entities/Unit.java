package com.philips.guardian.comm.messages.entities;

import java.util.Objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Unit data class
 */
@Root(name = "Unit")
public class Unit {

    //institutionName
    @Element(name = "InstitutionName")
    private String institutionName = null;
    //Name of the Unit
    @Element(name = "UnitName", required = false)
    private String name = null;
    //Id (Guid) of the new unit
    @Element(name = "Id", required = false)
    private String id = null;
    //Indincator if using pin is requiered at login from within this unit
    @Element(name ="PinEnabled", required = false)
    private Boolean pinEnabled = null;
    //Required length of the pin
    @Element(name = "PinLength", required = false)
    private int pinLength;

    /**
     * Leaves every field unset, so isPinEnabled reports true and getPinLength reports 0.
     */
    public Unit() {

    }

    public Unit(String id, String institutionName, String name) {
        this.id = id;
        this.institutionName = institutionName;
        this.name = name;
    }

    public String getInstitutionName() {
        return institutionName;
    }

    public String getUnitName() {
        return name;
    }

    public String getId() {
        return id;
    }

    /**
     * Indicates whether the unit requires a PIN for login
     */
    public boolean isPinEnabled() {
        // Only an explicit false turns the PIN off; an absent PinEnabled element means a PIN is
        // required.
        if (pinEnabled == null)
            return true;   //Default. If pinEnabled is not set, it gets enabled
        return pinEnabled;
    }

    /**
     * Returns the amount of digits of the PIN
     */
    public int getPinLength(){
        // Returns 0 when PinLength was absent from the message.
        return pinLength;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (obj instanceof Unit) {
            Unit unitobj = (Unit) obj;
            // Equality uses name, institution and id, the same three fields hashed in hashCode;
            // change both together to keep them consistent.
            return (Objects.equals(getUnitName(), unitobj.getUnitName())
                    && Objects.equals(getInstitutionName(), unitobj.getInstitutionName())
                    && Objects.equals(getId(), unitobj.getId()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, institutionName, id);
    }
}
