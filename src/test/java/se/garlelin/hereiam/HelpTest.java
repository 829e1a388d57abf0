/*
 * Robolectric tests of the help and rating flow on the main screen: the help pager and its pages,
 * help opening on the first start only, the rating prompt at given start counts, the changelog
 * after an upgrade, and the feedback mail. Before each start, the start count is set in the
 * rate_app preferences and ShadowAlertDialog is reset, so the latest dialog belongs to that start.
 * installMarket makes a store activity resolve MARKET, so the rating paths can open it.
 */
package se.garlelin.hereiam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	/**
	 * The store page the rating prompt must open.
	 */
	private static final Uri MARKET = Uri.parse("market://details?id=se.garlelin.hereiam");

	private static SharedPreferences prefs(String name) {
		return TestSupport.app().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** The phone has an app store that opens the app's page. */
	private static void installMarket() {
		ResolveInfo market = new ResolveInfo();
		market.activityInfo = new ActivityInfo();
		market.activityInfo.packageName = "com.example.store";
		market.activityInfo.name = "com.example.store.Details";
		// Registers the activity for exactly this VIEW intent on MARKET.
		shadowOf(TestSupport.app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, MARKET), market);
	}

	/** Starts the main screen after the given number of earlier starts. */
	private static QuickSendActivity startAfter(int starts) {
		// num_starts counts the starts before this one, so 14 sets up the fifteenth.
		prefs("rate_app").edit().putInt("num_starts", starts).commit();
		ShadowAlertDialog.reset();
		return Robolectric.buildActivity(QuickSendActivity.class).setup().get();
	}

	private static void assertDialogTitle(int title) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no dialog", dialog);
		assertEquals(TestSupport.app().getText(title), shadowOf(dialog).getTitle());
	}

	@Test
	public void menuHelpShowsPagesWithAboutAndChangelog() {
		QuickSendActivity quickSend = Robolectric.buildActivity(QuickSendActivity.class).setup().get();
		shadowOf(quickSend).clickMenuItem(R.id.itemHelp);
		Intent started = shadowOf(quickSend).getNextStartedActivity();
		FragmentTabsPager help = Robolectric.buildActivity(FragmentTabsPager.class, started).setup().get();

		PagerAdapter pages = help.pager.getAdapter();
		// Seven pages, with About at index 5 and the changelog at 6.
		assertEquals(7, pages.getCount());
		assertEquals(help.getString(R.string.help_about_header), pages.getPageTitle(5));
		assertEquals(help.getString(R.string.help_changelog_header), pages.getPageTitle(6));
		help.pager.setCurrentItem(6);
		// Idling lets the pager create the page's views before they are looked up.
		ShadowLooper.idleMainLooper();
		TextView about = (TextView) help.findViewById(R.id.tvAbout);
		assertTrue(about.getText().toString(), about.getText().toString().contains("1.0"));
		// Inside the help pager the rate block is hidden.
		assertEquals(View.GONE, help.findViewById(R.id.rateApp).getVisibility());
	}

	@Test
	public void helpPagesComeBackAfterRotation() {
		// recreate rebuilds the activity as after a rotation; page 6 must still create its views.
		FragmentTabsPager help = Robolectric.buildActivity(FragmentTabsPager.class).setup().recreate().get();
		help.pager.setCurrentItem(6);
		ShadowLooper.idleMainLooper();
		assertNotNull(help.findViewById(R.id.tvAbout));
	}

	@Test
	public void helpOpensOnFirstStartOnly() {
		installMarket();
		QuickSendActivity first = startAfter(0);
		assertEquals(FragmentTabsPager.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
		// Reuses whatever count the first start left behind, so the second start must open no
		// help.
		assertNull(shadowOf(startAfter(prefs("rate_app").getInt("num_starts", 0))).getNextStartedActivity());
	}

	@Test
	public void rateNowOnFifteenthStartOpensStorePage() {
		installMarket();
		QuickSendActivity activity = startAfter(14);
		assertDialogTitle(R.string.rate_app_header);
		TestSupport.clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(MARKET, store.getData());
		// Choosing to rate now also stops later prompts.
		assertTrue(prefs("rate_app").getBoolean("never_rate", false));
	}

	@Test
	public void rateLaterAsksAgainAfterThirtyFiveStartsUntilNever() {
		installMarket();
		startAfter(14);
		// Neutral (later) leaves never_rate unset, so start 35 asks again; negative then sets it,
		// and start 70 shows nothing.
		TestSupport.clickLatestDialog(AlertDialog.BUTTON_NEUTRAL);
		assertFalse(prefs("rate_app").getBoolean("never_rate", false));

		startAfter(34);
		assertDialogTitle(R.string.rate_app_header);
		TestSupport.clickLatestDialog(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(prefs("rate_app").getBoolean("never_rate", false));

		startAfter(69);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void changelogShowsOnceAfterUpgradeAndOffersRatingUntilDeclined() {
		installMarket();
		// A lastVersion older than the app makes the changelog show, here with a rating offer
		// whose negative button declines for good.
		prefs("changelog").edit().putString("lastVersion", "0.9").commit();
		startAfter(5);
		assertDialogTitle(R.string.help_changelog_header);
		TestSupport.clickLatestDialog(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(prefs("rate_app").getBoolean("never_rate", false));
		startAfter(6);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Marking the upgrade again shows the changelog once more, but with never_rate set the
		// rate block and the negative button are hidden.
		prefs("changelog").edit().putString("lastVersion", "0.9").commit();
		startAfter(7);
		AlertDialog changelog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(View.GONE, changelog.findViewById(R.id.rateApp).getVisibility());
		assertEquals(View.GONE, changelog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
	}

	@Test
	public void feedbackOpensMailWithVersionAndDeviceInfo() {
		QuickSendActivity activity = Robolectric.buildActivity(QuickSendActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.itemFeedback);
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		String text = Uri.decode(mail.getData().toString());
		// The decoded mailto holds " 1.0" just before the body and the Android line built by
		// AppInitializer.getDeviceInfo.
		assertTrue(text, text.contains(" 1.0&body=") && text.contains("Android: " + Build.VERSION.RELEASE));
	}
}
