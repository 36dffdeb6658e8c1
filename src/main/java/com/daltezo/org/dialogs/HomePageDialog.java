/*
 * Dialog that shows web content in a WebView sized to 96% of the Point from Utils.getPoint. With
 * openUrl true, name is loaded directly as a URL. Otherwise name selects a REST request through
 * RestClient: "last_mailing" fetches a page address, while "Firmen" and "Fabrikverkauf" fetch the
 * home-page list and pick the body with the matching lowercase name. Every loading path installs a
 * WebViewClient whose onPageFinished reveals the WebView and hides the progress bar. A failed
 * request dismisses the dialog, and an unmatched name leaves the spinner showing.
 */
package com.daltezo.org.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.daltezo.org.R;
import com.daltezo.org.utils.Utils;
import com.daltezo.org.utils.manager.RestClient;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomePageDialog extends Dialog {

	private WebView webView;
	private Context mContext;
	private ProgressBar progressBar;
	private String name;
	private boolean openUrl;
	private String headerTitle;

	/**
	 * name is either a URL or a page key depending on openUrl; title is used only on some paths.
	 */
	public HomePageDialog(Context context, String name, boolean openUrl,
			String title) {
		super(context, R.style.Dialog);
		mContext = context;
		this.name = name;
		this.openUrl = openUrl;
		this.headerTitle = title;
		init();
	}

	private void init() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		View mainView = LayoutInflater.from(mContext).inflate(
				R.layout.web_page, null);
		setContentView(mainView);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		ImageView imageBtn = (ImageView) mainView
				.findViewById(R.id.closeButton);
		TextView title = (TextView) mainView.findViewById(R.id.textView1);
		// Starts blank; each branch below sets its own title, or none.
		title.setText("");
		webView = (WebView) mainView.findViewById(R.id.webView);
		WebSettings webSettings = webView.getSettings();
		// JavaScript is on so loaded pages can run their scripts.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadsImagesAutomatically(true);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Software layer type exists only from Honeycomb on, hence the version check.
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		Window window = getWindow();
		window.setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		Point point = Utils.getPoint(getContext());
		// This call replaces the size set just above; on a 1080x1920 point it gives 1036x1843,
		// since the casts truncate 1036.8 and 1843.2.
		window.setLayout(((int) (point.x * 0.96)),
				((int) (point.y * 0.96)));
		imageBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

		// A null headerTitle keeps the blank title.
		if (openUrl) {
			if (headerTitle != null) {
				title.setText(headerTitle);
			}

			webView.setVisibility(View.VISIBLE);
			webView.loadUrl(name);
			webView.setWebViewClient(new WebViewClient() {

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					webView.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
					webView.setBackgroundColor(Color.TRANSPARENT);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
					}

				}
			});
		} else {

			// A switch on a null String throws NullPointerException; an unlisted name loads
			// nothing.
			switch (name) {
			case "last_mailing":
				title.setText(headerTitle);
				getLastMailingBody();
				break;
			case "Firmen":
				// "Firmen" uses a fixed title, while the other keys show headerTitle.
				title.setText("Firmen");
				getHomePageBody("firmen");
				break;
			case "Fabrikverkauf":
				title.setText(headerTitle);
				getHomePageBody("fabrikverkauf");
				break;
			default:
				break;
			}

		}
	}

	/**
	 * The name parameter shadows the field and is the lowercase key matched against each page's
	 * "name".
	 */
	private void getHomePageBody(final String name) {
		RestClient.sharedClient().getHomePage(
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						super.onSuccess(statusCode, response);
						String body = null;
						// A success callback with any other status loads nothing and leaves the
						// spinner visible.
						if (statusCode == HttpStatus.SC_OK) {
							try {
								JSONArray jsonArray = response
										.getJSONArray("page");
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject jsonOb = jsonArray
											.getJSONObject(i);
									// Every entry is scanned, so when names repeat the last
									// matching body wins.
									if (name.equals(jsonOb.optString("name"))) {
										body = jsonOb.optString("body");
									}
								}

							} catch (JSONException e) {
								e.printStackTrace();
							}
							// With no match or a JSON error the body stays null and the WebView
							// stays empty.
							if (body != null) {
								String webPageBase64 = null;
								try {
									// Base64 mode keeps characters such as % and # in the HTML
									// from being read as URL escapes by loadData; UTF-8 always
									// exists in Java, so the catch is not reached.
									webPageBase64 = Base64.encodeToString(
											body.getBytes("UTF-8"),
											Base64.DEFAULT);
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
								webView.loadData(webPageBase64,
										"text/html; charset=utf-8", "base64");
								webView.setWebViewClient(new WebViewClient() {

									@Override
									public void onPageFinished(WebView view,
											String url) {
										super.onPageFinished(view, url);
										webView.setVisibility(View.VISIBLE);
										progressBar
												.setVisibility(View.GONE);
										webView.setBackgroundColor(Color.TRANSPARENT);
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
											webView.setLayerType(
													View.LAYER_TYPE_SOFTWARE,
													null);
										}
									}
								});
							}
						}
					}

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						// Closing on failure avoids leaving an empty dialog with a spinning
						// progress bar.
						dismiss();
					}
				});
	}

	/**
	 * Fetches one address from the server's "url" field and loads it in the WebView.
	 */
	private void getLastMailingBody() {
		RestClient.sharedClient().getLastMailingPage(
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						super.onSuccess(statusCode, response);
						if (statusCode == HttpStatus.SC_OK) {
							try {
								// A missing "url" throws JSONException, which is logged, and
								// nothing loads.
								String url = response.getString("url");
								webView.loadUrl(url);
								webView.setWebViewClient(new WebViewClient() {

									@Override
									public void onPageFinished(WebView view,
											String url) {
										super.onPageFinished(view, url);
										webView.setVisibility(View.VISIBLE);
										progressBar
												.setVisibility(View.GONE);
										webView.setBackgroundColor(Color.TRANSPARENT);
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
											webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
										}
									}
								});

							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					}

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						// As with the home-page request, a failure closes the dialog.
						dismiss();
					}
				});
	}
}
