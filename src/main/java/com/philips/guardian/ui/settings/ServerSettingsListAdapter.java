/*
 * Binds each "host:port" string of the server list to a card and, on tap, shows a popup menu whose
 * edit and delete items call the Listener with the row's current position and its string. setData
 * replaces the list by keeping the caller's list object rather than a copy, then redraws every
 * row. Reads of the list in getItemCount and onBindViewHolder, and the swap in setData, are
 * guarded by mListLock.
 */
package com.philips.guardian.ui.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.philips.guardian.R;

import java.util.ArrayList;
import java.util.List;

class ServerSettingsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "ServerListAdapter";
    /**
     * Static, so every adapter instance shares this one lock.
     */
    private static final Object mListLock = new Object();
    private List<String> mServerList = new ArrayList<>();
    private Context mContext;
    private final Listener mListener;

    interface Listener {
        void edit(int position, String host);
        void delete(int position, String host);
    }

    ServerSettingsListAdapter(Context context, Listener listener) {
        mContext = context;
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.list_item_server_settings, parent, false);
        return new ServerListViewHolder(customView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final String server;
        synchronized(mListLock) {
            // The entry is read under the lock; a null entry leaves the row unbound.
            server = mServerList.get(position);
        }
        if (server == null) {
            return;
        }

        if (holder instanceof ServerListViewHolder) {

            final ServerListViewHolder myHolder = (ServerListViewHolder) holder;
            myHolder.onBind(server);
            myHolder.mCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Wrapping the context in AppTheme gives the popup menu that theme's styling.
                    ContextThemeWrapper wrapper = new ContextThemeWrapper(mContext, R.style.AppTheme);
                    PopupMenu popup = new PopupMenu(wrapper, myHolder.itemView);
                    popup.getMenuInflater()
                            .inflate(R.menu.server_settings, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // The position is read at click time rather than taken from binding,
                            // since rows may have shifted; NO_POSITION means the row is no longer
                            // in the adapter, so the click is consumed without a callback.
                            int position = myHolder.getAdapterPosition();
                            if (position == RecyclerView.NO_POSITION) {
                                return true;
                            }
                            if (item.getItemId() == R.id.edit) {
                                mListener.edit(position, server);
                            } else if (item.getItemId() == R.id.delete) {
                                mListener.delete(position, server);
                            }
                            return true;
                        }
                    });
                    popup.show();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        synchronized(mListLock) {
            return mServerList.size();
        }
    }

    public void setData(List<String> servers) {
        synchronized(mListLock) {
            // Stores the caller's list itself, so later changes made by the caller show up at the
            // next redraw.
            mServerList = servers;
        }
        // Called outside the lock, after the swap, so every row is rebound against the new list.
        notifyDataSetChanged();
    }

    private class ServerListViewHolder extends RecyclerView.ViewHolder {

        private final TextView mServerItem;
        private final CardView mCard;

        ServerListViewHolder(View itemView) {
            super(itemView);

            mServerItem = (TextView) itemView.findViewById(R.id.server_label);
            mCard = (CardView) itemView.findViewById(R.id.server_card);
        }

        void onBind(String item) {
            mServerItem.setText(item);
        }
    }
}
