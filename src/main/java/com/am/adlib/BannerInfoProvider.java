/*
 * Fetches an ad server page in the background, pulls a three-character placement code out of it,
 * and then shows the banner on the UI thread. doInBackground stores the code in the
 * BannerPreview's HTMLParams field and, unless the code ends in '0', adds alignment rules to that
 * preview's layoutParams. onPostExecute then loads the same URL into the preview's WebView and
 * attaches it through the BannerPreview singleton. An empty code clears flagToShowAd, so nothing
 * is shown.
 */
package com.am.adlib;

import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebSettings;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

    /**
     * Started by BannerPreview.smallAdPreview with execute(this). Only the first element of the
     * varargs array is ever read.
     */
    public class BannerInfoProvider extends AsyncTask<BannerPreview, Void, BannerPreview>{
    	 
    	@Override
        protected void onPreExecute() {

        }
 
        @Override
        protected BannerPreview doInBackground(BannerPreview... previews) { 
            
        	System.out.println("Connecting to the server to get layout placement parameters");   
        	// parseHTML returns "" when nothing could be read, so a non-null HTMLParams on its own
        	// does not mean an ad is available.
        	previews[0].HTMLParams = parseHTML(previews[0].url); 
        	if (previews[0].HTMLParams.length()>=1) {
        		// last character '0' means the server placement rules are not applied
        		if (previews[0].HTMLParams.charAt(previews[0].HTMLParams.length()-1)!='0') {
        			// The first character of the code selects the vertical rule and the second the
        			// horizontal rule. These rules are added to the preview's existing
        			// LayoutParams object, which is later passed to addView.
        			applyLayoutParams(previews[0].HTMLParams.charAt(0), previews[0].HTMLParams.charAt(1), previews[0].layoutParams );
        			
        		}
        	} else previews[0].flagToShowAd = false;
        	return previews[0];
        } 
     
        protected void onPostExecute(BannerPreview preview) {
        	
        	// Runs on the UI thread, which is why the WebView work is done here and not in
        	// doInBackground. AsyncTask skips this method after cancel(), and both hideAd and
        	// customAdAlignment cancel the task.
        	if (preview.flagToShowAd) {
        		// Both headers, together with LOAD_NO_CACHE and the disabled app cache, make the
        		// WebView fetch the ad again on every load.
        		final Map<String, String> noCacheHeaders = new HashMap<String, String>(2);
        		noCacheHeaders.put("Pragma", "no-cache");
        		noCacheHeaders.put("Cache-Control", "no-cache");
        		final WebSettings settings = preview.webview.getSettings();
        		settings.setJavaScriptEnabled(true);
        		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        		settings.setAppCacheEnabled(false);
        		preview.webview.loadUrl(preview.url, noCacheHeaders);
        		preview.webview.setBackgroundColor(Color.TRANSPARENT);
        		// Attaches the view through the singleton rather than through the preview
        		// argument. These are the same object only when the preview passed to execute came
        		// from getInstance().
        		BannerPreview.getInstance().layoutAddView();
        			
        	}	
        }
        
       
         /**
          * Letters are matched case-insensitively. Any vertical letter other than t, b or c, or
          * any horizontal letter other than l, r or c, adds no rule. For example, "Tr" aligns the
          * view to the parent's top and right.
          */
         private void applyLayoutParams(char vertical, char horizontal, RelativeLayout.LayoutParams layoutParams  ){
        	 
        	 if (Character.toLowerCase(vertical) == 't')
        	 { 
         		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE); //Ad placement at top
         		System.out.println("Placing Ad on top"); 
         	};   
         
         	 if (Character.toLowerCase(vertical)  == 'b')
         	 { 
         		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE); //Ad placement at bottom
         		System.out.println("Placing Ad bottom"); 
         	 } 
         
         	 if (Character.toLowerCase(vertical)  == 'c')
         	 { 
         		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE); //Ad placement at center vertical
         		System.out.println("Placing Ad center vertical"); 
         	 }
         
         	 if (Character.toLowerCase(horizontal) == 'l')
         	 { 
         		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE); //Ad placement at left horizontally
         		System.out.println("Placing Ad on the left"); 
         	 } 
         
         	 if (Character.toLowerCase(horizontal) == 'r')
         	 { 
         		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);  //Ad placement at right horizontally
         		System.out.println("Placing Ad on thr right"); 
         	 } 
         
         	 if (Character.toLowerCase(horizontal) == 'c')
         	 { 
        		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);  //Ad placement at center horizontally
        		System.out.println("Placing Ad center horizontal"); 
         	 } 
        } 
         
         /**
          * Builds the placement code one character per marker. For example, a page that has
          * "layouty" and "layoutx" but no "rule" gives the two found characters followed by "1".
          * If the page text is empty, the method returns "".
          */
         private String parseHTML(String bannerURL) {
            
        	 URL banner = null;
          	 String resultStr = "";
          	 String result = "";
        	 try {
          		banner = new URL(bannerURL);
          	 } catch (MalformedURLException e) {
          		Log.e("MalformedURLException", e.getMessage(), e);
          	 }
          	 URLConnection urlConnection = null;
          	 try {
          		urlConnection = banner.openConnection();
          	 } catch (IOException e) {
          		Log.e("IOException while trying to open Connection", e.getMessage(), e);
          	 }
          
          	 try {
          		 resultStr = read(urlConnection.getInputStream());
          	 } catch (IOException e) {
          		 e.printStackTrace();
          	 }
              
          	 if (!resultStr.equals("")) {
              
          		 int index_left = resultStr.indexOf("layouty");
          		 if (index_left!=-1) {  
          			 // Takes the single character 16 positions after the start of "layouty". The
          			 // same fixed-offset pattern is used for "layoutx" (16) and "rule" (13).
          			 index_left = index_left + 16;
          			 result = result + resultStr.substring(index_left,index_left+1);	
          		 } else { 
          			 result = result + "t"; //Ad placement at top  
          		 }
              
          		 index_left = resultStr.indexOf("layoutx");
          		 if (index_left!=-1) {    
          			 index_left = index_left + 16;
          			 result = result + resultStr.substring(index_left,index_left+1);	
          		 } else {             
          			 result = result + "c"; //Ad placement at center   
          		 }

          		 index_left = resultStr.indexOf("rule");
          		 if (index_left!=-1) {
          			 index_left = index_left + 13;
          			 result = result + resultStr.substring(index_left,index_left+1);
          		 } else {
          			 // The default of "1" keeps the code's last character from being '0', so
          			 // doInBackground still applies the first two characters.
          			 result = result + "1"; //Apply placement rules
          		 }
          	 }
          	 return result;        
        }
        
        /**
         * Joins all lines with no separator between them, so text on consecutive lines is searched
         * as one string. The finally block closes the stream even if reading fails.
         */
        private static String read(InputStream in) throws IOException {
       	 	StringBuilder sb = new StringBuilder();
       	 	BufferedReader r = new BufferedReader(new InputStreamReader(in), 1000);
       	 	try {
	       	 for (String line = r.readLine(); line != null; line =r.readLine()){
	       		 sb.append(line);
       		 }
       	 	} finally {
       	 in.close();
       	 	}
       	 return sb.toString();
        }
      
}
