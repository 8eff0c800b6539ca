/*
 * Models one spinner item: a server plus an optional unit, an id string and display text. Equality
 * and hashing use the id together with the unit id.
 */
package com.philips.guardian.ui.login;

import com.philips.guardian.comm.messages.entities.Unit;
import com.philips.guardian.comm.server.IServer;

import java.util.Objects;

class ServerSelectionItem {
    private IServer mServer = null;
    private Unit mUnit = null;
    // when set, this is used as the id instead of the server's own id
    private String mServerId = null;
    private final String mDisplayName; // the unit, institution or server name

    ServerSelectionItem(IServer server, Unit unit, String serverId, String displayName) {
        mServer = server;
        mUnit = unit;
        mServerId = serverId;
        mDisplayName = displayName;
    }

    String getId() {
        // Falls back to the server's own id when no id was given.
        return mServerId == null ? mServer.getId() : mServerId;
    }

    public IServer getServer() {
        return mServer;
    }

    public Unit getUnit() {
        return mUnit;
    }

    public boolean isConnected() {
        // Asks the server each time, so the value can differ from the state the list was sorted
        // by.
        return mServer.isConnected();
    }

    String getDisplayName() {
        return mDisplayName;
    }

    public String toString() {
        // For example "srv1/u7" for a unit item, or "srv1" for an item without a unit.
        return mUnit != null ? (mServer.getId() + "/" + mUnit.getId()):mServer.getId();
    }

    @Override
    public boolean equals(Object other) {
        if(this == other) {
            return true;
        }

        if(!(other instanceof ServerSelectionItem)) {
            return false;
        }

        ServerSelectionItem that = (ServerSelectionItem)other;

        // Units count as equal when both are null, or when both are present with equal ids.
        // hashCode uses the same two values, so it stays consistent with this method.
        return getId().equals(that.getId()) &&
                (mUnit == that.getUnit() || (mUnit != null && that.getUnit() != null && Objects.equals(mUnit.getId(), that.getUnit().getId())));
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), mUnit == null ? null : mUnit.getId());
    }
}
