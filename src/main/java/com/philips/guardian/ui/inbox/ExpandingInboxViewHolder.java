/*
 * Binds one alarm notification to an inbox row and animates the row's detail panel open and
 * closed. InboxAdapter creates the holder and calls fill on every bind. It calls toggleExpand when
 * a row is tapped while a patient is selected. Because holders are recycled between rows, fill
 * resets the visibility and state of every view, and it also resets mAnimationHeight, the height
 * toggleExpand opens the panel to. The acknowledge button sends an acknowledgement through the
 * session's server only for Notification alerts, and only when the caregiver holds
 * AcknowledgeNotif.
 */
package com.philips.guardian.ui.inbox;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.philips.guardian.ISessionManager;
import com.philips.guardian.R;
import com.philips.guardian.caregiver.Caregiver;
import com.philips.guardian.comm.messages.AckMessage;
import com.philips.guardian.comm.messages.AlarmNotification;
import com.philips.guardian.comm.messages.MessageFactory;
import com.philips.guardian.definitions.AlertKinds;
import com.philips.guardian.definitions.Permission;
import com.philips.guardian.patient.GenericPatient;

import org.joda.time.format.DateTimeFormat;

class ExpandingInboxViewHolder extends RecyclerView.ViewHolder {
    /**
     * Package-visible, unlike the other views, because InboxAdapter resets its icon after each
     * bind.
     */
    ImageView expandButton;
    private TextView message, location, patientName, message_sub, eventTime, severity;
    private LinearLayout oneLineText, twoLineText,  expandingLayout;
    private ImageView oneScoreImg;
    private Button confirmButton;

    /**
     * Pixel height the expanding panel opens to. fill overwrites it with 80 dip converted to
     * pixels, and a collapse stores the height the animation reports.
     */
    private int mAnimationHeight = 40 * 4;


    ExpandingInboxViewHolder(View itemView) {
        super(itemView);

       message = (TextView) itemView.findViewById(R.id.inbox_message_one_line);
        location = (TextView) itemView.findViewById(R.id.inbox_location);
        patientName = (TextView) itemView.findViewById(R.id.inbox_patient_name);
        message_sub = (TextView) itemView.findViewById(R.id.inbox_message_two_lines);
        oneLineText = (LinearLayout) itemView.findViewById(R.id.inbox_content_one_line);
        twoLineText = (LinearLayout) itemView.findViewById(R.id.inbox_content_two_lines);

        oneScoreImg = (ImageView) itemView.findViewById(R.id.inbox_oneScoreImg);

        expandButton = (ImageView) itemView.findViewById(R.id.inbox_btn_expand_details);
        expandingLayout = (LinearLayout)itemView.findViewById(R.id.inbox_expanding_layout);
        eventTime = (TextView)itemView.findViewById(R.id.inbox_eventtime);
        severity = (TextView)itemView.findViewById(R.id.inbox_severity);
        confirmButton = itemView.findViewById(R.id.inbox_confirmButton);

    }

    /**
     * patient only decides the layout: null gives the static two-line row, and non-null gives the
     * one-line row with an expand button. session is copied to a final local so the click listener
     * can use it.
     */
    public void fill(final AlarmNotification inboxMessage,
                     final Context ctx,
                     GenericPatient patient,
                     final Caregiver cg,
                     ISessionManager session) {
        final ISessionManager finalSession = session;

        message.setText(inboxMessage.getMessage());
        message_sub.setText(inboxMessage.getMessage());
        patientName.setText(inboxMessage.getPatientName());
        location.setText(inboxMessage.getLocation());

        oneScoreImg.setVisibility(View.VISIBLE);

        // The drawable stays null when the notification has no image, so setImageDrawable clears
        // any image left from a row bound earlier.
        BitmapDrawable alarmImage = null;
        if (inboxMessage.getAlarmImage() != null) {
            alarmImage = new BitmapDrawable(ctx.getResources(), inboxMessage.getAlarmImage());
        }

        oneScoreImg.setImageDrawable(alarmImage);

        eventTime.setText(inboxMessage.getAnnounceTimeInLocalFormat().toString(DateTimeFormat.mediumDateTime()));
        severity.setText(inboxMessage.getSeverity());

        //set the acknowledge button if it's an alarm notification
        if(inboxMessage.getKind() == AlertKinds.Notification) {
            confirmButton.setText(ctx.getString(R.string.acknowledge));
            confirmButton.setVisibility(View.VISIBLE);
        }
        else {
            // Other kinds hide the button but keep its space in the layout.
            confirmButton.setVisibility(View.INVISIBLE);
            confirmButton.setEnabled(false);
        }

        //do not let the button be clickable if the caregiver has no permission to do so
        if(inboxMessage.getKind().equals(AlertKinds.Notification) && cg.hasPermission(Permission.AcknowledgeNotif)) {
            // This second check overrides the enabled state set above, so the button ends up
            // enabled only for a Notification whose caregiver also has AcknowledgeNotif.
            confirmButton.setEnabled(true);
        }
        else {
            confirmButton.setEnabled(false);
        }

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Kind and permission are checked again at click time. If either fails, a snackbar
                // reports the missing permission and nothing is sent.
                if(inboxMessage.getKind().equals(AlertKinds.Notification) && cg.hasPermission(Permission.AcknowledgeNotif)) {
                    // The acknowledgement carries the alert id and the caregiver's username.
                    AckMessage ackMessage = MessageFactory.createAckMessage(inboxMessage.getAlertId(),cg.getUsername());
                    finalSession.getServer().sendMessage(ackMessage);
                }
                else {
                    Snackbar.make(view, ctx.getString(R.string.missing_permission), Snackbar.LENGTH_LONG).show();
                }
            }
        });

        // The expanding panel starts collapsed on every bind, so a recycled row never shows
        // another row's open state.
        if (patient == null) {
            //No Patient, static display
            expandingLayout.setVisibility(View.GONE);
            expandButton.setVisibility(View.GONE);
            oneLineText.setVisibility(View.GONE);
            twoLineText.setVisibility(View.VISIBLE);
        } else {
            //Patient Assigned, clickable Items
            expandingLayout.setVisibility(View.GONE);
            expandButton.setVisibility(View.VISIBLE);
            expandButton.setBackgroundResource(R.drawable.ic_action_expand);
            oneLineText.setVisibility(View.VISIBLE);
            twoLineText.setVisibility(View.GONE);

        }

        // Recomputed on every bind, which discards any height stored by an earlier collapse. For
        // example, at display density 2.0, 80 dip gives 160 pixels.
        mAnimationHeight =  (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                80,
                ctx.getResources().getDisplayMetrics()
        );

    }

	/**
	 * Picks the direction from the panel's current visibility. A visible panel collapses and its
	 * height is saved from the animation; a hidden one expands to mAnimationHeight. The icon
	 * switches to match.
	 */
	void toggleExpand() {
        if(expandingLayout.getVisibility()==View.VISIBLE){
            expandButton.setBackgroundResource(R.drawable.ic_action_expand);
            MyCustomAnimation animation = new MyCustomAnimation(expandingLayout, 250, 1);
            mAnimationHeight = animation.getHeight();
            expandingLayout.startAnimation(animation);
        }else{
            expandButton.setBackgroundResource(R.drawable.ic_action_collapse);
            MyCustomAnimation animation = new MyCustomAnimation(expandingLayout, 250, 0);
            animation.setHeight(mAnimationHeight);
            expandingLayout.startAnimation(animation);
        }
    }
}
