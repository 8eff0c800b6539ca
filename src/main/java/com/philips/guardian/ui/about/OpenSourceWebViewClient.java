/*
 * Keeps the license pages in their WebView by loading non-http URLs directly. After each page
 * finishes, the ScrollView around the fragment container is scrolled back to the top.
 */
package com.philips.guardian.ui.about;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ScrollView;

public class OpenSourceWebViewClient extends WebViewClient{

    private View parent;

    public OpenSourceWebViewClient(View parent)
    {
        this.parent = parent;
    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // The "http" prefix also matches https, and those URLs take the default handling.
        if(url.startsWith("http"))
        {
            return super.shouldOverrideUrlLoading(view, url);
        }else {
            view.loadUrl(url);
            return true;
        }
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        super.onPageFinished(view,url);

        // Set scroll to top position after loading
        if(parent!= null)
        {
            // Expects the container's direct parent to be a ScrollView.
            ScrollView scrollView = (ScrollView) parent.getParent();
            if(scrollView != null) scrollView.scrollTo(0,0);
        }
    }
}
