/*
 * Hosts the 3-D Secure page in a WebView and acts as the response target for its final request. A
 * navigation to the completion path is caught and fetched through OPRequest.complete3D. The
 * answer, or a connection failure, lands in setResponse and is returned as RESULT_OK with
 * RESPONSE.
 */
package com.op.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.op.android.net.OPRequest;
import com.op.android.net.OPServerResponse;
import com.op.android.utils.OPUtils;

/**
 * Shows the 3-D Secure page given as "HTML". When the page opens the payment server's
 * completion address, the outcome is fetched from there and handed back as RESULT_OK with
 * RESPONSE. Back cancels.
 */
public class OPWebflowActivity extends AbstractOPResponseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(OPUtils.getResId(this, OPUtils.resTypes.LAYOUT, "op_webflow"));
		WebView webView = (WebView) OPUtils.findViewByName(this, "op_webview");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Other addresses load in the WebView as usual. The completion address is never
				// loaded there but fetched instead.
				if (url.startsWith(OPRequest.getBaseUrl() + OPRequest.PATH_3D_COMPLETE)) {
					OPRequest.complete3D(OPWebflowActivity.this, url);
					return true;
				}
				return false;
			}
		});
		// Using the server as base URL makes relative links in the page resolve against it.
		webView.loadDataWithBaseURL(OPRequest.getBaseUrl(), getIntent().getStringExtra("HTML"), "text/html", "UTF-8", null);
	}

	@Override
	public void setResponse(OPServerResponse response) {
		Intent intent = new Intent();
		intent.putExtra("RESPONSE", response);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void setError(OPServerResponse response) {
		// A connection error also goes back as RESULT_OK. AbstractOPRequestActivity then passes
		// its CONNECTION_ERROR on to onRequestFailed.
		setResponse(response);
	}
}
