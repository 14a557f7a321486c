/*
 * Opens MenuActivity with the extras the diary sends: the signed-in user, the auth info, a fixed
 * date and an avatar bitmap. It checks the rows the menu lists and the screen each row starts. The
 * @Before populates the list's row views. open clicks a row by position and returns the intent
 * that click started, so every test relies on the row order of the texts array.
 */
package ch.nzz.ebalance.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ch.nzz.ebalance.Backend;
import ch.nzz.ebalance.R;
import ch.nzz.ebalance.model.response.AuthInfo;
import ch.nzz.ebalance.model.response.User;

import com.makeramen.RoundedImageView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

	/**
	 * A fixed day, passed through the menu and checked again on the nutritions intent.
	 */
	private static final String DATE = "2015-03-07T00:00:00.000Z";

	@Rule
	public Backend backend = new Backend();

	private AuthInfo authInfo;
	private User user;
	/**
	 * Its 31 by 29 size lets the test recognise this bitmap in the first row's icon.
	 */
	private Bitmap avatar = Bitmap.createBitmap(31, 29, Bitmap.Config.ARGB_8888);
	private MenuActivity menu;
	private ListView list;

	/** Opens the menu with the extras DiaryActivity.openMenuActivity sends. */
	@Before
	public void openMenu() throws Exception {
		authInfo = backend.signIn();
		// The user comes from the JSON that signIn left in the preferences, parsed with the shared
		// mapper.
		user = Backend.MAPPER.readValue(Backend.prefs().getString("userInfo", ""), User.class);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MenuActivity.class);
		intent.putExtra("user", user).putExtra("authinfo", authInfo).putExtra("date", DATE).putExtra("avatar", avatar);
		menu = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
		list = (ListView) menu.findViewById(R.id.lvMenu);
		shadowOf(list).populateItems();
	}

	private Intent open(int row) {
		shadowOf(list).performItemClick(row);
		// The get consumes the started intent, so each call returns the start caused by its own
		// click.
		return shadowOf(menu).getNextStartedActivity();
	}

	@Test
	public void theMenuListsItsRowsWithTheUsersAvatar() {
		int[] texts = {R.string.my_account, R.string.menuplan, R.string.nutritions_header, R.string.feedback, R.string.impressum, R.string.agb, R.string.logout};
		assertEquals(texts.length, list.getCount());
		for (int i = 0; i < texts.length; i++) {
			assertEquals(menu.getString(texts[i]), ((TextView) list.getChildAt(i).findViewById(R.id.menu_list_text)).getText().toString());
		}
		RoundedImageView first = (RoundedImageView) list.getChildAt(0).findViewById(R.id.menu_list_icon_first);
		assertEquals(View.VISIBLE, first.getVisibility());
		// The first row shows the passed avatar in its rounded icon, recognised by its size. The
		// second row uses the plain icon instead.
		assertEquals(31, first.getDrawable().getIntrinsicWidth());
		assertEquals(29, first.getDrawable().getIntrinsicHeight());
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.menu_list_icon).getVisibility());
	}

	@Test
	public void eachRowOpensItsScreen() {
		Intent account = open(0);
		assertEquals(MyAccountActivity.class.getName(), account.getComponent().getClassName());
		// The account screen must receive the same bitmap instance that the menu was given.
		assertSame(avatar, account.getParcelableExtra("avatar"));
		assertEquals(MenuPlanActivity.class.getName(), open(1).getComponent().getClassName());
		Intent nutritions = open(2);
		assertEquals(NutritionsActivity.class.getName(), nutritions.getComponent().getClassName());
		assertEquals(DATE, nutritions.getStringExtra("date"));
		assertEquals(authInfo.getAccessToken(), ((AuthInfo) nutritions.getSerializableExtra("authInfo")).getAccessToken());
		// The feedback row's intent wraps the mail intent in EXTRA_INTENT, with a bare mailto
		// address and the support information in the text.
		Intent mail = open(3).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:", mail.getDataString());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(menu.getString(R.string.information_for_support)));
		Intent impressum = open(4);
		assertEquals(WebPageActivity.class.getName(), impressum.getComponent().getClassName());
		// The impressum and terms pages are built on the ebalance.server property.
		assertTrue(impressum.getStringExtra("url").startsWith(System.getProperty("ebalance.server") + "/portal/public/impressum.xhtml"));
		assertEquals(menu.getString(R.string.impressum), impressum.getStringExtra("title"));
		assertTrue(open(5).getStringExtra("url").startsWith(System.getProperty("ebalance.server") + "/portal/public/agb.xhtml"));
	}

	@Test
	public void logoutClearsTheStoredUserAndShowsLogin() {
		assertEquals(LoginActivity.class.getName(), open(6).getComponent().getClassName());
		assertEquals("", Backend.prefs().getString("userInfo", null));
		// With the user cleared, the welcome screen starts no other screen.
		WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
		assertNull(shadowOf(welcome).getNextStartedActivity());
	}
}
