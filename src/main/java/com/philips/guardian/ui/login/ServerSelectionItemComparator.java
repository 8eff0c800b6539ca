/*
 * Sorts spinner items so that connected servers come first, then by id ignoring case, then by
 * unit. Items without a unit come before those with one, and units are compared by institution
 * name and then unit name.
 */
package com.philips.guardian.ui.login;

import com.philips.guardian.comm.messages.entities.Unit;

import java.util.Comparator;

class ServerSelectionItemComparator implements Comparator<ServerSelectionItem> {
    public int compare(ServerSelectionItem l, ServerSelectionItem r) {
        int res;
        res = compareConnectionState(l.isConnected(), r.isConnected());
        if (res == 0) {
            res = compareStrings(l.getId(), r.getId());
            if (res == 0) {
                res = compareUnits(l.getUnit(), r.getUnit());
            }
        }
        return res;
    }

    /**
     * Ignores case, so "WardA" and "warda" compare as equal.
     */
    private int compareStrings(String l, String r) {
        return l.compareToIgnoreCase(r);
    }

    /**
     * A null unit sorts first. For example, a server item without a unit returns -1 against one
     * with a unit.
     */
    private int compareUnits(Unit lU, Unit rU) {
        int res = 0;
        if (lU == null && rU == null) {
            res = 0;
        } else if (lU == null) {
            res = -1;
        } else if (rU == null) {
            res = 1;
        } else {
            res = compareStrings(lU.getInstitutionName(), rU.getInstitutionName());
            if (res == 0) {
                res = compareStrings(lU.getUnitName(), rU.getUnitName());
            }
        }
        return res;
    }

    /**
     * Returns -1 when only the left server is connected, so (true, false) places the left item
     * first. Equal states fall through to the id comparison.
     */
    private int compareConnectionState(boolean lC, boolean rC) {
        int res = 0;
        if (lC && rC) {
            res = 0;
        } else if (lC) {
            res = -1;
        } else if (rC) {
            res = 1;
        } else {
            res = 0;
        }
        return res;
    }
}
