package com.mivorio.dev137436.app343892;

import android.content.Context;
import android.widget.Toast;

public class Market63976
{
	public void runIntent(Context ctx)
	{
		Context appContext = ctx.getApplicationContext(); 
    	 String sublink = appContext.getResources().getString(R.string.Market63976_sublink);		 	 
    	 if (MarketLauncher.isAmazonMarket(ctx))
    	 {    		 
    		 String appId = MarketLauncher.getAmazonItemId(sublink);    		 
    		 // An empty id means the sublink held no usable item id, so a short toast is shown
    		 // instead of opening anything.
    		 if (appId.length() > 0)
    		 {    			
    			 MarketLauncher.openLink(ctx, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
    		 }
    		 else
    			 Toast.makeText(ctx, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
    	 }
    	 else if (MarketLauncher.isCustomMarket(ctx))
    	 {    		          
    		 String link = MarketLauncher.getCustomMarketLink(ctx, sublink);
    		 // A null or empty custom link is skipped with no message to the user.
    		 if (link != null && !link.equals(""))
    			 MarketLauncher.openLink(ctx, link, link);
    	 }	     	 	 
    	 else
    	 {    	    		 
    		 // The web fallback path depends on the prefix: "details?" and "developer?" go under
    		 // the apps path, "dev?" goes under the apps path over https, and anything else goes
    		 // directly under the store path.
    		 MarketLauncher.openLink(ctx, "market://" + sublink, (!sublink.startsWith("details?") && !sublink.startsWith("developer?")) ? (sublink.startsWith("dev?") ? "https://play.google.com/store/apps/" + sublink : "http://play.google.com/store/" + sublink) : "http://play.google.com/store/apps/" + sublink);
    	 }
	}
}
