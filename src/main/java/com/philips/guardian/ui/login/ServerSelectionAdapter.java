/*
 * Feeds a spinner with one item per server without units, or an institution header item followed
 * by unit items for each server's units. updateServerList rebuilds and sorts the same list object
 * that was handed to the ArrayAdapter superclass, so clearing and refilling it, followed by
 * notifyDataSetChanged, changes what the spinner shows. The collapsed view shows institution and
 * unit together. Drop-down rows show units under institution headers with per-kind visibility and
 * clickability. getServer and getPosition look items up in that list under a lock.
 */
package com.philips.guardian.ui.login;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.philips.guardian.R;
import com.philips.guardian.comm.messages.entities.Unit;
import com.philips.guardian.comm.server.IServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * An array adapter that knows how to render {@link ServerSelectionItem} elements in the server
 * drop-down list.
 */
class ServerSelectionAdapter extends ArrayAdapter<ServerSelectionItem> {
    /**
     * Static, so the lock is shared by every adapter instance rather than by this list alone.
     */
    private static final Object mServerListLock = new Object();
    /**
     * The same object the superclass adapts, so changes here are visible through getItem and
     * getCount.
     */
    private final ArrayList<ServerSelectionItem> mServerList;
    private final Comparator<ServerSelectionItem> mComperator;
    private Context mContext = null;

    ServerSelectionAdapter(Context context, ArrayList<ServerSelectionItem> serverList) {
        super(context, R.layout.spinner_dropdown_server, serverList);
        mContext = context;
        mServerList = serverList;
        mComperator = new ServerSelectionItemComparator();
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // A recycled view always carries a ViewHolder tag set when it was inflated below, so the
        // cast in the else branch relies on every view coming from this method.
        View v = convertView;
        ViewHolder viewHolder = new ViewHolder();
        // if this is a new view, obtain view references just once, and save them to the view holder.
        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(mContext);
            v = vi.inflate(R.layout.spinner_dropdown_server, parent, false);
            viewHolder.institutionName = v.findViewById(R.id.server_selection_institution_text);
            viewHolder.unitName = v.findViewById(R.id.server_selection_unit_text);
            viewHolder.connectionImage = v.findViewById(R.id.connection_indicator);
            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }

        ServerSelectionItem item = getItem(position);

        if (item != null) {
            if (item.getUnit() != null) {
                viewHolder.institutionName.setText(item.getUnit().getInstitutionName());
                viewHolder.institutionName.setVisibility(View.VISIBLE);
                viewHolder.unitName.setText(item.getUnit().getUnitName());
                viewHolder.unitName.setVisibility(View.VISIBLE);
                // Copying the institution padding onto the unit text keeps both lines aligned in
                // the collapsed view.
                viewHolder.unitName.setPadding(viewHolder.institutionName.getPaddingLeft(), viewHolder.institutionName.getPaddingTop(), viewHolder.institutionName.getPaddingRight(), viewHolder.institutionName.getPaddingBottom());
                // We do not want this view to be clickable
                v.setClickable(false);
            } else {
                viewHolder.institutionName.setVisibility(View.VISIBLE);
                viewHolder.institutionName.setText(item.getDisplayName());
                viewHolder.unitName.setVisibility((View.GONE));
                // We do not want this view to be clickable
                v.setClickable(false);
            }

            // The icon reflects the server's current connection state, and a unit item shares its
            // server's state.
            if (item.isConnected()) {
                viewHolder.connectionImage.setImageResource(R.drawable.ic_wifi_tethering_black_24dp);
            } else {
                viewHolder.connectionImage.setImageResource(R.drawable.ic_portable_wifi_off_black_24dp);
            }
        }

        return v;
    }

    @Override
    @NonNull
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        // Rows are recycled between headers and units, so each branch below sets every visibility
        // explicitly to avoid keeping the other kind's state.
        View v = convertView;
        ViewHolder viewHolder = new ViewHolder();
        // if this is a new view, obtain view references just once, and save them to the view holder.
        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(mContext);
            v = vi.inflate(R.layout.spinner_dropdown_server, parent, false);
            viewHolder.institutionName = v.findViewById(R.id.server_selection_institution_text);
            viewHolder.unitName = v.findViewById(R.id.server_selection_unit_text);
            viewHolder.connectionImage = v.findViewById(R.id.connection_indicator);
            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }

        ServerSelectionItem item = getItem(position);

        if (item != null) {
            if (item.getUnit() != null) {
                viewHolder.institutionName.setVisibility(View.GONE);
                viewHolder.unitName.setText(item.getUnit().getUnitName());
                viewHolder.unitName.setVisibility(View.VISIBLE);
                // INVISIBLE keeps the icon's space in the layout while hiding it on unit rows.
                viewHolder.connectionImage.setVisibility(View.INVISIBLE);
                // We do not want this view to be clickable
                v.setClickable(false);
            } else {
                viewHolder.institutionName.setVisibility(View.VISIBLE);
                viewHolder.institutionName.setText(item.getDisplayName());
                viewHolder.unitName.setVisibility((View.GONE));
                viewHolder.connectionImage.setVisibility(View.VISIBLE);
                // We do want this view to be clickable
                v.setClickable(true);
            }
            if (item.isConnected()) {
                viewHolder.connectionImage.setImageResource(R.drawable.ic_wifi_tethering_black_24dp);
            } else {
                viewHolder.connectionImage.setImageResource(R.drawable.ic_portable_wifi_off_black_24dp);
            }
        }

        return v;

    }

    /**
     * Only unit items match, so headers and servers without units are skipped. For example,
     * getServer("srv1", "u7") returns the server of the item whose server id is "srv1" and unit id
     * is "u7", or null if there is none.
     */
    public IServer getServer(String serverId, String unitId) {


        synchronized (mServerListLock) {

            for (ServerSelectionItem selectionItem : mServerList) {
                if (selectionItem.getServer() != null && selectionItem.getServer().getId().equals(serverId)
                        && selectionItem.getUnit() != null && selectionItem.getUnit().getId().equals(unitId)) {
                    return selectionItem.getServer();
                }
            }

        }

        return null;
    }

    /**
     * Compares against the composed item id, for example server id plus institution plus unit
     * name, not the server id alone. Returns -1 for null or when nothing matches.
     */
    int getPosition(String serverUnitName) {
        if (serverUnitName == null) {
            return -1;
        }

        synchronized (mServerListLock) {
            for (int i = 0; i < mServerList.size(); i++) {
                if (mServerList.get(i).getId().equals(serverUnitName)) {
                    return i;
                }
            }
        }

        return -1; // server not found
    }

    /**
     * The data change is signalled outside the lock, after the list is empty.
     */
    void clearServerList() {
        synchronized (mServerListLock) {
            mServerList.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * The list is rebuilt from scratch and sorted with the comparator. Because the sort puts
     * connected servers first, items from different servers may be interleaved by connection
     * state.
     */
    void updateServerList(List<IServer> servers) {
        synchronized (mServerListLock) {
            mServerList.clear();
            for (IServer server : servers) {
                // for servers with one or more units, add both the institution and unit as selectable elements:
                if (server.getUnits().isEmpty()) {
                    // A server without units becomes a single item whose id and display name are
                    // both the server id.
                    mServerList.add(new ServerSelectionItem(server, null, server.getId(), server.getId()));
                } else {
                    String previousInstitutionName = "";
                    for (Unit u : server.getUnits()) {
                        // A new header is added whenever a unit's institution differs from the
                        // previous unit's. Units ordered A, B, A therefore produce three headers,
                        // two of them with the same id.
                        if (!previousInstitutionName.equals(u.getInstitutionName())) {
                            mServerList.add(new ServerSelectionItem(server, null, server.getId() + u.getInstitutionName(), u.getInstitutionName()));
                            previousInstitutionName = u.getInstitutionName();
                        }

                        // The header's id is a prefix of each of its units' ids, so the
                        // case-insensitive sort places a header before its own units.
                        mServerList.add(new ServerSelectionItem(server, u, server.getId() + u.getInstitutionName() + u.getUnitName(), u.getUnitName()));
                    }
                }
            }
            Collections.sort(mServerList, mComperator);
        }
        notifyDataSetChanged();
    }

    /**
     * Caches child view lookups on the row view's tag so findViewById runs only when a row is
     * inflated.
     */
    private static class ViewHolder {
        TextView institutionName = null;
        TextView unitName = null;
        ImageView connectionImage = null;
    }
}
