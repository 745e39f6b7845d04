package com.mivorio.dev137436.app343892;

import android.content.Context;
import android.widget.Toast;

public class Market63976
{
	public void runIntent(Context ctx)
	{
		// Resources are read through the application context; the caller's context is still used
		// to open links and show toasts.
		Context appContext = ctx.getApplicationContext(); 
    	 String url = appContext.getResources().getString(R.string.Market63976_sublink);		 	 
    	 if (MarketLauncher.isAmazonMarket(ctx))
    	 {    		 
    		 String appId = MarketLauncher.getAmazonItemId(url);    		 
    		 // An empty id shows a toast instead of opening a blank store page.
    		 if (appId.length() > 0)
    		 {    			
    			 MarketLauncher.openLink(ctx, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
    		 }
    		 else
    			 Toast.makeText(ctx, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
    	 }
    	 else if (MarketLauncher.isCustomMarket(ctx))
    	 {    		          
    		 String appId = MarketLauncher.getCustomMarketLink(ctx, url);
    		 // A null or empty link does nothing, with no toast.
    		 if (appId != null && !appId.equals(""))
    			 MarketLauncher.openLink(ctx, appId, appId);
    	 }	     	 	 
    	 else
    	 {    	    		 
    		 MarketLauncher.openLink(ctx, "market://" + url, (!url.startsWith("details?") && !url.startsWith("developer?")) ? (url.startsWith("dev?") ? "https://play.google.com/store/apps/" + url : "http://play.google.com/store/" + url) : "http://play.google.com/store/apps/" + url);
    	 }
	}
}
