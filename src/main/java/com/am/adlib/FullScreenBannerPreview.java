/*
 * Shows one full-screen web ad sized to the display. show() creates the WebView, shows a blocking
 * progress dialog and starts loading the page. When loading finishes, AdWebViewClient dismisses
 * the dialog and adds the view to the layout. When the page asks to close its window,
 * AdWebChromeClient calls closeBanner, which stops loading and destroys the view. The instance is
 * constructed directly with its URL, layout and context, rather than through a singleton.
 */
package com.am.adlib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

public class FullScreenBannerPreview extends Activity {
	private static final String TAG = FullScreenBannerPreview.class.getName();
	private String url;
	private int width;
	private int height;
	private Context context;
	private WebView webview;
	private ProgressDialog mDialog;
	private RelativeLayout.LayoutParams layoutParams;
	private RelativeLayout layout;
	
    public FullScreenBannerPreview(String inUrl, RelativeLayout inLayout, Context inContext, Display display, int rotation) {
        url = inUrl;
        context = inContext;
        layout = inLayout;
        width = display.getWidth();
        height = display.getHeight();
        // The banner always uses the display's raw width and height. The rotation argument is
        // accepted but not used here.
        layoutParams =  new RelativeLayout.LayoutParams(width, height);
    }
            
    private final boolean networkCheck() {
		ConnectivityManager cm =
				(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		} else {   			
			return false;	
		}
	}
    
    public void show() {
    	// With no active network, nothing is created or shown, and webview stays null.
    	if (networkCheck()) {
    		webview = new WebView(context);  
    		mDialog = new ProgressDialog(context);
    		mDialog.setTitle("Processing...");
    		mDialog.setMessage("Please wait.");
    		// The dialog cannot be dismissed by the user, so it stays visible until onPageFinished
    		// runs.
    		mDialog.setCancelable(false);
    		mDialog.setIndeterminate(true);
    		mDialog.show();
    		webview.loadUrl(url);
			webview.setBackgroundColor(Color.TRANSPARENT);
    		final WebSettings settings = webview.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			webview.setWebViewClient(new AdWebViewClient());
			webview.setWebChromeClient(new AdWebChromeClient());
    	}
    	
    }
	
	class AdWebViewClient extends WebViewClient {
        @Override 
        public void onPageFinished(WebView window, String url) {
            super.onPageFinished(window, url);
            // The dialog was created as indeterminate in show(), so this check passes whenever the
            // dialog was created there.
            if (mDialog.isIndeterminate()) {
    			mDialog.dismiss(); 
    		}
            ViewGroup parent = (ViewGroup) webview.getParent(); 
   		 	if(parent != null) parent.removeView(webview);	
            // The view is added only after the page finishes, so the user never sees a partly
            // loaded ad. It is detached first because a View can have only one parent.
            layout.addView(webview, layoutParams);
        }
    }
	    
	class AdWebChromeClient extends WebChromeClient {
		@Override 
		public void onCloseWindow(WebView window) {
     		super.onCloseWindow(window);
     		closeBanner();
     	}
    }
	
	/**
	 * Any exception here is logged and not rethrown, so callers see no failure if the view is
	 * already gone or was never created.
	 */
	public void closeBanner () {
   	 	try {
   	 		webview.stopLoading();
   		 	ViewGroup parent = (ViewGroup) webview.getParent(); 
   		 	if(parent != null) parent.removeView(webview);
   		 	webview.destroy();
   	 	} catch (Exception e) {
   	 		Log.e(TAG, "clear webView fail");
   	 		e.printStackTrace();
   	 	}
    }

}
