package jp.maru.mrd.wall.mediation;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WallWebViewActivity extends Activity {
    private ProgressDialog _dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        createWebView();
    }

    protected void createWebView() {
        Intent intent = getIntent();
        final String html = intent.getStringExtra("html");
        if (html == null) {
            // Without HTML nothing is loaded, and the window stays empty until the user leaves.
            return;
        }

        WebView webView = new WebView(this);
        setContentView(webView);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(false);

        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage("Loading now...");
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(true);
        dialog.show();
        _dialog = dialog;

        webView.setWebViewClient(new WebViewClient() {
            // Set by the first http or https navigation. Until then onPageFinished leaves the
            // spinner up, so after the initial inline HTML it stays until such a navigation
            // happens or the user cancels it.
            protected boolean _removeLoadingView = false;

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                String jsFunction = "window = new Object(); window.close = function() {location.href='mrdwall://closeview'};";
                view.loadUrl("javascript:" + jsFunction);

                if (_removeLoadingView) {
                    dialog.dismiss();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                final String closeViewKey = "closeview";
                String[] objUrls = url.split("://");
                if (objUrls.length > 0) {
                    if (objUrls[0].equals("mrdwall")) {
                        if (objUrls[1].equals(closeViewKey)) {
                            closeActivity();
                            return false;
                        }
                    } else if (objUrls[0].equals("http") || objUrls[0].equals("https")) {
                        _removeLoadingView = true;
                    } else if (objUrls[0].equals("market")) {
                        // Returns true so the WebView does not load the market link itself; the
                        // system opens it instead.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    final void closeActivity() {
        // Dismisses the spinner before finishing so the dialog does not outlive its activity.
        if (_dialog != null) {
            _dialog.dismiss();
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
          case KeyEvent.KEYCODE_BACK:
            // Back always closes the activity instead of stepping back through the WebView
            // history.
            closeActivity();
            return true;
          default:
            break;
        }
        return super.onKeyDown(keyCode, event);
    }
}
