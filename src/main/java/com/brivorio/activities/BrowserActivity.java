/*
 * Runs an in-app web browser around a WebView that loads the intent's data URL. After each page
 * becomes visible the furigana.js asset is injected. JsBridge is exposed to page script as
 * JSInterface, so the script can ask for ruby markup of words and show or hide a progress
 * indicator. Page start and finish callbacks update the progress bar, the URL field and the back
 * and forward buttons, while the URL field, search button, close button, swipe refresh and back
 * key drive navigation. Each view is looked up by id, and a missing one only disables the feature
 * that uses it.
 */
package com.brivorio.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import unnamed.Analyser;
import unnamed.BaseFragment;
import unnamed.FuriganaPart;
import unnamed.MorphemeNode;

public class BrowserActivity extends BrivorioLaunchableActivity {

	/**
	 * Matches the whole string against Patterns.WEB_URL, so 'example.com' counts as a URL, while
	 * text with spaces such as 'two words' does not and goes to a search instead.
	 */
	public static boolean isUrl(String url) {
		return Patterns.WEB_URL.matcher(url).matches();
	}

	/**
	 * Reads the script asset into a buffer sized by available() with a single read; callers turn
	 * the bytes into script text.
	 */
	final byte[] readFuriganaScript() throws IOException {
		InputStream isScript = getAssets().open("furigana.js");
		byte[] script = new byte[isScript.available()];
		isScript.read(script);
		isScript.close();
		return script;
	}

	@Override
	protected final View getContentView() {
		return findViewById(unnamed.AppResources.Ids.browser_layout);
	}

	final class JsBridge {
		Context context;

		/** Instantiate the interface and set the context */
		JsBridge(Context c) {
			context = c;
		}

		@JavascriptInterface
		public final void showWordPopup(int wtop, int wleft, int wwidth, int wheight, String wword) {
			String.format("showWordPopup(%d, %d, %d, %d, %s)", wtop, wleft, wwidth, wheight, wword);
			return;
		}

		/**
		 * Returns HTML for the word, with a ruby/rt pair around each part whose reading the lookup
		 * source does not treat as matching its surface; for example, text X with reading y
		 * becomes <ruby>X<rt>y</rt></ruby>. Morphemes that match are appended as plain surface
		 * text. An empty string means either no part needed a reading or no analyser could be
		 * created.
		 */
		@JavascriptInterface
		public final String getRuby(String wword) {
			BaseFragment dataFragment = getDataFragment();
			Analyser analyser;
			try {
				analyser = dataFragment.getLookupSource().createAnalyser(dataFragment);
			} catch (unnamed.AbortException e) {
				return "";
			}
			StringBuilder sb = new StringBuilder();
			boolean isRubyPresent = false;
			for (MorphemeNode node: analyser.analyse(wword)) {
				String surface = node.getSurface();
				String reading = node.getReading();
				if (dataFragment.getLookupSource().matches(surface, reading)) {
					sb.append(surface);
				} else {
					isRubyPresent = true;
					for (FuriganaPart furiganaPart: FuriganaPart.split(surface, reading)) {
						if (null == furiganaPart.reading) {
							sb.append(furiganaPart.text);
						} else {
							sb.append("<ruby>").append(furiganaPart.text).append("<rt>")
									.append(furiganaPart.reading).append("</rt></ruby>");
						}
					}
				}
			}
			if (isRubyPresent) {
				return sb.toString();
			}
			return "";
		}

		@JavascriptInterface
		public final void showProcessPopup() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						unnamed.ViewUtils.findViewOrThrow(BrowserActivity.this, unnamed.AppResources.Ids.browser_furigana_progress).setVisibility(View.VISIBLE);
					} catch (unnamed.ViewNotFoundException e) {
					}
				}
			});
		}

		@JavascriptInterface
		public final void hideProcessPopup() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						unnamed.ViewUtils.findViewOrThrow(BrowserActivity.this, unnamed.AppResources.Ids.browser_furigana_progress).setVisibility(View.GONE);
					} catch (unnamed.ViewNotFoundException e) {
					}
				}
			});
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getDataFragment();
		setContentView(unnamed.AppResources.Layouts.browser);
		try {
			final WebView webView = (WebView) unnamed.ViewUtils.findViewOrThrow(this, unnamed.AppResources.Ids.browser_view);
			final WebSettings webSettings = webView.getSettings();
			// JavaScript must be on for the injected script and the bridge, while script in file
			// URLs still may not read other files or other origins.
			webSettings.setJavaScriptEnabled(true);
			webSettings.setAllowUniversalAccessFromFileURLs(false);
			webSettings.setAllowFileAccessFromFileURLs(false);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					return false;
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								unnamed.ViewUtils.findViewOrThrow(BrowserActivity.this, unnamed.AppResources.Ids.browser_progress).setVisibility(View.VISIBLE);
							} catch (unnamed.ViewNotFoundException e) {
							}
						}
					});
					// Runs for each load, including redirects, so the field shows the address
					// actually being loaded.
					try {
						((EditText) unnamed.ViewUtils.findViewOrThrow(BrowserActivity.this, unnamed.AppResources.Ids.browser_url)).setText(url);
					} catch (unnamed.ViewNotFoundException e) {
					}
					try {
						final WebView webView = (WebView) unnamed.ViewUtils.findViewOrThrow(BrowserActivity.this, unnamed.AppResources.Ids.browser_view);
						try {
							final View backButton = unnamed.ViewUtils.findViewOrThrow(BrowserActivity.this, unnamed.AppResources.Ids.browser_back);
							// The selected state marks the button as usable; with no history its
							// listener is removed, so taps do nothing.
							if (webView.canGoBack()) {
								backButton.setSelected(true);
								backButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										webView.goBack();
									}
								});
							} else {
								backButton.setSelected(false);
								backButton.setOnClickListener(null);
							}
						} catch (unnamed.ViewNotFoundException e) {
						}
						final View forwardButton = unnamed.ViewUtils.findViewOrThrow(BrowserActivity.this, unnamed.AppResources.Ids.browser_forward);
						if (webView.canGoForward()) {
							forwardButton.setSelected(true);
							forwardButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									webView.goForward();
								}
							});
						} else {
							forwardButton.setSelected(false);
							forwardButton.setOnClickListener(null);
						}
					} catch (unnamed.ViewNotFoundException e) {
					}
				}

				// Repeats the button refresh from onPageStarted, since the back/forward history
				// can differ once the load has finished. INVISIBLE keeps the progress bar's layout
				// space.
				@Override
				public void onPageFinished(final WebView view, String url) {
					super.onPageFinished(view, url);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								unnamed.ViewUtils.findViewOrThrow(BrowserActivity.this, unnamed.AppResources.Ids.browser_progress).setVisibility(View.INVISIBLE);
							} catch (unnamed.ViewNotFoundException e) {
							}
						}
					});
					try {
						final WebView webView = (WebView) unnamed.ViewUtils.findViewOrThrow(BrowserActivity.this, unnamed.AppResources.Ids.browser_view);
						try {
							final View backButton = unnamed.ViewUtils.findViewOrThrow(BrowserActivity.this, unnamed.AppResources.Ids.browser_back);
							if (webView.canGoBack()) {
								backButton.setSelected(true);
								backButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										webView.goBack();
									}
								});
							} else {
								backButton.setSelected(false);
								backButton.setOnClickListener(null);
							}
						} catch (unnamed.ViewNotFoundException e) {
						}
						final View forwardButton = unnamed.ViewUtils.findViewOrThrow(BrowserActivity.this, unnamed.AppResources.Ids.browser_forward);
						if (webView.canGoForward()) {
							forwardButton.setSelected(true);
							forwardButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									webView.goForward();
								}
							});
						} else {
							forwardButton.setSelected(false);
							forwardButton.setOnClickListener(null);
						}
					} catch (unnamed.ViewNotFoundException e) {
					}
				}

				@Override
				public void onPageCommitVisible(WebView view, String url) {
					super.onPageCommitVisible(view, url);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						try {
							// On API 19 and above the script text runs directly and its result is
							// ignored; NoSuchFieldError is caught alongside the read failure.
							view.evaluateJavascript(new String(readFuriganaScript()), new ValueCallback() {
								@Override
								public void onReceiveValue(Object universalValue) {
								}
							});
						} catch (IOException | NoSuchFieldError e) {
							e.printStackTrace();
						}
					} else {
						// On older APIs the script is Base64-encoded so quotes and newlines in it
						// cannot break the single-quoted string inside the javascript: URL. The
						// page decodes it with atob into a new script element in head.
						final WebView finalView = view;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									byte[] script = readFuriganaScript();
									String encoded = Base64.encodeToString(script, Base64.NO_WRAP);
									finalView.loadUrl("javascript:(function() {\n" +
											"\tvar parent = document.getElementsByTagName('head').item(0);\n" +
											"\tvar script = document.createElement('script');\n" +
											"\tscript.type = 'text/javascript';\n" +
											// Tell the browser to BASE64-decode the string into your script
											"\tscript.innerHTML = window.atob('" + encoded + "');\n" +
											"\tparent.appendChild(script);\n" +
											"\tconsole.log(\"script is executed\");\n" +
											"})()");
								} catch (IOException | NoSuchFieldError e) {
									e.printStackTrace();
								}
							}
						});
					}
				}
			});
			// Registered before the first load, so the page's injected script can find
			// JSInterface.
			webView.addJavascriptInterface(new JsBridge(this), "JSInterface");
			// Requires an intent with a data URI; the address is loaded as given.
			webView.loadUrl(getIntent().getData().toString());
		} catch (unnamed.ViewNotFoundException e) {
		}
		try {
			unnamed.ViewUtils.findViewOrThrow(this, unnamed.AppResources.Ids.browser_search).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						final WebView webView = (WebView) unnamed.ViewUtils.findViewOrThrow(BrowserActivity.this, unnamed.AppResources.Ids.browser_view);
						String url = ((EditText) unnamed.ViewUtils.findViewOrThrow(BrowserActivity.this, unnamed.AppResources.Ids.browser_url)).getText().toString();
						if (!isUrl(url)) {
							url = String.format("https://www.google.com/search?q=%s", URLEncoder.encode(url, "UTF-8"));
						} else if (Uri.parse(url).getScheme() == null) {
							url = "http://" + url;
						}
						webView.loadUrl(url);
					} catch (unnamed.ViewNotFoundException | UnsupportedEncodingException e) {
					}
				}
			});
		} catch (unnamed.ViewNotFoundException e) {
		}
		try {
			unnamed.ViewUtils.findViewOrThrow(this, unnamed.AppResources.Ids.browser_close).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		} catch (unnamed.ViewNotFoundException e) {
		}
		// The keyboard's search action runs the same address logic as the search button and then
		// hides the keyboard; returning true consumes only that action.
		try {
			((EditText) unnamed.ViewUtils.findViewOrThrow(this, unnamed.AppResources.Ids.browser_url)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						try {
							final WebView webView = (WebView) unnamed.ViewUtils.findViewOrThrow(BrowserActivity.this, unnamed.AppResources.Ids.browser_view);
							String url = ((EditText) unnamed.ViewUtils.findViewOrThrow(BrowserActivity.this, unnamed.AppResources.Ids.browser_url)).getText().toString();
							if (!isUrl(url)) {
								url = String.format("https://www.google.com/search?q=%s", URLEncoder.encode(url, "UTF-8"));
							} else if (Uri.parse(url).getScheme() == null) {
								url = "http://" + url;
							}
							webView.loadUrl(url);
						} catch (unnamed.ViewNotFoundException | UnsupportedEncodingException e) {
						}
						InputMethodManager inputManager = (InputMethodManager)
								getSystemService(Context.INPUT_METHOD_SERVICE);

						try {
							inputManager.hideSoftInputFromWindow(unnamed.ViewUtils.findViewOrThrow(BrowserActivity.this, unnamed.AppResources.Ids.browser_url).getWindowToken(), 0);
						} catch (unnamed.ViewNotFoundException e) {
						}
						return true;
					}
					return false;
				}
			});
		} catch (unnamed.ViewNotFoundException e) {
		}
		try {
			SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) unnamed.ViewUtils.findViewOrThrow(this, unnamed.AppResources.Ids.browser_swiperefresh);
			final SwipeRefreshLayout finalRefreshLayout = refreshLayout;
			refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					// The swipe spinner is cleared at once, and reload progress shows through
					// browser_progress from onPageStarted instead.
					finalRefreshLayout.setRefreshing(false);
					try {
						final WebView webView = (WebView) unnamed.ViewUtils.findViewOrThrow(BrowserActivity.this, unnamed.AppResources.Ids.browser_view);
						webView.reload();
					} catch (unnamed.ViewNotFoundException e) {
					}
				}
			});
		} catch (unnamed.ViewNotFoundException e) {
		}
	}

	@Override
	public void onBackPressed() {
		try {
			final WebView webView = (WebView) unnamed.ViewUtils.findViewOrThrow(this, unnamed.AppResources.Ids.browser_view);
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				super.onBackPressed();
			}
		} catch (unnamed.ViewNotFoundException e) {
			super.onBackPressed();
		}
	}
}
