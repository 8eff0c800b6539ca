/*
 * Shows client details as label/value rows. After the view is inflated, onViewCreated fills a
 * vertical container with brand, service number, revision, version and build rows. It then writes
 * a formatted build date into a text view found in the hosting activity's layout. Each row is a
 * TwoColumnTextView appended in call order, so the screen order follows the calls in
 * addClientInformation.
 */
package com.philips.guardian.ui.about;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.philips.guardian.R;
import com.philips.guardian.helper.SessionFragment;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AboutFragment extends SessionFragment {

    /**
     * Assigned in onCreateView; every row is added here, so it must be set before fillView runs
     * from onViewCreated.
     */
    private LinearLayout twoColumnContainer = null;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_about, container, false);

        twoColumnContainer = v.findViewById(R.id.two_column_container);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        fillView();
    }

    private void fillView() {
        addClientInformation();
    }

    /**
     * Appends one row at the end of the container; needs an attached activity for its application
     * context.
     */
    private void addTwoColumnTextView(String leftTex, String rightTex) {

        TwoColumnTextView twoColumnTextView = new TwoColumnTextView(getActivity().getApplicationContext(), leftTex, rightTex);

        twoColumnContainer.addView(twoColumnTextView);

    }

    private void addClientInformation() {

        String clientRelease = getString(R.string.about_release);
        // Revision is the release string up to its last dot, so "3.2.1" gives "3.2"; a release
        // string without a dot makes lastIndexOf return -1 and substring throw.
        String clientRevision = clientRelease.substring(0, clientRelease.lastIndexOf("."));

        addTwoColumnTextView(getString(R.string.about_brand_name_title), getString(R.string.about_brand_name));
        addTwoColumnTextView(getString(R.string.about_service_number), getString(R.string.about_ref));
        addTwoColumnTextView(getString(R.string.about_client_revision), clientRevision);
        addTwoColumnTextView(getString(R.string.about_client_version), clientRelease);
        addTwoColumnTextView(getString(R.string.about_build), getClientBuild());

        // A fixed moment in epoch milliseconds, shown only as its calendar day.
        Date d = new Date(1623747467003L);

        // Uses the default locale and time zone, so the day shown depends on the device's zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String newDateString = sdf.format(d);

        // Looked up in the activity rather than in this fragment's view, so the build-date view
        // must be part of the activity's layout.
        TextView tv = getActivity().findViewById(R.id.about_build_date);

        tv.setText(getString(R.string.about_build_date, newDateString));
    }

    /**
     * Reads the versionCode of this app's own package, or returns "-" if the package manager
     * cannot find it.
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

}
