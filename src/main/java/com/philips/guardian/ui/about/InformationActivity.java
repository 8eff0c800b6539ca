/*
 * Hosts the information screen and swaps two fragments in one container: the information fragment
 * on first creation, and the open-source license fragment when the information fragment reports
 * its button press. Both fragments are found again by string tags. onBackPressed uses those tags
 * to decide whether to fall to the default back handling, step back inside the license web page,
 * or restore a fresh information fragment. The toolbar's up arrow runs the same back logic.
 */
package com.philips.guardian.ui.about;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.philips.guardian.R;
import com.philips.guardian.helper.AppCompatSessionActivity;

public class InformationActivity extends AppCompatSessionActivity implements InformationFragment.OnOpenSourceLicensesClicked {

    ComponentName callingActivity;
    FragmentManager fragmentManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        TextView textView = (TextView) findViewById(R.id.appbar_demo_indicator);
        textView.setVisibility(View.GONE);

        callingActivity = getCallingActivity();

        fragmentManager = getFragmentManager();

        // Only on first creation; after recreation the fragment manager restores the tagged
        // fragment itself, and adding again would stack a second copy in the container.
        if (savedInstanceState == null) {
            InformationFragment aboutFragment = new InformationFragment();
            fragmentManager.beginTransaction()
                    .add(R.id.scrollViewAbout, aboutFragment, "aboutFragmentTag").commit();
        }

        addToolbar();


    }

    @Override
    public void onLicenseButtonClicked() {
        // The information fragment is removed and the license fragment added in two separate
        // commits, each under its own tag, which onBackPressed relies on.
        Fragment aboutFragment = fragmentManager.findFragmentByTag("aboutFragmentTag");
        if (aboutFragment != null) {
            fragmentManager.beginTransaction().remove(aboutFragment).commit();
        }
        OpenSourceLicensesFragment openSourceLicensesFragment = new OpenSourceLicensesFragment();
        fragmentManager.beginTransaction()
                .add(R.id.scrollViewAbout, openSourceLicensesFragment, "openSourceFragmentTag").commit();
    }

    @Override
    public void onBackPressed() {

        OpenSourceLicensesFragment openSourceLicensesFragment = (OpenSourceLicensesFragment) fragmentManager.findFragmentByTag("openSourceFragmentTag");
        Fragment aboutFragment = fragmentManager.findFragmentByTag("aboutFragmentTag");
        // While the information fragment is present, back takes the default path instead of
        // swapping fragments.
        if (aboutFragment != null) {
            super.onBackPressed();
        } else if (openSourceLicensesFragment != null) {
            // Web history is consumed first; only when the page cannot go back is the license
            // fragment replaced by a new information fragment under the same tag as before.
            if (openSourceLicensesFragment.goBackInWebView()) {
                return;
            }
            fragmentManager.beginTransaction().remove(openSourceLicensesFragment).commit();
            InformationFragment informationFragment = new InformationFragment();
            fragmentManager.beginTransaction()
                    .add(R.id.scrollViewAbout, informationFragment, "aboutFragmentTag").commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow behaves exactly like back; returning true reports the navigation as
        // handled.
        onBackPressed();
        return true;
    }

    private void addToolbar() {

        View view = findViewById(R.id.about_layout);
        Toolbar toolbar = view.findViewById(R.id.toolbar);

        toolbar.setTitle(R.string.information);

        setSupportActionBar(toolbar);

        // Shows the up arrow, whose presses arrive in onSupportNavigateUp.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

}
