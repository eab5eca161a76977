/*
 * Drives the scan flow against a local VirusTotalServer. Each test writes a test file under
 * external storage, starts MainActivity, picks the file through the folder dialogs and runs the
 * main looper until the HTTP callbacks arrive. The helpers build on each other: pickFile opens the
 * picker, scoreDialog waits for the result dialog, and click presses one of its buttons. Error
 * cases swap ScanFragment's static URL fields for a server that refuses requests, a wrong endpoint
 * or a server that never saw the file.
 */
package com.zenravik.totalantivirusscannerandremover.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zenravik.totalantivirusscannerandremover.MainActivity;
import com.zenravik.totalantivirusscannerandremover.R;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import virustotal.VirusTotalServer;

@RunWith(RobolectricTestRunner.class)
public class ScanFragmentTest {
	/**
	 * One server engine matches this content in full and another matches a part of it, so a report
	 * on this file counts 2 of 4.
	 */
	private static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
	private VirusTotalServer server;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private File file;

	@Before
	public void setUp() throws Exception {
		server = new VirusTotalServer();
		// The URL fields are static, so each test sets them again before the activity starts.
		ScanFragment.api_url_scan = server.url("/vtapi/v2/file/scan");
		ScanFragment.api_url_report = server.url("/vtapi/v2/file/report");
		file = new File(Environment.getExternalStorageDirectory(), "DIR/eicar.com");
		// The folder is made first because Files.write does not create parent folders.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), EICAR.getBytes());
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Looks the name up among the dialog's items, so the click does not depend on the listing's
	 * order.
	 */
	private static void choose(String name) {
		ShadowAlertDialog picker = shadowOf(latestDialog());
		picker.clickOnItem(Arrays.asList(picker.getItems()).indexOf(name));
	}

	/**
	 * Runs the main looper, where AsyncHttpClient delivers its callbacks, a second of its clock at a
	 * time, until the condition holds.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 200 rounds, each advancing the looper one second of fake time and sleeping 50 ms
		// of real time so the HTTP client's threads can progress. That is about 10 real seconds
		// before the final assert fails.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
			Thread.sleep(50);
		}
		assertTrue(condition.call());
	}

	private static void waitForToast(String text) throws Exception {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Picks the test file from the storage button's folder, going up and back in on the way. */
	private void pickFile() {
		activity.findViewById(R.id.btn_scan_sdcard).performClick();
		// The storage picker opens inside DIR, as buttonsOpenThePickerAtTheirFolders checks, so
		// ".." leads to the storage folder and "DIR" leads back.
		choose("..");
		choose("DIR");
		choose("eicar.com");
	}

	private AlertDialog scoreDialog() throws Exception {
		pickFile();
		// The result dialog is known by its virus_percent view; the picker dialogs before it have
		// no such view.
		waitFor(() -> latestDialog().findViewById(R.id.virus_percent) != null);
		return latestDialog();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs the work the click posted, so its toast or started activity exists before
		// the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void buttonsOpenThePickerAtTheirFolders() {
		activity.findViewById(R.id.btn_scan_sdcard).performClick();
		// The storage folder path is built with doubled slashes, which File normalises away, so
		// the expected title goes through File too.
		assertEquals(new File(Environment.getExternalStorageDirectory() + "//DIR//").getPath(), shadowOf(latestDialog()).getTitle());
		activity.findViewById(R.id.btn_scan_apk).performClick();
		assertEquals("/system/app", shadowOf(latestDialog()).getTitle());
		activity.findViewById(R.id.btn_scan_root).performClick();
		assertEquals("/", shadowOf(latestDialog()).getTitle());
	}

	@Test
	public void chosenFileShowsTheStandInsScore() throws Exception {
		AlertDialog score = scoreDialog();
		assertEquals("Virus Scanner Score", shadowOf(score).getTitle());
		// Worked example: EicarFull and EicarName match while ElfScan and ScriptScan do not, so
		// positives is 2 of total 4, shown as "2 / 4" and "50 %".
		assertEquals("Security Percent : 50 %", ((TextView) score.findViewById(R.id.virus_percent)).getText().toString());
		assertEquals("Antivirus Provider : 4", ((TextView) score.findViewById(R.id.virus_total)).getText().toString());
		assertEquals("Detection ratio : 2 / 4", ((TextView) score.findViewById(R.id.virus_positives)).getText().toString());
	}

	@Test
	public void infoOpensTheReportPage() throws Exception {
		click(scoreDialog(), AlertDialog.BUTTON_POSITIVE);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse(ScanFragment.permalink), intent.getData());
		// The permalink comes from the server's answer, which points at the server's own
		// /file/<sha256>/analysis/ path.
		assertTrue(ScanFragment.permalink.startsWith(server.url("/file/")));
	}

	@Test
	public void deleteRemovesTheFileOrSaysItFailed() throws Exception {
		click(scoreDialog(), AlertDialog.BUTTON_NEUTRAL);
		assertFalse(file.exists());
		assertEquals("Delete file virus is successfully...", ShadowToast.getTextOfLatestToast());

		// The file is written again for a second scan; deleting it after the score appears makes
		// the delete button's removal fail.
		Files.write(file.toPath(), EICAR.getBytes());
		AlertDialog score = scoreDialog();
		file.delete();
		click(score, AlertDialog.BUTTON_NEUTRAL);
		assertEquals("Delete file virus is fail..., Please try again later.", ShadowToast.getTextOfLatestToast());
	}

	/** A server that holds each request until the latch is released, then refuses it. */
	private static NanoHTTPD refusing(final CountDownLatch release) throws Exception {
		// Port 0 lets the system pick a free port, which getListeningPort reads back.
		NanoHTTPD refusing = new NanoHTTPD("127.0.0.1", 0) {
			@Override
			public Response serve(IHTTPSession session) {
				try {
					// Holding the request keeps the upload in flight so the test can see the
					// spinner; the ten-second bound keeps a latch that is never released from
					// blocking the server thread forever.
					release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				// The 403 answer is what the scan flow sees as a refused request.
				return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "");
			}
		};
		// Passing true makes the server threads daemons, so they never keep the JVM alive.
		refusing.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
		return refusing;
	}

	@Test
	public void scanErrorsShowTheirToasts() throws Exception {
		final CountDownLatch release = new CountDownLatch(1);
		NanoHTTPD refusing = refusing(release);
		String refusingUrl = "http://127.0.0.1:" + refusing.getListeningPort() + "/";
		View spinner = activity.findViewById(R.id.progressBar1);

		ScanFragment.api_url_scan = refusingUrl;
		pickFile();
		// The spinner shows while the upload is held; counting down then lets the refusal through.
		waitFor(() -> spinner.getVisibility() == View.VISIBLE);
		release.countDown();
		waitForToast("Upload File Problem. Please try again later");
		assertEquals(View.GONE, spinner.getVisibility());

		// Uploading to the report path gets response_code 0 with no sha256 or permalink, which the
		// test expects to surface as [01].
		ScanFragment.api_url_scan = server.url("/vtapi/v2/file/report");
		pickFile();
		waitForToast("API Problem [01]. Please try again later");

		ScanFragment.api_url_scan = server.url("/vtapi/v2/file/scan");
		// Here the upload succeeds but the report request is refused with 403, which the test
		// expects as [02].
		ScanFragment.api_url_report = refusingUrl;
		pickFile();
		waitForToast("API Problem [02]. Please try again later");

		// This fresh server never received the upload, so its report answers response_code 0,
		// which the test expects as [03].
		VirusTotalServer empty = new VirusTotalServer();
		ScanFragment.api_url_report = empty.url("/vtapi/v2/file/report");
		pickFile();
		waitForToast("API Problem [03]. Please try again later");
		assertEquals(View.GONE, spinner.getVisibility());
		empty.stop();
		refusing.stop();
	}

	@Test
	public void leavingTheScreenMidUploadShowsNothing() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		NanoHTTPD refusing = refusing(release);
		ScanFragment.api_url_scan = "http://127.0.0.1:" + refusing.getListeningPort() + "/";
		View spinner = activity.findViewById(R.id.progressBar1);
		pickFile();
		waitFor(() -> spinner.getVisibility() == View.VISIBLE);
		// The activity is destroyed while the upload is held; the refusal that follows must still
		// hide the spinner but show no toast at all.
		controller.pause().stop().destroy();
		release.countDown();
		waitFor(() -> spinner.getVisibility() == View.GONE);
		assertNull(ShadowToast.getTextOfLatestToast());
		refusing.stop();
	}
}
