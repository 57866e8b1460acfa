/*
 * Robolectric tests of the pak check that runs at launch. Each test prepares the game folder main/
 * through Launcher.gameDir, writing zips with pak or raw bytes, then starts the launcher activity
 * through Launcher.launch. It then checks what that activity started, the texts on its screen, or
 * the files it left in main/.
 */
package org.libsdl.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PakCheckActivityTest
{
	/** Writes a zip into the game folder, its entries given as name, text pairs. */
	private static void pak(String name, String... entries) throws IOException
	{
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(Launcher.gameDir(), name))))
		{
			// Entries are read in name, text pairs, so an odd count makes entries[i + 1] throw
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < entries.length; i += 2)
			{
				zip.putNextEntry(new ZipEntry(entries[i]));
				zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	@Test
	public void launcherOpensPakCheck() throws Exception
	{
		assertEquals(PakCheckActivity.class, Launcher.launch().getClass());
	}

	@Test
	public void goodPak0StartsGame() throws Exception
	{
		// A zip holding maps/assault.bsp counts as a good pak0, while one holding only
		// maps/other.bsp is shown as broken in brokenPak0IsListed.
		pak("pak0.pk3", "maps/assault.bsp", "bsp");
		Activity activity = Launcher.launch();
		assertEquals(SDLActivity.class.getName(), Launcher.started(activity));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void missingPak0ShowsInstructionsAndRetryStartsGame() throws Exception
	{
		Activity activity = Launcher.launch();
		String screen = Launcher.screen(activity.getWindow().getDecorView());
		assertTrue(screen, screen.startsWith("Brak pliku pak0.pk3."));
		assertNull(Launcher.started(activity));

		pak("pak0.pk3", "maps/assault.bsp", "bsp");
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The button is found by position, as the second child of the first view in the content
		// frame, so reordering that layout breaks this lookup.
		Button retry = (Button) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
		assertEquals("Sprawdź ponownie", retry.getText().toString());
		retry.performClick();
		assertEquals(SDLActivity.class.getName(), Launcher.started(activity));
	}

	@Test
	public void brokenPak0IsListed() throws Exception
	{
		// The first broken case is a file that is not a zip at all.
		Files.write(new File(Launcher.gameDir(), "pak0.pk3").toPath(), "not a zip".getBytes());
		String notZip = Launcher.screen(Launcher.launch().getWindow().getDecorView());
		// The second broken case is a readable zip that lacks maps/assault.bsp, and both cases
		// must produce the same message.
		pak("pak0.pk3", "maps/other.bsp", "bsp");
		String noMap = Launcher.screen(Launcher.launch().getWindow().getDecorView());
		for (String screen : new String[] { notZip, noMap })
			assertTrue(screen, screen.startsWith("Plik pak0.pk3 jest uszkodzony")
				&& screen.contains("):\nmain/pak0.pk3\nSkopiuj go ponownie.") && screen.contains("Sprawdź ponownie"));
	}

	@Test
	public void ownPk3IsCopiedFreshOnResume() throws Exception
	{
		File own = new File(Launcher.gameDir(), "zz~stereo.pk3");
		// The bytes "old" play a stale copy, and launching must overwrite them with the asset's
		// bytes.
		Files.write(own.toPath(), "old".getBytes());
		Launcher.launch();
		try (InputStream asset = Launcher.context().getAssets().open("zz~stereo.pk3"))
		{
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(own.toPath()));
		}
	}

	@Test
	public void menusTakeFirstPakAndSpliceTab() throws Exception
	{
		// The corrupt sp_pak4 must be skipped without failing, and sp_pak1's menu must win over
		// pak0's.
		Files.write(new File(Launcher.gameDir(), "sp_pak4.pk3").toPath(), "corrupt".getBytes());
		pak("sp_pak1.pk3", "ui/system.menu", "A{B{C}}", "ui/ingame_system.menu", "one}");
		pak("pak0.pk3", "ui/system.menu", "P{Q}}", "ui/ingame_system.menu", "X{Y}}");
		String tab;
		try (InputStream asset = Launcher.context().getAssets().open("stereo_tab.menu"))
		{
			tab = new String(asset.readAllBytes(), StandardCharsets.UTF_8);
		}
		Launcher.launch();
		try (ZipFile menus = new ZipFile(new File(Launcher.gameDir(), "zz~menus.pk3")))
		{
			assertEquals(1, menus.size());
			// Splicing is traced here: "A{B{C}}" becomes "A{B{C\n" + tab + "\n}}", so the tab goes
			// in before the last two closing braces.
			assertEquals("A{B{C\n" + tab + "\n}}",
				new String(menus.getInputStream(menus.getEntry("ui/system.menu")).readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
