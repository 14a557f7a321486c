/*
 * Static helpers with no state of their own, shared by the app's screens. They cover image-loader
 * option presets, device description strings, and maps from meal, sport and request keys to
 * localized labels. They also shift dates by days or months, convert meal and diary lists to short
 * request data, and show a plain alert dialog. The label maps read string resources through
 * Application.getContext(), so that context must be available, and the labels follow the current
 * locale; each call builds a new map.
 */
package ch.nzz.ebalance.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;

import ch.nzz.ebalance.Application;
import ch.nzz.ebalance.R;
import ch.nzz.ebalance.model.request.DiaryEntryShortData;
import ch.nzz.ebalance.model.response.DiaryEntry;
import ch.nzz.ebalance.model.response.Meal;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DefaultsProvider {
	
	/**
	 * Preset for ordinary images: cached in memory and on disk, scaled to fit the target exactly
	 * and rotated by EXIF orientation. resetViewBeforeLoading clears the view first, so a recycled
	 * view does not show its previous image while the new one loads.
	 */
	public static DisplayImageOptions getImageLoaderOptions() {
		
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading(true)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.considerExifParams(true)
		.build();
		
		return options;
	}
	
	/**
	 * Same as the ordinary preset, but with both caches off, so an avatar is fetched again on
	 * every display and a changed picture shows up at once.
	 */
	public static DisplayImageOptions getImageLoaderAvatarOptions() {
		
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading(true)
		.cacheInMemory(false)
		.cacheOnDisk(false)
		.imageScaleType(ImageScaleType.EXACTLY)
		.considerExifParams(true)
		.build();
		
		return options;
	}
	
	/**
	 * Same as the ordinary preset, but it also hands the given map to the image downloader as its
	 * extra data, for images whose request needs extra headers.
	 */
	public static DisplayImageOptions getImageLoaderOptions(Map<String, String> headers) {
		
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading(true)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.considerExifParams(true)
		.extraForDownloader(headers)
		.build();
		
		return options;
	}

	/***
	 * Returns the current Android release version
	 */
	public static String getAndroidVersion() {
		return Build.VERSION.RELEASE;
	}

	/***
	 * Returns the device name
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Some model strings already begin with the maker's name, and repeating it would double
		// it. With manufacturer "maker" and model "maker One" the result is "Maker One"; with
		// model "One" it is "Maker One" as well. The startsWith test is case-sensitive.
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	/**
	 * Upper-cases only the first character and leaves the rest as is. Null or empty input gives ""
	 * instead of throwing.
	 */
	private static String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}
	
	/**
	 * Keys 0 to 3 give breakfast, lunch, dinner and snacks in that order, so an index into a
	 * course list maps straight to its label.
	 */
	public static HashMap<Integer, String> getMealNames() {
		HashMap<Integer, String> mealNames = new HashMap<Integer, String>();
		mealNames.put(0, Application.getContext()
				.getString(R.string.breakfast));
		mealNames.put(1, Application.getContext()
				.getString(R.string.lunch));
		mealNames.put(2, Application.getContext()
				.getString(R.string.dinner));
		mealNames.put(3, Application.getContext()
				.getString(R.string.snacks));
		return mealNames;
	}
	
	/**
	 * The same labels keyed by category code. FilterListManager builds its course menu from these
	 * keys, so a renamed key here leaves that menu item with a null label.
	 */
	public static HashMap<String, String> getMealCatNames() {
		HashMap<String, String> mealNames = new HashMap<String, String>();
		mealNames.put("breakfast", Application.getContext()
				.getString(R.string.breakfast));
		mealNames.put("lunch", Application.getContext()
				.getString(R.string.lunch));
		mealNames.put("dinner", Application.getContext()
				.getString(R.string.dinner));
		mealNames.put("snacks", Application.getContext()
				.getString(R.string.snacks));
		return mealNames;
	}
	
	/**
	 * Labels for the two sport request codes. The custom entry reuses the add-calories text that
	 * the meal request map also uses.
	 */
	public static HashMap<String, String> getSportCatNames() {
		HashMap<String, String> sportNames = new HashMap<String, String>();
		sportNames.put("favorites", Application.getContext()
				.getString(R.string.btn_favorites));
		sportNames.put("sport_custom", Application.getContext()
				.getString(R.string.custom_add_calories));
		return sportNames;
	}
	
	/**
	 * Inverse of getMealCatNames: localized label back to category code. If two labels translate
	 * to the same text, the later put wins and one code can no longer be reached.
	 */
	public static HashMap<String, String> getInvertedMealNames() {
		HashMap<String, String> mealNames = new HashMap<String, String>();
		mealNames.put(Application.getContext().getString(R.string.breakfast),
				"breakfast");
		mealNames.put(Application.getContext().getString(R.string.lunch),
				"lunch");
		mealNames.put(Application.getContext().getString(R.string.dinner),
				"dinner");
		mealNames
				.put(Application.getContext().getString(R.string.snacks), "snacks");
		return mealNames;
	}
	
	/**
	 * Labels for the five food request codes. FilterListManager looks these keys up by name, so
	 * they must stay in step.
	 */
	public static HashMap<String, String> getMealRequestsNames() {
		HashMap<String, String> requestNames = new HashMap<String, String>();
		requestNames.put("favorites", Application.getContext()
				.getString(R.string.favorites));
		requestNames.put("my_food", Application.getContext().getString(R.string.my_nutrition_value));
		requestNames.put("my_recipes", Application.getContext().getString(R.string.my_rezepte));
		requestNames.put("menuplan", Application.getContext().getString(R.string.menuplan));
		requestNames.put("meal_custom", Application.getContext()
				.getString(R.string.custom_add_calories));
		
		return requestNames;
	}
	
	/**
	 * Shifts by one calendar day in the formatter's time zone, also across a change to or from
	 * daylight saving time. If startDate does not parse, it is returned unchanged.
	 */
	public static String getNextDateString(String startDate, SimpleDateFormat formatter) {
		// Starting from the input is what makes a parse failure return it unchanged.
		String nextDate = startDate;
		try {
			Calendar next = Calendar.getInstance(formatter.getTimeZone());
			next.setTime(formatter.parse(startDate));
			// Calendar.DATE rolls the month and year as needed, so the last day of a month becomes
			// the first of the next.
			next.add(Calendar.DATE, 1);
			nextDate = formatter.format(next.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return nextDate;
	}
	
	/**
	 * Mirror of getNextDateString(), going back one calendar day. The input is returned unchanged
	 * if it does not parse.
	 */
	public static String getPrevDateString(String startDate, SimpleDateFormat formatter) {
		String prevDate = startDate;
		try {
			Calendar previous = Calendar.getInstance(formatter.getTimeZone());
			previous.setTime(formatter.parse(startDate));
			previous.add(Calendar.DATE, -1);
			prevDate = formatter.format(previous.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return prevDate;
	}
	
	/**
	 * An empty list yields an empty result; each meal converts itself, so the result keeps the
	 * input order.
	 */
	public static ArrayList<DiaryEntryShortData> arrListMealsToArrListDiaryEntryShort(ArrayList<Meal> meals) {
		ArrayList<DiaryEntryShortData> result = new ArrayList<DiaryEntryShortData>();
		if (meals.size() > 0) {
			for (Meal m : meals) {
				result.add(m.toDiaryEntryShortData());
			}
		}
		return result;
	}
	
	/**
	 * Same conversion for diary entries, with one short entry per input entry in the same order.
	 */
	public static ArrayList<DiaryEntryShortData> arrListDiaryEntryToArrListShort(ArrayList<DiaryEntry> entries) {
		ArrayList<DiaryEntryShortData> result = new ArrayList<DiaryEntryShortData>();
		if (entries.size() > 0) {
			for (DiaryEntry de : entries) {
				result.add(de.toDiaryEntryShortData());
			}
		}
		return result;
	}
	
	/**
	 * A string that does not parse yields the moment of the call, because d starts as new Date()
	 * and is only replaced on success.
	 */
	public static Date getDateFromString(String dateString, SimpleDateFormat dateFormat) {
		Date d = new Date();
		try {
			d = dateFormat.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return d;
	}
	
	/**
	 * Works in the default time zone. Calendar clamps the day to the target month's length, so day
	 * 31 plus one month into a 30-day month lands on day 30. A negative offset goes back.
	 */
	public static Date addMonth(Date currentDate, int changeOffset) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(currentDate);
		cal.add(Calendar.MONTH, changeOffset);
		return cal.getTime();
	}
	
	/**
	 * Moves by calendar days in the default time zone, so a day of 23 or 25 hours at a clock
	 * change still counts as one. A negative offset goes back.
	 */
	public static Date addDays(Date currentDate, int changeOffset) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(currentDate);
		cal.add(Calendar.DATE, changeOffset);
		return cal.getTime();
	}
	
	/**
	 * Shows a modal message with a single OK button whose null listener just dismisses it. The
	 * context must be able to host a window, such as an Activity.
	 */
	public static void alert (Context context, String pAlertMessage) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setMessage(pAlertMessage);
		builder.setNeutralButton("OK", null);
		builder.create().show();
	}
}
