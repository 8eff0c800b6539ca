package com.philips.guardian.ui.about;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.philips.guardian.R;
import com.philips.guardian.helper.AppCompatSessionActivity;

/**
 * Shows the client-side version rows and the build date of AboutFragment. It shares its layout
 * with InformationActivity; the build date row lives in that activity layout.
 */
public class AboutActivity extends AppCompatSessionActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        TextView textView = (TextView) findViewById(R.id.appbar_demo_indicator);
        textView.setVisibility(View.GONE);

        // Nothing is requested from the server here, so the waiting spinner of the shared layout
        // never shows.
        findViewById(R.id.spinner_about).setVisibility(View.GONE);

        FragmentManager fragmentManager = getFragmentManager();

        // On recreation the FragmentManager restores the fragment itself.
        if (savedInstanceState == null) {
            AboutFragment aboutFragment = new AboutFragment();
            fragmentManager.beginTransaction()
                    .add(R.id.scrollViewAbout, aboutFragment, "aboutFragmentTag").commit();
        }

        addToolbar();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow leaves the screen like the back key.
        onBackPressed();
        return true;
    }

    private void addToolbar() {

        View view = findViewById(R.id.about_layout);
        Toolbar toolbar = view.findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

}
