package com.beldalia.fargment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.beldalia.activity.HomeActivity;

/**
 * Shows a web page (a slide's or notification's "webview" action) inside the home screen.
 * Links open in the same view.
 */
public class WebFragment extends Fragment {

    private HomeActivity context;
    private String url = "";

    public static WebFragment newInstance(HomeActivity context) {
        WebFragment fragment = new WebFragment();
        fragment.context = context;
        return fragment;
    }

    /**
     * Takes effect when the fragment's view is next created (HomeActivity sets it before each
     * commit).
     */
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView web = new WebView(context);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient());
        web.loadUrl(url);
        return web;
    }
}
