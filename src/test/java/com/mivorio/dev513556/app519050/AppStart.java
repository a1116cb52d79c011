package com.mivorio.dev513556.app519050;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README, "Start"), not a test: starts the app's launcher under Robolectric
 * with the stand-in stream server on loopback, opens the station named by -Dstation (default: the
 * first on the home screen), and for each screen prints its texts and writes a PNG of it to
 * target/app-start/. Run: mvn -q test -Dtest=AppStart [-Dstation=Radio263463]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		UiHost host = new UiHost();
		Activity home = host.launch().get();
		show(home, "home");

		String station = System.getProperty("station", "");
		String className = station.isEmpty()
				? home.getResources().getStringArray(R.array.station_classes)[0]
				: getClass().getPackage().getName() + "." + station;
		Activity screen = host.openStation(home, Class.forName(className)).get();
		show(screen, screen.getClass().getSimpleName());
		host.close();
	}

	private static void show(Activity activity, String name) throws Exception
	{
		System.out.println("== " + activity.getClass().getSimpleName() + " ==");
		for (String text : UiHost.texts(activity))
		{
			System.out.println("  " + text);
		}
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/app-start");
		dir.mkdirs();
		File png = new File(dir, name + ".png");
		try (OutputStream out = new FileOutputStream(png))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  (picture: " + png.getPath() + ")");
	}
}
