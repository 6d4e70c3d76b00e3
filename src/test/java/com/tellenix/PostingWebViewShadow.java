package com.tellenix;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView, which also records what a page posts (the engine loads nothing here). */
@Implements(WebView.class)
public class PostingWebViewShadow extends ShadowWebView {
    public String lastPostUrl;
    public String lastPostData;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        lastPostUrl = url;
        lastPostData = new String(postData);
    }
}
