/*
 * Shows server-provided and local details as label/value rows, plus a button that asks the hosting
 * activity to show open-source licenses. When the session has a connected server, onResume or
 * onServiceConnected shows a spinner and requests an about message on a background thread. The
 * answer is posted back to the row container, which is cleared and refilled. Without a connection,
 * a client-only notice is shown instead. Server rows come first, then the licenses and device id
 * rows, and a non-empty disclaimer replaces the text of a view in the activity.
 */
package com.philips.guardian.ui.about;

import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.philips.guardian.R;
import com.philips.guardian.comm.messages.AboutMessage;
import com.philips.guardian.comm.messages.MessageFactory;
import com.philips.guardian.comm.messages.entities.AboutInformation;
import com.philips.guardian.comm.server.IServer;
import com.philips.guardian.helper.SessionFragment;

public class InformationFragment extends SessionFragment {

    /**
     * This and the spinner are looked up in the activity's layout, not in this fragment's view.
     */
    private TextView textViewClientAboutOnly = null;
    private ProgressBar spinnerWaitingForResponse = null;
    private LinearLayout twoColumnContainer = null;
    /**
     * The hosting activity, checked and cast in onCreateView.
     */
    private InformationFragment.OnOpenSourceLicensesClicked listener;

    /**
     *   This interface will be implemented by the holding activity
     */
    public interface OnOpenSourceLicensesClicked {
        public void onLicenseButtonClicked();
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_information, container, false);
        textViewClientAboutOnly = getActivity().findViewById(R.id.textview_only_client_info);
        spinnerWaitingForResponse = getActivity().findViewById(R.id.spinner_about);

        twoColumnContainer = v.findViewById(R.id.two_column_container);

        Button licenseButton = (Button) v.findViewById(R.id.open_source_licenses_button);

        // The host must implement the callback; otherwise view creation fails at once with
        // ClassCastException rather than later at the click.
        if (!(getActivity() instanceof OnOpenSourceLicensesClicked)) {
            throw new ClassCastException(getActivity().toString() + " must implement AboutFragment.OnOpenSourceLicensesClicked");
        }
        listener=(InformationFragment.OnOpenSourceLicensesClicked) getActivity();
        licenseButton.setOnClickListener(view -> {
            listener.onLicenseButtonClicked();
        });

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        twoColumnContainer = view.findViewById(R.id.two_column_container);

    }

    @Override
    public void onResume(){
        super.onResume();
        // With no session, server or connection, the client-only notice is shown;
        // onServiceConnected runs the same check again when its connection arrives.
        if (getSession() != null && getSession().getServer() != null && getSession().getServer().isConnected()) {
            textViewClientAboutOnly.setVisibility(View.GONE);
            spinnerWaitingForResponse.setVisibility(View.VISIBLE);
            sendAboutMessageRequest();
        } else {
            textViewClientAboutOnly.setVisibility(View.VISIBLE);
            spinnerWaitingForResponse.setVisibility(View.GONE);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        super.onServiceConnected(name, service);

        // These stay null until onCreateView has run; in that case nothing is drawn here and
        // onResume handles the request later.
        if (textViewClientAboutOnly == null)
            return;

        if (spinnerWaitingForResponse == null)
            return;

        if (twoColumnContainer == null)
            return;

        // Local rows are drawn at once so the screen is not empty while the answer is pending; the
        // answer clears and redraws them.
        fillView(null);

        if (getSession().getServer() != null &&
                getSession().getServer().isConnected()) {

            textViewClientAboutOnly.setVisibility(View.GONE);
            spinnerWaitingForResponse.setVisibility(View.VISIBLE);

            sendAboutMessageRequest();
        } else {
            textViewClientAboutOnly.setVisibility(View.VISIBLE);
            spinnerWaitingForResponse.setVisibility(View.GONE);
        }

    }

    private void sendAboutMessageRequest() {
        // Read on the calling thread so the background task uses the server known when the request
        // was made.
        final IServer server = getSession().getServer();

        // The answer is awaited off the main thread; the rows are filled on it once it arrives.
        AsyncTask.execute(() -> {
            AboutMessage response = null;

            try {
                // If interrupted, response stays null and only local rows are shown.
                response = (AboutMessage) server.
                        sendMessageAndWaitForAnswer(MessageFactory.createAboutMessage());
            } catch (InterruptedException ignore) {
            }

            final AboutMessage answer = response;
            // Posting through the view moves the row updates back to the main thread.
            twoColumnContainer.post(() -> {
                // The fragment may have been detached while waiting, and then getString and
                // getActivity would fail, so the answer is dropped.
                if (!isAdded())
                    return;

                spinnerWaitingForResponse.setVisibility(View.GONE);

                // Clearing first stops rows from doubling, since local rows may already be drawn
                // and a request is sent on every resume.
                twoColumnContainer.removeAllViews();

                fillView(answer);
            });
        });
    }

    /**
     * The call order is the row order on screen. A null message skips the server rows and the
     * disclaimer but still adds the local rows.
     */
    private void fillView(AboutMessage aboutMessage) {
        addServerInformation(aboutMessage);
        addLicenses();
        addApplicationDeviceID();
        addAlarmingDisclaimer(aboutMessage);
    }

    private void addApplicationDeviceID(){
        // The device id is read from a static field of MessageFactory.
        addTwoColumnTextView(getString(R.string.about_device_id), MessageFactory.clientId);
    }

    private void addTwoColumnTextView(String leftTex, String rightTex) {

        TwoColumnTextView twoColumnTextView = new TwoColumnTextView(getActivity().getApplicationContext(), leftTex, rightTex);

        twoColumnContainer.addView(twoColumnTextView);

    }

    /**
     * Returns this app's versionCode as text, or "-" when the package cannot be found.
     */
    private String getClientBuild() {

        try {
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            int buildNumber = packageInfo.versionCode;
            return String.valueOf(buildNumber);
        } catch (PackageManager.NameNotFoundException e) {
            return "-";
        }
    }

    private void addServerInformation(AboutMessage aboutMessage) {
        if (aboutMessage != null) {

            // Each entry becomes one row, in the order the message lists them.
            for (AboutInformation aboutInformation : aboutMessage.getInformation()) {
                addTwoColumnTextView(aboutInformation.getName(), aboutInformation.getText());
            }
        }
    }

    private void addAlarmingDisclaimer(AboutMessage aboutMessage){

        // The text is replaced only for non-null, non-empty disclaimer text; otherwise the view
        // keeps the text from its layout.
        if((aboutMessage!=null) && (aboutMessage.getAlarmingDisclaimer()!=null) && (!aboutMessage.getAlarmingDisclaimer().isEmpty()) ){
            TextView textView = getActivity().findViewById(R.id.not_an_alarming_system);
            textView.setText(aboutMessage.getAlarmingDisclaimer());
        }
    }

    private void addLicenses() {
        addTwoColumnTextView(getString(R.string.about_licenses), getString(R.string.about_licenses_manual));
    }

    @Override public void onDetach() {
        super.onDetach();
    }
}
