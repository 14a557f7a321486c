/*
 * Tests MembershipActivity, which lists membership options and buys them through in-app billing,
 * here answered by StandInBillingService. The paid flag on that class decides whether a purchase
 * succeeds; tests set it and the @After resets it. Each test signs in, opens the screen, waits for
 * its list adapter and populates the rows. It then clicks a row's button and checks the started
 * activity, a dialog, the stored user or the expiry the server reports.
 */
package ch.nzz.ebalance.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import ch.nzz.ebalance.Backend;
import ch.nzz.ebalance.R;
import ch.nzz.ebalance.helpers.UrlBuilder;
import ch.nzz.ebalance.model.response.AuthInfo;

import com.android.vending.billing.StandInBillingService;

import java.io.IOException;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MembershipActivityTest {

	@Rule
	public Backend backend = new Backend();

	/**
	 * Auth info of the user signed in before each test, used to read that user back from the
	 * server.
	 */
	private AuthInfo authInfo;

	/** Registers and signs in a user as LoginActivity stores it, and binds the billing stand-in as the device would. */
	@Before
	public void signIn() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Binding the in-app billing intent for the com.android.vending package now hands back a
		// StandInBillingService, so the screen's billing calls reach it.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", StandInBillingService.class.getName()), new StandInBillingService(app));
		authInfo = backend.signIn();
	}

	@After
	public void unpaid() {
		// The paid flag is set through a static call, so it is reset here to keep one test's
		// purchase from leaking into the next.
		StandInBillingService.setPaid(false);
	}

	private String serverExpiry() throws IOException {
		// Reads the membership expiry from the server's current user, so tests can compare it
		// before and after a purchase.
		return Backend.get(UrlBuilder.getUserUrl(authInfo), authInfo).get("membership").get("expirationDate").asText();
	}

	private MembershipActivity open(boolean hasTrialOption) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MembershipActivity.class).putExtra("has_trial_option", hasTrialOption);
		MembershipActivity screen = Robolectric.buildActivity(MembershipActivity.class, intent).setup().get();
		// The options arrive in the background. populateItems then creates the row views, so that
		// getChildAt returns them.
		Backend.await(() -> screen.getListAdapter() != null);
		shadowOf(screen.getListView()).populateItems();
		return screen;
	}

	private static Button row(MembershipActivity screen, int position) {
		// Each row's first child is the button that holds its text and click handler.
		return (Button) ((android.view.ViewGroup) screen.getListView().getChildAt(position)).getChildAt(0);
	}

	@Test
	public void afterRegistrationTheTrialOpensTheDiary() {
		MembershipActivity screen = open(true);
		// With the trial offered there are three rows, the trial first. Without it, as in the
		// expired case, there are two.
		assertEquals(3, screen.getListView().getCount());
		assertEquals(screen.getString(R.string.gratis_testing), row(screen, 0).getText().toString());
		assertTrue(row(screen, 1).getText().toString().contains("CHF 10.00"));
		row(screen, 0).performClick();
		// The trial needs no purchase: the diary opens straight after the click.
		assertEquals(DiaryActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anExpiredMembershipIsSentFromTheDiaryToThisScreenWithoutTheTrial() throws IOException {
		// Moves the expiry one day (86400000 ms) into the past. It then stores the server's fresh
		// user JSON, so the diary created next sees the expired membership.
		backend.server.setMembershipExpiry(authInfo.getUserId(), new Date(System.currentTimeMillis() - 86400000L));
		Backend.prefs().edit().putString("userInfo", Backend.request("GET", UrlBuilder.getUserUrl(authInfo), authInfo, null)).commit();
		DiaryActivity diary = Robolectric.buildActivity(DiaryActivity.class).create().get();
		Intent intent = shadowOf(diary).getNextStartedActivity();
		assertEquals(MembershipActivity.class.getName(), intent.getComponent().getClassName());
		// The default of true makes this check fail if the extra is missing.
		assertFalse(intent.getBooleanExtra("has_trial_option", true));
		MembershipActivity screen = open(false);
		assertEquals(2, screen.getListView().getCount());
		assertEquals(screen.getString(R.string.register_subscriptions_renew_txt), ((TextView) screen.findViewById(R.id.subscriptionText)).getText().toString());
	}

	@Test
	public void anUnpaidPurchaseShowsTheFailureAndChangesNothing() throws IOException {
		String expiry = serverExpiry();
		MembershipActivity screen = open(false);
		row(screen, 0).performClick();
		Backend.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// With the paid flag off, the purchase fails with this message. Neither a screen change
		// nor a new expiry may follow.
		assertEquals("User canceled", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertEquals(expiry, serverExpiry());
	}

	@Test
	public void aPaidPurchaseIsConfirmedRenewsTheMembershipAndOpensTheDiary() throws IOException {
		StandInBillingService.setPaid(true);
		String expiry = serverExpiry();
		MembershipActivity screen = open(false);
		row(screen, 0).performClick();
		// Clicking starts the purchase screen. Its intent is fed back under request code 10001
		// with RESULT_OK, which leads to the confirmation with the server.
		Intent purchaseScreen = shadowOf(screen).getNextStartedActivity();
		shadowOf(screen).callOnActivityResult(10001, Activity.RESULT_OK, purchaseScreen);
		Backend.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
		assertEquals(DiaryActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// The new expiry must be later than the old one and must also appear in the stored user.
		assertTrue(serverExpiry().compareTo(expiry) > 0);
		assertTrue(Backend.prefs().getString("userInfo", "").contains(serverExpiry()));
	}

	@Test
	public void logoutReturnsToLogin() {
		MembershipActivity screen = open(false);
		screen.findViewById(R.id.ab2_ready_txt).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// Logout empties the stored user rather than removing it, so the null default is not
		// returned.
		assertEquals("", Backend.prefs().getString("userInfo", null));
	}
}
