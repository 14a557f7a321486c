/*
 * Tests for editing and saving sport entries in SportActivity against the Backend server. They use
 * FilterActivityTest's helpers to add an entry, enter text, wait for loading and read the
 * "motions" list back. Each test signs in first. An entry is opened in edit mode as the diary list
 * opens it, or a sport is opened in create mode. After a save, the test waits for the diary and
 * then checks the server.
 */
package ch.nzz.ebalance.activities;

import static ch.nzz.ebalance.activities.FilterActivityTest.DATE;
import static ch.nzz.ebalance.activities.FilterActivityTest.addEntry;
import static ch.nzz.ebalance.activities.FilterActivityTest.diary;
import static ch.nzz.ebalance.activities.FilterActivityTest.enter;
import static ch.nzz.ebalance.activities.FilterActivityTest.loaded;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import ch.nzz.ebalance.Backend;
import ch.nzz.ebalance.R;
import ch.nzz.ebalance.model.response.DiaryEntry;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SportActivityTest {

	/**
	 * Thirty minutes of the sport with originalId 202, in the JSON form addEntry takes.
	 */
	private static final String CYCLING = "{'type':'SPORT','originalId':'202','amount':{'value':30,'unit':'MINUTES'}}";

	@Rule
	public Backend backend = new Backend();

	@Before
	public void signIn() throws IOException {
		backend.signIn();
	}

	private static SportActivity open(Intent intent) {
		// Every open adds the fixed DATE and waits through loaded until the sport heading is
		// filled.
		return loaded(Robolectric.buildActivity(SportActivity.class, intent.putExtra("date", DATE)).setup().get(), R.id.sport_heading);
	}

	/** Opens a diary entry as DiaryListFragment does after a tap on it. */
	private static SportActivity open(DiaryEntry entry) {
		// In edit mode, the entry's own id goes in as "sport_id" and the whole entry goes along
		// with it.
		return open(new Intent().putExtra("sport_id", entry.getId()).putExtra("diary_entry", entry).putExtra("delete_allowed", true).putExtra("mode", "edit"));
	}

	/** Opens a diary entry, changes the fields and saves with the button. */
	private static void edit(DiaryEntry entry, int saveId, int[] fields, String... texts) {
		SportActivity sport = open(entry);
		for (int i = 0; i < fields.length; i++) {
			enter(sport, fields[i], texts[i]);
		}
		sport.findViewById(saveId).performClick();
		// A save returns to the diary. Waiting for that ensures the server holds the result before
		// it is read.
		MealActivityTest.awaitDiary(sport);
	}

	@Test
	public void editingTheMinutesReplacesTheEntry() throws IOException {
		DiaryEntry entry = addEntry("motions", CYCLING);
		edit(entry, R.id.ab6_ready_txt, new int[] {R.id.sport_time}, "50");
		JsonNode motions = diary("motions");
		// One entry after the save means the edit replaced the entry rather than adding a second
		// one.
		assertEquals(1, motions.size());
		// Fifty minutes give an energy of 300, which is 6 per minute.
		assertEquals(300, motions.get(0).get("energy").asInt());
	}

	@Test
	public void savingAnEditWithoutMinutesKeepsTheEntry() throws IOException {
		SportActivity sport = open(addEntry("motions", CYCLING));
		// The minutes field is cleared before saving.
		enter(sport, R.id.sport_time, "");
		sport.findViewById(R.id.ab6_ready_txt).performClick();
		// The service runs one request at a time: once the favourite is set and removed, whatever the save sent is done.
		FilterActivityTest.toggleFavourite(sport, R.id.sport_fav_ico, "motions", "202");
		assertEquals(1, diary("motions").size());
	}

	@Test
	public void aCustomSportEntryIsEdited() throws IOException {
		DiaryEntry entry = addEntry("motions", "{'type':'CUSTOM','name':'Tanzen','energy':200,'amount':{'value':40,'unit':'MINUTES'}}");
		// A custom entry has its own minutes and kcal fields and its own submit button.
		edit(entry, R.id.submit_custom_sport, new int[] {R.id.custom_sport_minutes_val, R.id.custom_sport_kcal_val}, "60", "300");
		JsonNode motions = diary("motions");
		assertEquals(1, motions.size());
		// The name is kept, while energy and minutes take the typed values.
		assertEquals("Tanzen", motions.get(0).get("name").asText());
		assertEquals(300, motions.get(0).get("energy").asInt());
		assertEquals(60, motions.get(0).get("amount").get("value").asInt());
	}

	@Test
	public void aFavouriteIsAddedAndRemoved() throws IOException {
		// Create mode needs only a sport id. No diary entry is passed.
		SportActivity sport = open(new Intent().putExtra("sport_id", "203").putExtra("mode", "create"));
		FilterActivityTest.toggleFavourite(sport, R.id.sport_fav_ico, "motions", "203");
	}
}
