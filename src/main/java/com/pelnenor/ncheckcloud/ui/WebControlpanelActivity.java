package com.pelnenor.ncheckcloud.ui;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnenor.ncheckcloud.R;
import com.pelnenor.ncheckcloud.util.AppSettings;

/**
 * The server's web control panel in a WebView.
 */
public class WebControlpanelActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_controlpanel);
        WebView webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open inside the WebView, not in a browser
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("https://" + AppSettings.getRemoteURL(this) + "/");
    }
}
