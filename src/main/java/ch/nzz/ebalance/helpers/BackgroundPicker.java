package ch.nzz.ebalance.helpers;

import ch.nzz.ebalance.R;

import java.util.Calendar;

/**
 * Picks what depends on the time of day: the background, the greeting and the meal the filter
 * opens on. Morning runs from 5 to 11 o'clock, day from 11 to 17, evening from 17 to 5, and the
 * backgrounds follow the same three parts as the greeting.
 */
public class BackgroundPicker {

	private static final int[] BACKGROUNDS = { R.drawable.emotion_morning, R.drawable.emotion_day, R.drawable.emotion_evening };
	private static final int[] BLURRED_BACKGROUNDS = { R.drawable.emotion_morning_blurred, R.drawable.emotion_day_blurred,
			R.drawable.emotion_evening_blurred };

	public static int chooseBackground() {
		return BACKGROUNDS[chooseGreeting()];
	}

	public static int chooseBlurredBackground() {
		return BLURRED_BACKGROUNDS[chooseGreeting()];
	}

	/**
	 * 0 for the morning greeting, 1 for the day, 2 for the evening.
	 */
	public static int chooseGreeting() {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		if (hour >= 5 && hour < 11) {
			return 0;
		}
		return hour >= 11 && hour < 17 ? 1 : 2;
	}

	/**
	 * The meal category of the hour: breakfast from 5 to 11 o'clock, lunch until 15, dinner from
	 * 17 to 22, snacks in between and at night.
	 */
	public static String chooseFilterTime() {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		if (hour >= 5 && hour < 11) {
			return "breakfast";
		} else if (hour >= 11 && hour < 15) {
			return "lunch";
		} else if (hour >= 17 && hour < 22) {
			return "dinner";
		}
		return "snacks";
	}
}
