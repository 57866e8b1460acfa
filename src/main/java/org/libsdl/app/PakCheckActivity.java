/*
 * On every resume, copies a bundled pk3 asset into each game directory and builds a second pk3 of
 * patched menu files, then checks for a usable pak0.pk3. If one is found, it starts SDLActivity
 * and finishes itself; otherwise it shows an instruction screen with a retry button. The broken
 * buffer is filled by hasPak0 and read by showMissing, so the check must run before the screen is
 * built. Menu sources are taken from the game's own paks in MENU_PAKS order, and the asset tab is
 * spliced into each one.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Sprawdza, czy w katalogu gry jest poprawny pak0.pk3. Jesli tak, uruchamia
 * SDLActivity, jesli nie - pokazuje instrukcje.
 */
public class PakCheckActivity extends Activity
{
	/** Katalogi gry do sprawdzenia i instalacji pk3/menu. */
	private static final String[] GAME_DIRS = new String[] { "main" };

	/** Pliki menu, do ktorych doklejany jest tab ze stereo_tab.menu. */
	private static final String[] MENU_FILES = new String[] {
		"ui/system.menu", "ui/ingame_system.menu"
	};

	/** Paki przeszukiwane w tej kolejnosci; pierwszy znaleziony plik wygrywa. */
	private static final String[] MENU_PAKS = new String[] {
		"sp_pak4.pk3", "sp_pak3.pk3", "sp_pak2.pk3", "sp_pak1.pk3", "pak0.pk3"
	};

	/**
	 * Holds the pak0.pk3 paths that were readable but failed the zip check, one per line; it is
	 * cleared at the start of every check.
	 */
	private final StringBuilder broken = new StringBuilder();

	@Override
	protected void onResume()
	{
		super.onResume();

		// przy kazdym wznowieniu odswiez pk3 + menu
		for (String dir : GAME_DIRS) {
			// External app storage is used when available, falling back to internal storage when
			// getExternalFilesDir returns null.
			File gdir = new File(filesDir(), dir);
			gdir.mkdirs();
			// Both packs are rebuilt before the check, so they are refreshed whether or not
			// pak0.pk3 is present.
			installOwnPk3(gdir);
			installMenus(gdir);
		}
		if (hasPak0())
		{
			startActivity(new Intent(this, SDLActivity.class));
			// Finishing removes this activity, so it is not left behind the game.
			finish();
			return;
		}
		showMissing();
	}

	private File filesDir()
	{
		File d = getExternalFilesDir(null);
		return (d != null) ? d : getFilesDir();
	}

	private boolean hasPak0()
	{
		// pak0.pk3 istnieje I jest czytelnym zipem zawierajacym maps/assault.bsp.
		// Czytelne, ale uszkodzone paki trafiaja do listy broken.
		broken.setLength(0);
		boolean has = false;
		for (String dir : GAME_DIRS)
		{
			File f = new File(filesDir(), dir + "/pak0.pk3");
			// A missing or unreadable file is skipped without being listed, so the message then
			// reports the pak as absent rather than broken.
			if (!f.canRead())
				continue;
			boolean ok = false;
			try (ZipFile zip = new ZipFile(f))
			{
				ok = zip.getEntry("maps/assault.bsp") != null;
			}
			catch (IOException e)
			{
				ok = false;
			}
			if (ok)
			{
				has = true;
			}
			else
			{
				broken.append(dir).append("/pak0.pk3\n");
			}
		}
		return has;
	}

	/** Kopiuje zz~stereo.pk3 z assetow do katalogu gry. */
	private void installOwnPk3(File gdir)
	{
		File out = new File(gdir, "zz~stereo.pk3");
		// Deleting first means that if the asset cannot be opened, no old copy is left in place.
		out.delete();
		try (InputStream in = getAssets().open("zz~stereo.pk3");
			 OutputStream ostream = new FileOutputStream(out))
		{
			byte[] buffer = new byte[16384];
			int read;
			while ((read = in.read(buffer)) > 0)
				ostream.write(buffer, 0, read);
		}
		catch (IOException ignored)
		{
			// A copy that fails partway is removed, so the game never loads a truncated pk3.
			out.delete();
		}
	}

	/** Czyta menu z pakow gry i skleja je z tabem ze stereo_tab.menu
	    w zz~menus.pk3. */
	private void installMenus(File gdir)
	{
		File out = new File(gdir, "zz~menus.pk3");
		out.delete();

		String tab;
		try (InputStream in = getAssets().open("stereo_tab.menu"))
		{
			tab = new String(readAll(in), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			// Without the tab asset no menu pack is written, and the old one is already deleted.
			return;
		}

		try (ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(out)))
		{
			for (String entry : MENU_FILES)
			{
				String src = readFromPaks(gdir, entry);
				if (src == null)
					continue;
				// tab wstawiany przed przedostatnia klamra zamykajaca
				int last = src.lastIndexOf('}');
				// Example: for "A{B{C}}", last is 6 and prev is 5, so the result is "A{B{C", then
				// the tab, then "}}"; the tab lands before the second-to-last brace.
				int prev = (last > 0) ? src.lastIndexOf('}', last - 1) : -1;
				// Sources with fewer than two closing braces are left out of the pack.
				if (prev < 0)
					continue;
				String menu = src.substring(0, prev) + "\n" + tab + "\n" + src.substring(prev);
				zout.putNextEntry(new ZipEntry(entry));
				zout.write(menu.getBytes(StandardCharsets.UTF_8));
				zout.closeEntry();
			}
		}
		catch (IOException e)
		{
			// On any write error the partly written archive is removed.
			out.delete();
		}
	}

	private static String readFromPaks(File gdir, String entry)
	{
		// Returns the entry from the first pak that holds it; unreadable or corrupt paks are
		// skipped, and null means that no pak has the entry.
		for (String pak : MENU_PAKS)
		{
			File f = new File(gdir, pak);
			if (!f.canRead())
				continue;
			try (ZipFile zip = new ZipFile(f))
			{
				ZipEntry e = zip.getEntry(entry);
				if (e == null)
					continue;
				try (InputStream in = zip.getInputStream(e))
				{
					return new String(readAll(in), StandardCharsets.UTF_8);
				}
			}
			catch (IOException ignored)
			{
			}
		}
		return null;
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[16384];
		int read;
		while ((read = in.read(buffer)) > 0)
			out.write(buffer, 0, read);
		return out.toByteArray();
	}

	private void showMissing()
	{
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER);
		root.setBackgroundColor(Color.BLACK);
		// Converts 24 dp to pixels; at a density of 2.0 this gives 48.
		int pad = (int) (24 * getResources().getDisplayMetrics().density);
		root.setPadding(pad, pad, pad, pad);

		TextView txt = new TextView(this);
		txt.setTextColor(Color.WHITE);
		txt.setTextSize(16);
		txt.setGravity(Gravity.CENTER);
		// The broken-file text is shown only when hasPak0 listed at least one path.
		txt.setText((broken.length() > 0
			? "Plik pak0.pk3 jest uszkodzony lub niekompletny (nieczytelny zip albo brak maps/assault.bsp):\n" + broken
				+ "Skopiuj go ponownie.\n\n"
			: "Brak pliku pak0.pk3.\n\n")
			+ "Skopiuj pak0.pk3 (i sp_pak1.pk3...) z oryginalnej gry do:\n"
			+ filesDir() + "/main/\n\nPotem wróć tutaj.");
		txt.setTextIsSelectable(true);

		Button btn = new Button(this);
		btn.setText("Sprawdź ponownie");
		// Reruns the whole install-and-check sequence.
		btn.setOnClickListener(v -> onResume());

		root.addView(txt, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		root.addView(btn);
		setContentView(root);
	}
}
