package com.talnebex.manmamanam.content.android.module.content;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belvotix.core.android.widget.loading.RotateLoading;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.StandardFragment;
import com.talnebex.manmamanam.content.common.logger.Log;

/**
 * Shows the page whose address comes in the "URLAddress" argument, with a spinner that runs until
 * loading reaches 100 percent.
 */
public class WebViewFragment extends StandardFragment {
    View rootView;
    WebView webView;
    RotateLoading rotateloading;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments must carry the "URLAddress" string. It is loaded only after both clients below
        // are set.
        final String urlAddress = getArguments().getString("URLAddress");


        rootView = inflater.inflate(R.layout.common_questions, container, false);
        webView = (WebView) rootView.findViewById(R.id.webViewCommonQuestion);

        rotateloading = (RotateLoading)rootView.findViewById(R.id.rotateloading);
        rotateloading.start();
        webView.getSettings().setJavaScriptEnabled(false);
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Progress runs from 0 to 100. Every report at 100 repeats GONE and stop, so
                // finishing more than once does no harm.
                if (progress >= 100) {
                    rotateloading.setVisibility(View.GONE);
                    rotateloading.stop();
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                Uri uri = Uri.parse(url);
                return handleUri(uri);
            }


            private boolean handleUri(Uri uri) {
                Log.i("WebView", "Uri =" + uri);
                String host = uri.getHost();
                String scheme = uri.getScheme();
// Based on some condition you need to determine if you are going to load the url
// in your web view itself or in a browser.
// You can use `host` or `scheme` or any part of the `uri` to decide.
                if ((scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) &&
                        (host.equalsIgnoreCase("www.app-site.example") || host.equalsIgnoreCase("app-site.example"))) {
                    // Returning false means that you are going to load this url in the webView itself

                    return false;
                } else {
                    // Returning true means that you need to handle what to do with the url
                    // e.g. open web page in a Browser, when some app can open it
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    if (intent.resolveActivity(webView.getContext().getPackageManager()) != null)
                        startActivity(intent);
                    return true;
                }
            }
        });

        // The clients are set first, so the first navigation and its progress reports already go
        // through them.
        webView.loadUrl(urlAddress);

        return rootView;
    }

}
