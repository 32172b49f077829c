/*
 * Robolectric tests for the GetUrl and GetUrl1 activation screens, the UrlAndPwd form and
 * UrlDatabaseHelper. The screens read device.xml from the host's own file system, so writeDevice
 * creates it and removeDevice deletes it, together with only those folders the test created.
 * refused drives either screen's form. An empty field must give a toast. A real entry must then
 * bring a "Verify failed!" alert whose message starts with up_fail and "(" and names the refusal,
 * and the activity must stay open.
 */
package com.obnotor.www;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.valvivia.fbreader.TestBooks;
import org.valvivia.zlibrary.ui.android.R;

/** The Adobe ID screens (they read the host's /mnt/sdcard/.adobe-digital-editions) and the code store. */
@RunWith(RobolectricTestRunner.class)
public class AdobeIdTest {
	private static final File SDCARD = new File("/mnt/sdcard");
	private static final File ADE = new File(SDCARD, ".adobe-digital-editions");
	private static final String EMPTY = "Please enter your Adobe ID and password.";
	private File created;	// the outermost folder this test made, removed afterwards

	private void writeDevice() throws Exception {
		// SDCARD if it was missing, else ADE if that was missing, else null, in which case only
		// device.xml is removed afterwards.
		created = !SDCARD.exists() ? SDCARD : !ADE.exists() ? ADE : null;
		ADE.mkdirs();
		try (FileWriter w = new FileWriter(new File(ADE, "device.xml"))) {
			// The fingerprint FpTest123 is what getUrlActivationIsRefused expects in the store's
			// address.
			w.write("<adept:deviceInfo xmlns:adept=\"http://ns.adobe.com/adept\">\n<adept:fingerprint>FpTest123</adept:fingerprint>\n</adept:deviceInfo>\n");
		}
	}

	@After
	public void removeDevice() {
		// File.delete fails on a nonempty directory, so the file goes first, then ADE, then
		// SDCARD.
		new File(ADE, "device.xml").delete();
		if (created != null) {
			ADE.delete();
			if (created == SDCARD) {
				SDCARD.delete();
			}
		}
	}

	private static void fill(Activity a, String id, String pwd) {
		((EditText) a.findViewById(R.id.up_verify_edit)).setText(id);
		((EditText) a.findViewById(R.id.up_pwd_edit)).setText(pwd);
		a.findViewById(R.id.up_ok_btn).performClick();
	}

	/** The form refuses empty fields, then the licence server's refusal shows as "Verify failed!" with its reason. */
	private static void refused(Activity a) {
		fill(a, "", "secret");
		assertEquals(EMPTY, ShadowToast.getTextOfLatestToast());
		fill(a, "reader@example.com", "secret");
		// The refusal comes after the click, so the latest alert is polled for up to 5000 ms.
		assertTrue(TestBooks.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Verify failed!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()), 5000));
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// The full message is the assertion's text, so a mismatch shows what arrived.
		assertTrue(message, message.startsWith(a.getString(R.string.up_fail) + "(") && message.contains("activation refused"));
		assertFalse(a.isFinishing());
	}

	@Test
	public void getUrlActivationIsRefused() throws Exception {
		writeDevice();
		// the store's own entry on the launcher
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// Picks the launcher entry whose class is GetUrl; get() throws if the manifest gives it
		// none.
		ResolveInfo store = pm.queryIntentActivities(launcher, 0).stream()
				.filter(r -> r.activityInfo.name.equals(GetUrl.class.getName())).findFirst().get();
		assertEquals("Book store", store.loadLabel(pm).toString());
		// The launcher intent is made explicit for that entry.
		GetUrl a = Robolectric.buildActivity(GetUrl.class, launcher.setClassName(store.activityInfo.packageName, store.activityInfo.name)).setup().get();
		// the store's address carries the device's fingerprint
		assertTrue(a.uri.toString(), a.uri.toString().contains("pwsdid=FpTest123&"));
		refused(a);
	}

	@Test
	public void getUrl1ActivationIsRefused() throws Exception {
		writeDevice();
		refused(Robolectric.buildActivity(GetUrl1.class).setup().get());
	}

	@Test
	public void withoutDeviceFileBothScreensAlertThenClose() {
		// Holds only because removeDevice deleted the file after any earlier test.
		assertFalse(new File(ADE, "device.xml").exists());
		for (Class<? extends Activity> screen : new Class[] { GetUrl.class, GetUrl1.class }) {
			Activity a = Robolectric.buildActivity(screen).setup().get();
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(alert.isShowing());
			assertTrue(shadowOf(alert).getMessage().toString().contains("device.xml"));
			// No form is shown when device.xml is missing.
			assertNull(a.findViewById(R.id.up_ok_btn));
			alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Runs what the click queued before isFinishing is checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(screen.getSimpleName(), a.isFinishing());
		}
	}

	@Test
	public void urlAndPwdReturnsIdAndPasswordOrCancel() {
		UrlAndPwd a = Robolectric.buildActivity(UrlAndPwd.class).setup().get();
		fill(a, "reader@example.com", "");
		assertEquals(EMPTY, ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		fill(a, "reader@example.com", "secret");
		assertTrue(a.isFinishing());
		assertEquals(1, shadowOf(a).getResultCode());	// UrlAndPwd's own RESULT_OK
		Intent result = shadowOf(a).getResultIntent();
		assertEquals("reader@example.com", result.getStringExtra("verify"));
		assertEquals("secret", result.getStringExtra("pwd"));

		UrlAndPwd b = Robolectric.buildActivity(UrlAndPwd.class).setup().get();
		b.findViewById(R.id.up_cancel_btn).performClick();
		assertTrue(b.isFinishing());
		// Cancel also finishes the form, with "cancel" in place of an ID.
		assertEquals("cancel", shadowOf(b).getResultIntent().getStringExtra("verify"));
	}

	@Test
	public void urlDatabaseStoresCodes() {
		UrlDatabaseHelper db = new UrlDatabaseHelper(RuntimeEnvironment.getApplication());
		db.open();	// on a new database file, then again while the helper holds it open
		assertTrue(db.insert("code-1") > 0);
		// A second open on the open helper must not stop inserts from working.
		db.open();
		assertTrue(db.insert("code-2") > 0);
		try (Cursor c = db.getAllCodes()) {
			assertEquals(2, c.getCount());
			// The last row is the second insert, so rows come back in insertion order.
			c.moveToLast();
			assertEquals("code-2", c.getString(c.getColumnIndexOrThrow(UrlDatabaseHelper.RANDOM_CODE)));
		}
		db.close();
	}
}
