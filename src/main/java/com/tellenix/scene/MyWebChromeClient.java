/*
 * Opens the system image picker when a page's file input asks for a file. WebView's callback is
 * kept in mFilePathCallback for the result, which returns to MainActivity with
 * INPUT_FILE_REQUEST_CODE.
 */
package com.tellenix.scene;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class MyWebChromeClient extends WebChromeClient {

    MainActivity		m_Activity;
    public MyWebChromeClient(MainActivity activity) {
        m_Activity = activity;
    }

    public static final int INPUT_FILE_REQUEST_CODE = 7777;
    public static final String TYPE_IMAGE = "image/*";

    ValueCallback<Uri[]> mFilePathCallback;

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

        // A still-pending callback is answered with null first, because WebView expects each
        // chooser callback to be answered once.
        if (mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(null);
        }
        mFilePathCallback = filePathCallback;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(TYPE_IMAGE);
        m_Activity.startActivityForResult(intent, INPUT_FILE_REQUEST_CODE);

        // true tells WebView the chooser is handled here.
        return true;

    }
}
