/*
 * Displays a bundled HTML license page in a WebView and lets the hosting activity step back
 * through pages visited inside it. The fragment's container is handed to the WebView client so
 * that scrolling can be reset after each load.
 */
package com.philips.guardian.ui.about;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.philips.guardian.R;

public class OpenSourceLicensesFragment extends Fragment{

    private WebView webview;
    private WebViewClient webViewClient;

    /**
     * Returns a new fragment whose arguments bundle is empty.
     */
    public static OpenSourceLicensesFragment newInstance(String param1, String param2) {
        OpenSourceLicensesFragment fragment = new OpenSourceLicensesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_open_source_licenses, container, false);
        webview = v.findViewById(R.id.openSourceLicensesWebView);

        // Load the bundled license page from the app assets
        webview.loadUrl("file:///android_asset/opensourcelicenses/openSourceLicenses.html");

        // The container is passed so the client can scroll the container's parent to the top after
        // each page loads.
        webViewClient = new OpenSourceWebViewClient(container);
        webview.setWebViewClient((OpenSourceWebViewClient)webViewClient);

        return v;
    }

    /**
     * Returns true when an earlier page existed and is now shown; false tells the caller to leave
     * this fragment. The webview is only set once onCreateView has run.
     */
    public boolean goBackInWebView()
    {
        if(webview.canGoBack()) {
            webview.goBack();
            return true;
        }
        return false;
    }

}
