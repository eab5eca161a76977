/*
 * Runs as a JUnit test, not a main method, so the README start gets Robolectric's Android runtime.
 * The server must exist before its URLs are written into ScanFragment's static fields.
 */
package com.zenravik.totalantivirusscannerandremover;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zenravik.totalantivirusscannerandremover.fragment.ScanFragment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import virustotal.VirusTotalServer;

/**
 * The README's start: runs MainActivity in its host, Robolectric, with the scan and report URLs
 * pointed at the VirusTotal stand-in, and draws the window into target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		VirusTotalServer server = new VirusTotalServer();
		ScanFragment.api_url_scan = server.url("/vtapi/v2/file/scan");
		ScanFragment.api_url_report = server.url("/vtapi/v2/file/report");
		View window = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; a zero width or height would make
		// createBitmap throw. The class's native graphics mode makes draw produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream fails if target does
		// not exist.
		File screen = new File("target/screen.png");
		// try-with-resources closes the stream even if compress fails; PNG is lossless, so the
		// quality of 100 has no effect.
		try (FileOutputStream out = new FileOutputStream(screen)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + screen.getAbsolutePath());
	}
}
