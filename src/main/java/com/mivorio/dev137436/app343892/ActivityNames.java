package com.mivorio.dev137436.app343892;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ActivityNames {

	private ActivityNames() {}

	/**
	 * The label of the activity that entry index of activity_000_classes names (a class in this
	 * package); the application's label for -1 or an activity the manifest does not hold.
	 */
	public static String getName(Context context, int index) {
		PackageManager pm = context.getPackageManager();
		CharSequence name = context.getApplicationInfo().loadLabel(pm);
		if (index >= 0) {
			String className = context.getResources().getStringArray(R.array.activity_000_classes)[index];
			try {
				name = pm.getActivityInfo(new ComponentName(context.getPackageName(), context.getPackageName() + '.' + className), 0).loadLabel(pm);
			} catch (PackageManager.NameNotFoundException e) {
				// not in the manifest: keep the application's label
			}
		}
		return name.toString();
	}
}
