/*
 * Robolectric tests drive AppUpdater against a local UpdateServer that serves the .apk files each
 * test writes into a temporary releases folder. A test fakes the installed plugin version in the
 * shadow package manager, writes release files, points updater.serverUrl at the server, calls
 * checkUpdate and idles the main looper so the posted dialog or toast appears. The assertions then
 * check the alert dialog, the toast text, the bytes saved in the downloads folder and the install
 * intent.
 */
package com.plugin.update;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private Activity activity;
	private AppUpdater updater;
	private UpdateServer server;
	private File releases;
	private File downloads;

	@Before
	public void setUp() throws Exception {
		releases = temp.newFolder("releases");
		downloads = temp.newFolder("downloads");
		// The field is static, so each test points it at its own fresh folder; a value left from
		// an earlier test would name a temporary folder that has already been deleted.
		AppUpdater.path = downloads.getPath() + "/";
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		updater = new AppUpdater(activity);
	}

	@After
	public void tearDown() {
		if (server != null)
			server.stop();
	}

	private void serve(File folder) throws Exception {
		// Port 0 lets the system pick a free port, and updateUrl reads back the port actually
		// bound.
		server = new UpdateServer(0, folder);
		updater.serverUrl = server.updateUrl();
	}

	private void release(String version) throws Exception {
		// Each file holds "apk <version>", so the download test can tell from the bytes which
		// release was fetched.
		Files.write(new File(releases, version + ".apk").toPath(), ("apk " + version).getBytes());
	}

	private void installPlugin(String version) {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.chinatelecom.bestpayplugin";
		info.versionName = version;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		shadowOf(activity.getPackageManager()).installPackage(info);
	}

	private AlertDialog checkUpdate() {
		updater.checkUpdate(activity);
		// Idling runs the tasks posted to the main looper, so a dialog or toast exists before it
		// is looked up; getLatestAlertDialog gives null when none was shown.
		shadowOf(getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private AlertDialog offerUpdate() throws Exception {
		// The server picks the newest release by version order, so 1.10.0 is offered, while plain
		// string order would pick 1.9.0, the installed version.
		installPlugin("1.9.0");
		release("1.9.0");
		release("1.10.0");
		serve(releases);
		return checkUpdate();
	}

	private void click(AlertDialog dialog, int button) {
		Button shown = dialog.getButton(button);
		// A button the dialog never set up fails here, before performClick.
		assertEquals(View.VISIBLE, shown.getVisibility());
		shown.performClick();
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void newerVersionShowsUpdateDialog() throws Exception {
		AlertDialog dialog = offerUpdate();
		assertTrue(dialog.isShowing());
		assertEquals("版本更新", shadowOf(dialog).getTitle().toString());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void serverErrorShowsToast() throws Exception {
		// This folder does not exist, so the server answers with ERRORCODE 999999 and no version.
		serve(new File(temp.getRoot(), "missing"));
		assertNull(checkUpdate());
		assertEquals("获取网络异常，请检查网络连接", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noDialogWhenNothingNewerIsOffered() throws Exception {
		serve(releases);
		// The releases folder is still empty, so the server answers 000000 with no VERSION.
		assertNull("no release", checkUpdate());
		installPlugin("1.10.0");
		release("1.9.0");
		// The installed 1.10.0 is newer than the only release, 1.9.0.
		assertNull("installed is newer", checkUpdate());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void confirmDownloadsAndOpensInstaller() throws Exception {
		click(offerUpdate(), AlertDialog.BUTTON_POSITIVE);
		// The download runs off the test thread, so this loop sleeps in real time and idles the
		// looper on each pass. It waits up to 20 seconds until the progress dialog has been
		// created and closed and an activity has been started.
		long end = System.currentTimeMillis() + 20000;
		while ((updater.progressDialog == null || updater.progressDialog.isShowing()
				|| shadowOf(activity).peekNextStartedActivity() == null) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(getMainLooper()).idle();
		}
		assertFalse("progress dialog closed", updater.progressDialog.isShowing());
		File[] files = downloads.listFiles();
		// Exactly one file is expected: the download of 1.10.0, with no leftover or partial
		// copies.
		assertEquals(1, files.length);
		assertArrayEquals("apk 1.10.0".getBytes(), Files.readAllBytes(files[0].toPath()));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertEquals(Uri.fromFile(files[0]), intent.getData());
	}

	@Test
	public void cancelClosesDialog() throws Exception {
		AlertDialog dialog = offerUpdate();
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		// A cancel never creates the progress dialog, and no download begins.
		assertNull(updater.progressDialog);
		assertEquals(0, downloads.listFiles().length);
	}
}
