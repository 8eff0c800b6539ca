/*
 * Supplies InboxFragment's RecyclerView with alarm notification rows, each bound by an
 * ExpandingInboxViewHolder. updateInbox replaces the whole list, and binding and counting read it
 * under mMessageListLock. Tapping a row either reports the message to the fragment, which then
 * selects its patient, or toggles the row's detail panel when a patient is already selected.
 */
package com.philips.guardian.ui.inbox;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.philips.guardian.ISessionManager;
import com.philips.guardian.R;
import com.philips.guardian.comm.messages.AlarmNotification;

import java.util.ArrayList;
import java.util.List;

class InboxAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "InboxAdapter";
    /**
     * Static, so every adapter instance shares this one lock.
     */
    private static final Object mMessageListLock = new Object();
    private List<AlarmNotification> mAlarmNotificationList = new ArrayList<>();
    private Context mContext;
    private ISessionManager mSession;
    private InboxFragment mListener;

    InboxAdapter(InboxFragment listener, Context context) {
        mListener = listener;
        mContext = context;
    }

    /**
     * Implemented by InboxFragment, which selects the tapped message's patient.
     */
    interface AdapterCallback {
        void onMessageSelected(AlarmNotification alarmNotification);
    }

    public void setSession(ISessionManager session) {
        mSession = session;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.list_item_inbox, parent, false);
        return new ExpandingInboxViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        final AlarmNotification inboxMessage;
        synchronized (mMessageListLock) {
            inboxMessage = mAlarmNotificationList.get(position);
        }

        // A null entry in the list leaves the row unbound.
        if (inboxMessage == null)
            return;

        if(viewHolder instanceof ExpandingInboxViewHolder) {

            // position captured at bind time, used by the click listener
            final int adapterPosition = viewHolder.getAdapterPosition();
            final ExpandingInboxViewHolder holder = (ExpandingInboxViewHolder) viewHolder;
            // Without a session or a caregiver the holder is not filled, since fill needs the
            // caregiver for its permission check.
            if (mSession == null)
                return;
            if (mSession.getCaregiver() == null)
                return;

            holder.fill(inboxMessage, mContext, mSession.getSelectedPatient(), mSession.getCaregiver(), mSession);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selected patient is read at click time, not at bind time, so a row bound
                    // before a patient was chosen still follows the current selection.
                    synchronized (mMessageListLock) {
                        if (mSession.getSelectedPatient() == null) {
                            mListener.onMessageSelected(mAlarmNotificationList.get(adapterPosition));
                        } else {
                            //expand the text alarm message
                            holder.toggleExpand();
                        }
                    }
                }
            });
            //Default transition condition
            holder.expandButton.setBackgroundResource(R.drawable.ic_action_expand);
        }
    }

    @Override
    public int getItemCount() {
        synchronized (mMessageListLock) {
            return mAlarmNotificationList.size();
        }
    }

    /**
     * Stores the caller's list object rather than a copy, then rebinds every row.
     */
    synchronized void updateInbox(List<AlarmNotification> messages) {
        mAlarmNotificationList = messages;
        notifyDataSetChanged();
    }
}
