/*
 * Opens a store page for the sublink string resource, choosing an Amazon link, a custom market
 * link or Google Play, according to what MarketLauncher reports for ctx.
 */
package com.mivorio.dev137436.app343892;

import android.content.Context;
import android.widget.Toast;

public class Market42098 {
  		public void runIntent(Context ctx) {
					String sublink = ctx.getApplicationContext().getResources().getString(R.string.Market42098_sublink);
					if (MarketLauncher.isAmazonMarket(ctx)) {
						String itemId = MarketLauncher.getAmazonItemId(sublink);
						// A sublink with no extractable item id shows a toast instead of opening
						// anything.
						if (itemId.length() > 0) {
							MarketLauncher.openLink(ctx, "amzn://apps/" + itemId, "http://www.amazon.com/gp/mas/dl/" + itemId);
						} else {
							Toast.makeText(ctx, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
						}
					} else if (MarketLauncher.isCustomMarket(ctx)) {
						String link = MarketLauncher.getCustomMarketLink(ctx, sublink);
						// A null or empty custom link does nothing, with no toast.
						if (link != null && !link.equals("")) {
							MarketLauncher.openLink(ctx, link, link);
						}						
					} else {
						MarketLauncher.openLink(ctx, "market://" + sublink, 
								(sublink.startsWith("details?") || sublink.startsWith("developer?")) ? "http://play.google.com/store/apps/" + sublink 
										: (sublink.startsWith("dev?") ? "https://play.google.com/store/apps/" + sublink 
												: ("http://play.google.com/store/" + sublink)));
					}
				}
}
