/*
 * Manages a web panel drawn over the game: a full-screen grey FrameLayout holding a progress
 * spinner, a WebView and a close button, added to the activity's content view. The public methods
 * only post messages to m_handler, whose handleMessage does the WebView work and builds the views
 * lazily whenever m_web_view is null. Page loads, "#ng-command" links, the close button and load
 * or renderer failures are reported to native code through WebFormCallback, after the constructor
 * registers this object with initModalFormFieldJNI. m_main_domain, set from the last URL shown,
 * decides whether the close button appears.
 */
package com.meldalia.client;

import PACKAGE_NAME.R;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.HashMap;
import java.util.Map;

public class GameWebView {
	
	private static String TAG = "GameWebView";
	/**
	 * Message codes dispatched in handleMessage; each must stay distinct.
	 */
	private final int MSG_CREATE_WEBVIEW   = 0;
	private final int MSG_SHOW_WEBVIEW_URL = 1;
	private final int MSG_SHOW_WEBVIEW_HTML = 2;
	private final int MSG_HIDE_WEBVIEW     = 3;
	private final int MSG_CLEAR_CACHE      = 4;
	private final String KEY_URL           = "URL";
	private final String KEY_HTML          = "HTML";
	
	/**
	 * The fixed command URL sent to native code whenever the panel should close: on a close-button
	 * tap, a main-frame load error or a lost renderer.
	 */
	private final String CLOSE_CMD         = "#ng-command:{\"close\":\"true\"}";
	
	private FrameLayout m_frame;
	private WebView m_web_view;
	private ProgressBar m_progress_bar;
	private Button m_close_button;
	/**
	 * Host of the latest showWebViewURL argument, or "" when it can't be parsed; indexOf("") is 0,
	 * so every page then counts as on the main domain and the close button stays hidden.
	 */
	private String m_main_domain = "";
    private Activity m_activity;

	// All WebView operations are run through this handler, on the thread
	// that created the WebView.
    private Handler m_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	switch(msg.what) {
        	case MSG_CREATE_WEBVIEW:
        		createWebView();
        		break;
        	case MSG_SHOW_WEBVIEW_URL:
        		// onRenderProcessGone sets m_web_view to null, so each case rebuilds the views
        		// before touching them.
        		if (m_web_view == null) {
        			createWebView();
        		}
        		String url = msg.getData().getString(KEY_URL);
		        final Map<String, String> headers = new HashMap<String, String>();
		        // Every URL load carries the hashed device id from GameHelper.getUuid as an
		        // X-Client-ID header; headers given to loadUrl go only with this top-level
		        // request.
		        headers.put("X-Client-ID", GameHelper.getUuid(m_activity));	
		        m_web_view.loadUrl(url, headers);
    			break;
       		case MSG_SHOW_WEBVIEW_HTML:
       			if (m_web_view == null) {
       				createWebView();
        		}
        		String html = msg.getData().getString(KEY_HTML);
        		// The "html:page" base URL gives the inline HTML an origin; the history URL is
        		// null.
        		m_web_view.loadDataWithBaseURL("html:page", html, "text/html", "utf-8", null );
        		break;
        	case MSG_HIDE_WEBVIEW:
        		if (m_web_view == null) {
        			createWebView();
        		}
        		// Loading about:blank drops the current page; the onPage callbacks return early
        		// for that URL, so the frame stays hidden.
        		m_web_view.loadUrl("about:blank");
        		m_frame.setVisibility(View.GONE);
        		break;
        	case MSG_CLEAR_CACHE:
        	    Log.d(TAG,"Clearing cache");
        	    if (m_web_view == null) {
                    createWebView();
                }
        	    // The WebView cache is per application, so this clears it for every WebView in the
        	    // app, and true also removes disk files.
        	    m_web_view.clearCache(true);
        	    break;
		    }
        }
    };
    
    public GameWebView(Activity activity) {
    	Log.d(TAG, "GameWebView");
        m_activity = activity;
        // Native registration happens first; the views are built only when the looper handles the
        // posted message, after the caller's current work returns.
        initModalFormFieldJNI(this);
    	m_handler.sendEmptyMessage(MSG_CREATE_WEBVIEW);
    }
    
    @SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	private void createWebView() {
    	Log.d(TAG, "createWebView");
    	// The frame starts hidden and becomes visible only in onPageStarted.
    	m_frame = new FrameLayout(m_activity);
    	m_frame.setBackgroundColor(Color.parseColor("#aaaaaa"));
    	m_frame.setVisibility(View.GONE);
    	// addContentView places the frame after the existing content, so it draws on top of the
    	// game surface.
    	m_activity.addContentView(m_frame, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 
    													   FrameLayout.LayoutParams.MATCH_PARENT));
    	
    	m_progress_bar = new ProgressBar(m_activity);
    	m_progress_bar.setVisibility(View.GONE);
    	FrameLayout.LayoutParams progress_bar_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
    																		        FrameLayout.LayoutParams.WRAP_CONTENT);
    	progress_bar_params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
    	m_frame.addView(m_progress_bar, progress_bar_params);
    	
    	m_web_view = new WebView(m_activity);
    	m_web_view.setVisibility(View.GONE);
		m_web_view.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any navigation whose URL contains "#ng-command" goes to native code, and
                // returning true stops the WebView from loading it.
                if (url.contains("#ng-command")) {
                	WebFormCallback(url);
                    return true; // handled
                }
                return false; // not handled
            }
            
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d(TAG, "onPageStarted: url="+url);
                // Skips the about:blank load used by the hide message, so hiding does not reopen
                // the frame.
                if (url.contains("about:blank")) {
                    return;
                }
                // While loading, only the spinner shows; the page and the close button stay hidden
                // until onPageFinished.
                m_frame.setVisibility(View.VISIBLE);
                m_progress_bar.setVisibility(View.VISIBLE);
                view.setVisibility(View.GONE);
                m_close_button.setVisibility(View.GONE);
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "onPageFinished: url="+url);
                if (url.contains("about:blank")) {
                    return;
                }
                m_progress_bar.setVisibility(View.GONE);
    			view.setVisibility(View.VISIBLE);
    			// Every finished page URL is reported to native code, not only command URLs.
    			WebFormCallback(url);
    			
    			// The close button appears when the finished URL doesn't contain the main host,
    			// such as a page on another site. The test is a substring match, so any URL
    			// containing that host text counts as the main domain.
    			if (url.indexOf(m_main_domain) == -1) {
    			    Log.d(TAG, "onPageFinished: show close button");
    		        m_close_button.setVisibility(View.VISIBLE);
    			} else {
    			    Log.d(TAG, "onPageFinished: hide close button");
                    m_close_button.setVisibility(View.GONE);
    			}
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Log.d(TAG, "Error occured while opening url " + request.getUrl() + " code=" + Integer.toString(error.getErrorCode()) + " desc=" + error.getDescription().toString());
                // This callback also fires for failed subresources; only the main page's failure
                // hides the overlay and sends a close to native code.
                if (!request.isForMainFrame()) {
                    return;
                }
                m_frame.setVisibility(View.GONE);
                WebFormCallback(CLOSE_CMD);
                if (error.getErrorCode() < 0) {
                    AlertDialog dialog = new AlertDialog.Builder(m_activity).create();
                    dialog.setTitle("URL not found");
                    dialog.setMessage("Could not open " + request.getUrl());
                    dialog.show();
                }
            }

            @Override
            public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail) {
                // A WebView whose renderer is gone can't be reused. It is removed from m_frame and
                // destroyed, and m_web_view is nulled so the next message rebuilds it; returning
                // true reports the loss as handled so the app process is not killed.
                super.onRenderProcessGone(view, detail);
                Log.d(TAG, "Error occured while rendering url " + detail.toString());
                m_frame.setVisibility(View.GONE);
                WebFormCallback(CLOSE_CMD);
                if (view != null) {
                    ((ViewGroup)(view.getParent())).removeView(view);
                    view.destroy();
                }
                m_web_view = null;
                return true;
            }

        });

		FrameLayout.LayoutParams web_view_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 
                                                                                FrameLayout.LayoutParams.MATCH_PARENT);
		web_view_params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
    	m_frame.addView(m_web_view, web_view_params);
    	
    	m_close_button = new Button(m_activity);
    	m_close_button.setVisibility(View.GONE);
    	m_close_button.setBackgroundResource(R.drawable.close);
    	m_close_button.setOnClickListener(new View.OnClickListener() {
    	    @Override
    	    public void onClick(View v) {
    	    	WebFormCallback(CLOSE_CMD);
    	    }
    	});
    	FrameLayout.LayoutParams close_button_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
												     							     FrameLayout.LayoutParams.WRAP_CONTENT);
    	close_button_params.gravity = Gravity.TOP | Gravity.END;
    	m_frame.addView(m_close_button, close_button_params);
    	// The close button is square at 5% of the display width; for example, a display 1920 px
    	// wide gives 96 px.
    	int size = (int)(m_activity.getWindowManager().getDefaultDisplay().getWidth() * 0.05);
    	m_close_button.getLayoutParams().width = size;
    	m_close_button.getLayoutParams().height = size;
    	
    	String user_agent = m_web_view.getSettings().getUserAgentString();
    	final String dev_user_agent = "RiverModalMobile/1.0.0";
    	// The prefix is prepended with a space, e.g. "RiverModalMobile/1.0.0 Mozilla/5.0 ...".
    	m_web_view.getSettings().setUserAgentString(dev_user_agent + " " + user_agent);
    	m_web_view.getSettings().setJavaScriptEnabled(true);
    	m_web_view.getSettings().setDomStorageEnabled(true);
    	m_web_view.getSettings().setLoadWithOverviewMode(true);
        m_web_view.getSettings().setUseWideViewPort(false); // "false" turns off mobile viewport adaptation.
        m_web_view.getSettings().setMinimumFontSize(5);
    	// Lets page scripts call window.open without a user gesture.
    	m_web_view.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    	// LOAD_DEFAULT follows normal HTTP cache rules, which the clearCache message can reset.
    	m_web_view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
    }
    
    public void clearCache() {
    	Log.d(TAG, "GameWebView.clearCache");
    	m_handler.sendEmptyMessage(MSG_CLEAR_CACHE);
    }
	
	public void showWebViewURL(String url) {
		Log.d(TAG, "showWebViewURL: url=" + url);
        // This check runs on the caller's thread; handleMessage's own null check covers a view
        // dropped after it.
        if (m_web_view == null) {
            m_handler.sendEmptyMessage(MSG_CREATE_WEBVIEW);
        }
        try {
            // getHost returns null for a URL without an authority, such as a relative path, and
            // that case falls into the catch, which sets "".
            m_main_domain = Uri.parse(url).getHost();
            if (m_main_domain == null) {
                throw new Exception("m_main_domain is null");
            }
        } catch (Exception e) {
            m_main_domain = "";
            Log.d(TAG, "Incorrect main url domain, possibly problems with webview: " + url);
        }
        // obtainMessage reuses a pooled Message, and the Bundle carries the URL to handleMessage.
        Message msg = m_handler.obtainMessage(MSG_SHOW_WEBVIEW_URL);
        Bundle bnd = new Bundle();
        bnd.putString(KEY_URL, url);
        msg.setData(bnd);
        m_handler.sendMessage(msg);
	}
	
	public void showWebViewHTML(String html) {
		Log.d(TAG, "showWebViewHTML");
		if (m_web_view == null) {
			m_handler.sendEmptyMessage(MSG_CREATE_WEBVIEW);
		}
        Message msg = m_handler.obtainMessage(MSG_SHOW_WEBVIEW_HTML);
        Bundle bnd = new Bundle();
        bnd.putString(KEY_HTML, html);
        msg.setData(bnd);
        m_handler.sendMessage(msg);
	}
	
	public void hideWebView() {
		Log.d(TAG, "hideWebView");
		if (m_web_view == null) {
			m_handler.sendEmptyMessage(MSG_CREATE_WEBVIEW);
		}
		m_handler.sendEmptyMessage(MSG_HIDE_WEBVIEW);
	}

	/**
	 * Returns true only when the WebView has history and went back; returns false when there is no
	 * WebView or it is on its first page.
	 */
	public boolean processBackPress() {
		if (m_web_view != null) {
            if (m_web_view.canGoBack()) {
			    m_web_view.goBack();
                return true;
            } else {
                return false;
            }
		} else {
            return false;
		}
	}

    public void loadUrlExternalBrowser(String aUrl){
        Log.d(TAG,"Opening url: "+ aUrl);
        // startActivity throws ActivityNotFoundException if no app can handle the URI, and nothing
        // here catches it.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(aUrl));
        m_activity.startActivity(i);
    }

	/**
	 * Both are implemented in the native library; WebFormCallback receives command, page and close
	 * URLs.
	 */
	private static native void initModalFormFieldJNI(GameWebView web_view_manager);
	private static native void WebFormCallback(String aUrl);
}
