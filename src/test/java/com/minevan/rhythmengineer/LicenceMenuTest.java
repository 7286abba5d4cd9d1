/*
 * Menu tests: the licence item shows the server's refusal, and a package with no readable signer
 * is reported. Help shows the version and opens the manual page, and the social page item opens a
 * web page. Exit asks first, and only "yes" ends the process; the test sees the exit through a
 * trapping security manager.
 */
package com.minevan.rhythmengineer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import trap.ExitTrap;

public class LicenceMenuTest extends AppTest {

	private static MenuItem item(MainActivity activity, int id) {
		// Builds and prepares the menu as the system would, since visibility and titles are set
		// while preparing.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu.findItem(id);
	}

	@Test
	public void licenseItemShowsTheRefusalAndAnUnsignedPackageIsReported() {
		MainActivity activity = start();
		// start drained the licence task, so the server's answer is already stored.
		assertTrue(MainActivity.licenseChecked);
		MenuItem license = item(activity, R.id.license);
		assertTrue(license.isVisible());
		assertEquals("DENY - NOT_LICENSED", license.getTitle().toString());
		// Under the test runner the package has no readable signer, so the refusal replaces the
		// licence status.
		activity.licenseHelper.checkSignatures(activity);
		assertEquals("DENY - NOT_SIGNED", MainActivity.licenseStatus);
	}

	@Test
	public void helpShowsTheVersionAndOpensTheManual() {
		MainActivity activity = start();
		assertEquals("Help v1.0", item(activity, R.id.manual).getTitle().toString());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.manual));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.vendor.example/manuals/app_manual.php", intent.getDataString());
	}

	@Test
	public void facebookOpensTheWebPageWithoutTheFacebookApp() {
		MainActivity activity = start();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.fbpage));
		assertEquals("https://www.facebook.com/apppage/", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void exitAsksAndEndsTheProcessOnlyOnYes() {
		MainActivity activity = start();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.exit));
		answer("Are you sure you want to exit?", DialogInterface.BUTTON_NEGATIVE);
		// After "no" the activity keeps running.
		assertFalse(activity.isFinishing());

		ExitTrap trap = new ExitTrap();
		SecurityManager previous = System.getSecurityManager();
		// The trap is installed only around the "yes" click; the catch absorbs a RuntimeException
		// thrown out of that click, and finally restores the previous manager in every case.
		System.setSecurityManager(trap);
		try {
			activity.onOptionsItemSelected(new RoboMenuItem(R.id.exit));
			answer("Are you sure you want to exit?", DialogInterface.BUTTON_POSITIVE);
		} catch (RuntimeException trapped) {
		} finally {
			System.setSecurityManager(previous);
		}
		// The trap must have seen exit status 0.
		assertEquals(0, trap.status);
	}
}
