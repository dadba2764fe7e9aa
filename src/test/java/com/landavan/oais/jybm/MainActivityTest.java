/*
 * Runs MainActivity under Robolectric against a local HTTP update server that serves files from a
 * temporary folder, so the update check, its dialog, the download and the install can be tested
 * end to end. setUp points the AppUpdater instance's updateUrl at that server before any activity
 * starts. serve writes the properties file and the apk the server returns. Background work is
 * awaited by polling: the main looper is run, a condition is checked, and the test sleeps, failing
 * after ten seconds.
 */
package com.landavan.oais.jybm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.landavan.oais.bpmeter.BtService;
import com.landavan.oais.bpmeter.DataPacket;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static final String PKG = "com.landavan.oais.jybm";
	/**
	 * The download body; tests check only that it arrives byte for byte.
	 */
	private static final byte[] APK = {'P', 'K', 3, 4, 1, 2, 3};

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private UpdateServer server;
	private ActivityController<MainActivity> controller;

	@Before
	public void setUp() throws IOException {
		server = new UpdateServer(folder.getRoot());
		// Set before start() so the check that onCreate begins already goes to the local server.
		AppUpdater.getInstance(RuntimeEnvironment.getApplication()).updateUrl = server.updateUrl();
	}

	@After
	public void tearDown() {
		// controller stays null in tests that never start an activity.
		if (controller != null) {
			controller.destroy();
		}
		server.stop();
	}

	private void serve(int versionCode) throws IOException {
		Properties prop = new Properties();
		prop.setProperty(AppUpdater.CONFIG_KEY_VERSION_CODE, String.valueOf(versionCode));
		prop.setProperty(AppUpdater.CONFIG_KEY_VERSION_NAME, "1.1");
		prop.setProperty(AppUpdater.CONFIG_KEY_DESCRIPTION, "faster pairing");
		prop.setProperty(AppUpdater.CONFIG_KEY_APP_URL, server.baseUrl() + "/bpmeter.apk");
		// Named after the package so the server's answer to appPackageName=PKG is this file.
		FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), PKG + ".properties"));
		prop.store(out, null);
		out.close();
		Files.write(new File(folder.getRoot(), "bpmeter.apk").toPath(), APK);
	}

	private MainActivity start() {
		// setup moves the activity through create, start and resume, so onCreate's listen and
		// update check have begun when this returns.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Running the main looper carries out posted work such as runOnUiThread appends,
			// dialogs and toasts before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// The deadline is checked after the condition, so a condition met right at the limit
			// still passes.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	private static AlertDialog waitForDialog() throws InterruptedException {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void waitForToast(String text) throws InterruptedException {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static String text(MainActivity activity) {
		// setContentView made the TextView the only child of the content frame.
		TextView view = (TextView) ((android.view.ViewGroup) activity
				.findViewById(android.R.id.content)).getChildAt(0);
		return view.getText().toString();
	}

	/** The installed app and the archive at the download path, each with the given signature. */
	private static File signDownload(String installed, String archive) {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// The installed app's signature, compared against the archive's signature below.
		shadowOf(pm).getInternalMutablePackageInfo(PKG).signatures = new Signature[]{new Signature(installed)};
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		dir.mkdirs();
		File apk = new File(dir, PKG + ".apk");
		PackageInfo info = new PackageInfo();
		info.packageName = PKG;
		info.signatures = new Signature[]{new Signature(archive)};
		// The archive info is registered for the exact download path, so only a file written there
		// reports these signatures.
		shadowOf(pm).setPackageArchiveInfo(apk.getAbsolutePath(), info);
		// Maps the .apk extension so the install intent can carry the package-archive type.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("apk",
				"application/vnd.android.package-archive");
		return apk;
	}

	@Test
	public void startListensAndOffersANewerVersion() throws Exception {
		serve(2);
		MainActivity activity = start();
		// The listen state is logged during setup, so no wait is needed.
		assertTrue(text(activity).contains("state " + BtService.STATE_LISTEN));

		AlertDialog dialog = waitForDialog();
		assertEquals("发现新版本!", shadowOf(dialog).getTitle().toString());
		// The dialog message joins the version name and the description with AppUpdater.BOUNDARY.
		assertEquals("1.1" + AppUpdater.BOUNDARY + "faster pairing", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void checkToastsItsResultOnlyWhenPrompted() throws Exception {
		AppUpdater updater = AppUpdater.getInstance(RuntimeEnvironment.getApplication());
		updater.check(false);
		// A silent check has nothing to wait for, so the looper runs for a full second before
		// checking that no toast appeared.
		long end = System.currentTimeMillis() + 1000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertNull(ShadowToast.getTextOfLatestToast());

		// Nothing has been served yet, so the server answers 404 and a failure toast is expected.
		updater.check();
		waitForToast("检查失败！");

		serve(1);
		updater.check();
		waitForToast("当前为最新版！");
	}

	@Test
	public void upgradeInstallsADownloadSignedLikeTheApp() throws Exception {
		serve(2);
		File apk = signDownload("a1b2", "a1b2");
		MainActivity activity = start();
		// The positive button starts the download, which should end in an install intent for the
		// file.
		waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void upgradeDeletesADownloadSignedByAnother() throws Exception {
		serve(2);
		// Installed and archive signatures differ, so the download must be rejected.
		File apk = signDownload("a1b2", "c3d4");
		MainActivity activity = start();
		AppUpdater.getInstance(activity).check();
		waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		waitForToast("安装包下载失败！");
		// The rejected file is deleted and no install activity is started.
		assertFalse(apk.exists());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void laterFinishesTheActivity() throws Exception {
		serve(2);
		MainActivity activity = start();
		waitForDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the main looper so the click's handling is done before isFinishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void listenShowsThePeerAndItsPackets() throws Exception {
		MainActivity activity = start();
		// Reaches the server socket through private fields: activity, then service, then its
		// listen thread.
		BluetoothServerSocket serverSocket = (BluetoothServerSocket) field(
				field(field(activity, "btService"), "listenThread"), "btServerSocket");
		BluetoothDevice meter = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		// deviceConnected has the server socket accept the device and returns the socket the
		// service reads from.
		BluetoothSocket socket = shadowOf(serverSocket).deviceConnected(meter);
		waitFor(() -> text(activity).contains("state " + BtService.STATE_CONNECTED));

		byte[] frame = DataPacket.response(DataPacket.RSP_SUCCESS);
		shadowOf(socket).getInputStreamFeeder().write(frame);
		// frame[5] is the CRC, which is computed at run time, so the expected line is built from
		// the frame itself.
		String hex = String.format("read D0 C2 02 00 00 %02X", frame[5]);
		waitFor(() -> text(activity).contains(hex));
	}

	private static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
