/*
 * Starts the app with Robolectric standing in for the Android host:
 *   mvn -B -q test -Dtest=Launcher -Dpaks=DIR
 * copies the files of DIR into the game folder main/ as a user copying paks onto the device
 * would, starts the manifest's launcher activity, and prints what the user sees, the game
 * folder's files and the menus that the game will load from zz~menus.pk3. Not named *Test, so
 * the test run skips it.
 */
package org.libsdl.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Launcher
{
	static Context context()
	{
		return RuntimeEnvironment.getApplication();
	}

	static File gameDir()
	{
		File dir = new File(context().getExternalFilesDir(null), "main");
		dir.mkdirs();
		return dir;
	}

	/** Starts the activity that the manifest's MAIN/LAUNCHER intent filter names. */
	static Activity launch() throws Exception
	{
		Intent start = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		Class<? extends Activity> cls = Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, start).setup().get();
	}

	/** The class name of the activity that the given one started, or null. */
	static String started(Activity activity)
	{
		Intent next = shadowOf(activity).getNextStartedActivity();
		return (next == null) ? null : next.getComponent().getClassName();
	}

	/** The texts of the screen's views, buttons included, one per line. */
	static String screen(View view)
	{
		if (view instanceof TextView)
			return ((TextView) view).getText() + "\n";
		StringBuilder text = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			text.append(screen(((ViewGroup) view).getChildAt(i)));
		return text.toString();
	}

	@Test
	public void start() throws Exception
	{
		File main = gameDir();
		String paks = System.getProperty("paks");
		for (File f : (paks == null) ? new File[0] : new File(paks).listFiles())
			Files.copy(f.toPath(), new File(main, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		Activity activity = launch();
		String next = started(activity);
		System.out.println((next != null) ? "Started " + next : screen(activity.getWindow().getDecorView()));
		System.out.println("main/: " + Arrays.toString(main.list()));
		try (ZipFile menus = new ZipFile(new File(main, "zz~menus.pk3")))
		{
			for (ZipEntry e : Collections.list(menus.entries()))
				System.out.println("zz~menus.pk3 " + e.getName() + ":\n"
					+ new String(menus.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
