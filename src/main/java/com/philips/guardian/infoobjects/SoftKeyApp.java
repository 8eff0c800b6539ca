/*
 * Maps one soft key to and from XML, with an id, a label, enabled and host-run flags, a permission
 * and an icon type, all optional.
 */
package com.philips.guardian.infoobjects;

import com.philips.guardian.helper.Utils;

import java.util.Objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "SoftKeyApp")
public class SoftKeyApp {

    @Element(name = "Id", required = false)
    public String id;

    @Element(name = "Label", required = false)
    public String label;

    @Element(name = "Enabled", required = false)
    public boolean enabled;

    @Element(name = "IsHostRun", required = false)
    public boolean isHostRun;

    @Element(name = "Permission", required = false)
    public CdsProtocolEnums.UserMgrPermission permission;

    @Element(name = "IconTypes", required = false)
    public CdsProtocolEnums.IconTypes iconTypes;

    @Override
    public boolean equals(Object otherObject) {
        if (otherObject == null) {
            return false;
        }

        if (otherObject == this) {
            return true;
        }

        if (!(otherObject instanceof SoftKeyApp)) {
            return false;
        }
        SoftKeyApp otherProtoUiSoftKey = (SoftKeyApp) otherObject;
        // Compares all six fields through the Utils helpers and stops at the first difference; the
        // enum permission goes through checkNullAndEquals, while the enum iconTypes goes through
        // checkNullAndEqualSign.
        return (Utils.checkNullAndEquals(this.id, otherProtoUiSoftKey.id) &&
                Utils.checkNullAndEquals(this.label, otherProtoUiSoftKey.label) &&
                Utils.checkNullAndEqualSign(this.enabled, otherProtoUiSoftKey.enabled) &&
                Utils.checkNullAndEqualSign(this.isHostRun, otherProtoUiSoftKey.isHostRun) &&
                Utils.checkNullAndEquals(this.permission, otherProtoUiSoftKey.permission) &&
                Utils.checkNullAndEqualSign(this.iconTypes, otherProtoUiSoftKey.iconTypes));

    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so the list hash in
        // ProtocolElementSoftKeys changes whenever any field of a key changes.
        return Objects.hash(id, label, enabled, isHostRun, permission, iconTypes);
    }
}
