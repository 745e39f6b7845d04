package com.mivorio.dev137436.app343892;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.mivorio.dev137436.stubs.StationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start: Radio61384 launched as the launcher launches it, with Robolectric as the host.
 * The host's part only: the stand-in station server on this machine, the app's services bound and
 * run as Android runs them, the stand-in media player told how long each source plays. Writes a
 * picture of the screen to target/radio61384.png and prints the rows it shows.
 * Run: mvn test -Dtest=LaunchRadio -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchRadio {

	@Test
	public void start() throws Exception {
		StationServer server = new StationServer(18343, new File("stubs/server/files"));
		server.start();
		try {
			Host host = new Host();
			Host.mediaPlaysFor(180000);
			host.bindable(new Intent("com.mivorio.dev137436.app343892.audio.action.START", null, host.app, AudioService.class), AudioService.class);
			host.bindable(new Intent("com.mivorio.dev137436.app343892.AudioCache.action.START", null, host.app, AudioCacheService.class), AudioCacheService.class);
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClassName(host.app, Radio61384.class.getName());
			Radio61384 radio = Robolectric.buildActivity(Radio61384.class, launch).setup().get();
			host.runStartedServices();
			Host.idle();

			View screen = radio.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			File png = new File("target/radio61384.png");
			png.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(png);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();

			System.out.println("Screen: " + ((Toolbar) radio.findViewById(R.id.toolbar)).getTitle() + " -> " + png.getAbsolutePath());
			RecyclerView list = radio.findViewById(R.id.recycler);
			for (int i = 0; i < list.getChildCount(); i++) {
				View row = list.getChildAt(i);
				System.out.println("  row " + i + ": " + ((TextView) row.findViewById(R.id.title)).getText()
						+ " | " + ((TextView) row.findViewById(R.id.description)).getText()
						+ (row.findViewById(R.id.play_marker).getVisibility() == View.VISIBLE ? " [current]" : ""));
			}
		} finally {
			server.stop();
		}
	}
}
