/*
 * Shows a URL, an HTML string or plain text taken from intent extras in an embedded WebView. When
 * the "Browser" extra is true, it hands the URL to an external browser instead. When an account
 * exists and a URL is given, it first asks the web service for a user token and waits for it.
 * TokenReceiver is registered in onStart and unregistered in onStop, catches the broadcast
 * carrying the token, and calls _showWebView, which appends the email, token and review-mode flag
 * to the URL. mTokenPending marks an outstanding token request, so onRestart asks again if the
 * broadcast arrived while the activity was stopped.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.web.WebService;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

public class WebViewActivity extends BaseActivity {
	boolean mLaunchBrowser;
	Intent mIntent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!shouldCreate()) {
            return;
		}

        mIntent = getIntent();

        // In browser mode an empty layout is used, because the content opens in another app.
        mLaunchBrowser = mIntent.getBooleanExtra("Browser", false);

        try {
            if (mLaunchBrowser) {
                setContentView(R.layout.activity_empty);
            } else {
                setContentView(R.layout.activity_web_view);
            }
        } catch (UnsupportedOperationException x) {
            // If inflating the layout throws, a toast is shown and setup stops here, so no nav bar
            // or toolbar handlers are installed.
            Toast.makeText(this, R.string.web_view_not_available, Toast.LENGTH_SHORT).show();
            return;
        }

		setLeftButtonOnClickListener(sender -> {
			// Leaving the screen refreshes the account info whenever an account name is set, then
			// stops the activity.
			if (mApp.getAccountName() != null) {
				getWeb().getAccountInfo();
			}
			stopActivity();
			return false;
		});

		mNavBar.hideRightButton(true);
		mNavBar.setTitle(Utils.toTitleCase(mIntent.getStringExtra("Title")));

		mToolBar.addButton(ToolbarButton.Name.Share, sender -> {
			shareScreen();
		});

		// The token is fetched only for URL content with an account present. HTML or text extras,
		// or having no account, show the content at once without a token.
		if (mApp.hasAccount() && mIntent.getStringExtra("URL") != null) {
			mTokenPending = true;
			getWeb().getUserToken();

		} else {
			_showWebView(null);
		}
	}

	private void _showWebView(String token) {

        WebView mWebView = null;
		if (!mLaunchBrowser) {
			mWebView = (WebView) findViewById(R.id.webview);

			mWebView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onReceivedTitle(WebView view, String title) {
					getWindow().setTitle(title);
				}
			});

			mWebView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url){
					view.loadUrl(url);
					return true;
				}
			});
			WebSettings settings = mWebView.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setJavaScriptCanOpenWindowsAutomatically(false);

            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(true);

            // A wide viewport together with overview mode starts the page zoomed out to fit its
            // full width.
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
		}

		if (mIntent.getStringExtra("URL") != null) {
            String url = mIntent.getStringExtra("URL");

            if (token != null) {
                // For example, "page?x=1" with a token becomes
                // "page?x=1&emailaddress=<email>&token=<token>&arm=0", where arm is 1 only in
                // review mode.
                url = Uri.parse(url).buildUpon()
                        .appendQueryParameter("emailaddress", mAccount.getEmail())
                        .appendQueryParameter("token", token)
                        .appendQueryParameter("arm", mApp.isReviewMode() ? "1" : "0")
                        .build().toString();
            }

			if (mLaunchBrowser) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					startActivity(intent);
					// The activity finishes only after the browser has launched. If no app handles
					// the intent, the empty screen stays open and shows an alert.
					finish();
				} catch (Exception x) {
					showAlert(getString(R.string.web_browser_required));
				}
			} else {
                mWebView.loadUrl(url);
			}
    	} else {
	    	String html = mIntent.getStringExtra("Html");
	    	if (html != null) {
                mWebView.loadData(html, "text/html; charset=utf-8", "UTF-8");
	    	} else {
	    		String text = mIntent.getStringExtra("Text");
	    		if (text != null) {
                    // The text is wrapped in a bare HTML body without escaping, so any markup
                    // inside it is rendered as HTML.
                    mWebView.loadData("<html><body>" + text + "</body></html>", "text/html; charset=utf-8", "UTF-8");
	    		}
	    	}
	    }
	}

    public class TokenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String eventType = intent
                    .getStringExtra("eventtype");
            if (eventType == null) {
                return;
            }

            // Only GetUserToken events are handled. A missing "usertoken" extra gives a null
            // token, and then the URL loads without the added parameters.
            if (eventType.equals(WebService.RequestType.GetUserToken.toString())) {
            	mTokenPending = false;
            	_showWebView(intent.getStringExtra("usertoken"));
            }
        }
    }

    TokenReceiver mTokenReceiver;
    boolean mTokenPending;

	@Override
	public void onRestart() {
		super.onRestart();

		// If the token request is still outstanding when the user returns, it is sent again,
		// because the receiver was unregistered while the activity was stopped.
		if (mTokenPending) {
			getWeb().getUserToken();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Register receivers;
        mTokenReceiver = new TokenReceiver();

        // The filter matches broadcasts whose action is the WebService class name.
        IntentFilter filter = new IntentFilter(
                WebService.class.getName());

		registerReceiver(mTokenReceiver, filter);
	}

	@Override
	public void onStop() {
		super.onStop();

		// This check covers the case where onStop runs without a receiver having been registered.
		if (mTokenReceiver != null) {
			unregisterReceiver(mTokenReceiver);
            mTokenReceiver = null;
		}
	}

    /**
     * This screen ignores photo downloads.
     */
    @Override
    protected void onPhotoDownload(Intent intent) {}
}
