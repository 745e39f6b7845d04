package com.mivorio.dev137436.app343892;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens store pages. The store is the one that installed the app: the Amazon Appstore
 * (installer com.amazon.venezia) is Amazon; otherwise a non-empty custom_market_link string
 * makes a custom store; otherwise Google Play.
 */
public final class MarketLauncher {

	static final String AMAZON_INSTALLER = "com.amazon.venezia";

	private MarketLauncher() {}

	public static boolean isAmazonMarket(Context ctx) {
		return AMAZON_INSTALLER.equals(ctx.getPackageManager().getInstallerPackageName(ctx.getPackageName()));
	}

	public static boolean isCustomMarket(Context ctx) {
		return ctx.getResources().getString(R.string.custom_market_link).length() > 0;
	}

	/**
	 * The Amazon item for a Play sublink: "details?id=PKG" gives "android?p=PKG"; any other
	 * sublink (a developer page, a search) has no Amazon item and gives "".
	 */
	public static String getAmazonItemId(String sublink) {
		if (sublink.startsWith("details?")) {
			String id = Uri.parse("market://" + sublink).getQueryParameter("id");
			if (id != null && id.length() > 0) {
				return "android?p=" + id;
			}
		}
		return "";
	}

	/**
	 * The custom store's link for a sublink: the custom_market_link string followed by it.
	 */
	public static String getCustomMarketLink(Context ctx, String sublink) {
		return ctx.getResources().getString(R.string.custom_market_link) + sublink;
	}

	/**
	 * Views link; when no activity answers it, views fallbackUrl; when none answers that either,
	 * toasts unable_to_open_market_link.
	 */
	public static void openLink(Context ctx, String link, String fallbackUrl) {
		try {
			ctx.startActivity(viewIntent(ctx, link));
		} catch (ActivityNotFoundException e) {
			try {
				ctx.startActivity(viewIntent(ctx, fallbackUrl));
			} catch (ActivityNotFoundException e2) {
				Toast.makeText(ctx, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private static Intent viewIntent(Context ctx, String link) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		if (!(ctx instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}
}
