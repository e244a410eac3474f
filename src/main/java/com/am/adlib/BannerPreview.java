/*
 * Holds the state shared by a single small banner: the ad URL, its WebView, the target
 * RelativeLayout and LayoutParams, and the placement code that BannerInfoProvider fills in.
 * Callers obtain it through getInstance(), must call setBannerSettings first, and then call
 * smallAdPreview. The first preview call sizes the banner and starts the background fetch. Any
 * later call, once HTMLParams has been set, reloads the WebView directly. hideAd and
 * customAdAlignment either act on the view or cancel a fetch that is still pending.
 */
package com.am.adlib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

    public class BannerPreview extends Activity
    {
    	private final String TAG = BannerPreview.class.getName(); 
    	
    	public String url;		
    	public WebView webview;
    	/**
    	 * Stays null until BannerInfoProvider's background step writes to it. smallAdPreview and
    	 * hideAd use this null check to tell whether a fetch has finished.
    	 */
    	public String HTMLParams = null;	
    	private BannerSize adSizes;
    	private boolean settingsAreSet = false;
    	/**
    	 * Cleared by BannerInfoProvider when the code is empty, and by hideAd. Only
    	 * setBannerSettings sets it back to true.
    	 */
    	public boolean flagToShowAd;
    	private BannerInfoProvider bannerInfo = null;	
    	public RelativeLayout.LayoutParams layoutParams;	
    	public RelativeLayout layout = null;
    	private Context context;	
    	private static BannerPreview instance;
    	
        /**
         * Turns the display's dimensions into banner pixel sizes. Both width and height stay 0
         * until fullScreen or smallAd is called.
         */
        public class BannerSize {
            public int width;
            public int height;
            private int screenWidth;
            private int screenHeight;
            private int screenRotation;

            public BannerSize (int width, int height, int rotation) {
                screenWidth = width;
                screenHeight = height;
                screenRotation = rotation;
                this.width = 0;
                this.height = 0;
            }

            public void fullScreen () {
                // In landscape rotations, the stored width and height are swapped. For example, an
                // 800x480 display at ROTATION_90 gives width 480 and height 800.
                if (screenRotation == Surface.ROTATION_0 || screenRotation == Surface.ROTATION_180) {
                    width = screenWidth;
                    height = screenHeight;
                } else {
                    width = screenHeight;
                    height = screenWidth;
                }
            }

            public void smallAd () {
                // Uses the shorter side at a 320:50 ratio. For example, 480x800 gives width 480
                // and height 480*50/320 = 75, with integer division rounding down.
                if (screenHeight <= screenWidth) {
                    width = screenHeight;
                    height = screenHeight * 50/320;
                } else {
                    width = screenWidth;
                    height = screenWidth * 50/320;
                }
            }
        }
        
        /**
         * The app id is placed in the path of the ad URL. Any previous WebView is detached and
         * destroyed before a new one is created, so repeated calls leave only one banner view.
         * HTMLParams is not reset, so after a second call smallAdPreview goes straight to loading
         * the URL.
         */
        public void setBannerSettings (int appId, RelativeLayout inLayout, Context inContext, Display inDisplay, int inRotation) {
        	url = "http://adserver.example/apps/"+ appId + "/get"; 
        	layout = inLayout;
        	context = inContext;
        	adSizes = new BannerSize(inDisplay.getWidth(), inDisplay.getHeight(), inRotation);
        	if (webview != null) {
        		ViewGroup parent = (ViewGroup) webview.getParent(); 
        		if(parent != null) parent.removeView(webview);	
        		webview.destroy();
        	}
        	webview = new WebView(context);  
        	settingsAreSet = true;
        	flagToShowAd = true;
        }  
        
        public void setURL (String inURL) {
        	url = inURL;
    	}
        
        /**
         * Synchronized so that concurrent first calls create only one instance.
         */
        public static synchronized BannerPreview getInstance() {
        	if (instance == null) instance = new BannerPreview();
        	return instance; 
        }
        
        /**
         * Reports true only when the system has an active network that is connected or connecting.
         */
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
        
        public void smallAdPreview() {
        	if ((settingsAreSet) && (flagToShowAd)) {
        		// A non-null code means an earlier fetch finished, so the page is reloaded into
        		// the existing WebView without contacting the server for placement again.
        		if (HTMLParams!=null) {
        			final Map<String, String> noCacheHeaders = new HashMap<String, String>(2);
                    noCacheHeaders.put("Pragma", "no-cache");
                    noCacheHeaders.put("Cache-Control", "no-cache");
                    final WebSettings settings = webview.getSettings();  
                    settings.setJavaScriptEnabled(true);
                    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                    settings.setAppCacheEnabled(false);
        			webview.loadUrl(url,noCacheHeaders);
        			webview.setBackgroundColor(Color.TRANSPARENT);
        			layoutAddView(); 
        		} else { 
        			adSizes.smallAd(); 
        			// New LayoutParams are created here, before the task starts, because
        			// BannerInfoProvider adds its alignment rules to this object in the
        			// background.
        			layoutParams =  new RelativeLayout.LayoutParams(adSizes.width, adSizes.height);
        			// When there is no network, no task is started. HTMLParams stays null, so the
        			// next call retries the whole path.
        			if (networkCheck()) {
        				bannerInfo = new BannerInfoProvider();	
        				bannerInfo.execute(this);
        			}
        		}
        	} else {
        		System.out.println("Please run setBannerSettings first and check your internet connection");
        	}
        }
        
        /**
         * After a completed fetch, the view is removed and destroyed, and flagToShowAd is cleared
         * so later previews are blocked until setBannerSettings runs again. Otherwise only the
         * pending fetch is cancelled, which also stops its onPostExecute from attaching the view.
         */
        public void hideAd() {
        	if(HTMLParams!=null) {
        		try {
        			ViewGroup parent = (ViewGroup) webview.getParent(); 
		        	if(parent != null) parent.removeView(webview);
        			webview.destroy();
        			flagToShowAd = false;
        		} catch (Exception e) {
        			Log.e(TAG,"Fail on remove webview");
        			e.printStackTrace();
        		
        		
        		}
        	} else {
        		if (bannerInfo!=null) {
        			bannerInfo.cancel(false);
        		}
        	}
        	
        }
        
        public void layoutAddView() {
        	if (settingsAreSet) {
        		// The view is detached from any current parent before being added, because a View
        		// can have only one parent.
        		ViewGroup parent = (ViewGroup) webview.getParent(); 
        		if(parent != null) parent.removeView(webview);	
        		if (layout != null) { layout.addView(webview, layoutParams); }
        	} else {
        		System.out.println("Cannot add view because settings are not set");
        	}	
        } 
        
        /**
         * Cancels any pending fetch, so this call also stops that fetch from attaching the banner.
         * Rules are only added to the existing LayoutParams, so earlier rules remain in place. The
         * call does nothing before smallAdPreview has created layoutParams.
         */
        public void customAdAlignment(char vertical, char horizontal) {
        	if (bannerInfo!=null) {
			bannerInfo.cancel(false);
			}
           	if (layoutParams!=null) {
           		if (Character.toLowerCase(vertical) == 't') {
           			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE); //Ad placement at top
           			System.out.println("Placing Ad on top"); 
           		};   
            
           		if (Character.toLowerCase(vertical)  == 'b') {
           			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE); //Ad placement at bottom
           			System.out.println("Placing Ad bottom"); 
           		} 
            
           		if (Character.toLowerCase(vertical)  == 'c') { 
           			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE); //Ad placement at center vertical
           			System.out.println("Placing Ad center vertical"); 
           		}
            
           		if (Character.toLowerCase(horizontal) == 'l') { 
           			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE); //Ad placement at left horizontally
           			System.out.println("Placing Ad on the left"); 
           		} 
            
           		if (Character.toLowerCase(horizontal) == 'r') {
           			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);  //Ad placement at right horizontally
           			System.out.println("Placing Ad on thr right"); 
           		} 
            
           		if (Character.toLowerCase(horizontal) == 'c') { 
           			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);  //Ad placement at center horizontally
           			System.out.println("Placing Ad center horizontal");
           		}
           	}
        }
    }
