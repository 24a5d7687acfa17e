package app.myapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URL;

/**
 * A builder whose WebView is created and starts loading at construction, before show.
 */
public class WebPageDialog extends AlertDialog.Builder {
	WebView webView;
	private URL url;

	public WebPageDialog(Context context, String title, URL url) {
		super(context);
		this.url = url;
		setupWebView(context, title);
	}
	private void setupWebView(Context context, String title) {
		setTitle(title);

		// Add actual web view.
		webView = new WebView(context);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setJavaScriptEnabled(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
		webView.loadUrl(url.toString());
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true keeps followed links inside this WebView instead of handing them
				// off.
				view.loadUrl(url);
				return true;
			}
		});
		setView(webView);
		setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean handled = false;
				// Back is always consumed. Its release steps back one page through the history when
				// possible and otherwise does nothing, so only Close ends the dialog.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					// Back button was released, go back if possible.
					if (event.getAction() == KeyEvent.ACTION_UP && webView.canGoBack())
						webView.goBack();
					handled = true;
				}
				return handled;
			}
		});
		setNegativeButton("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}
}
