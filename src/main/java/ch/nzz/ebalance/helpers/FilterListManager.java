/*
 * Builds the Item lists that the filter screens hand to their adapters. It wraps lists of meals or
 * sports as result rows, and it builds the fixed course and request menus. Menu labels come from
 * DefaultsProvider's maps by key, and each menu item keeps the listener it is given, for reporting
 * the user's choice.
 */
package ch.nzz.ebalance.helpers;

import ch.nzz.ebalance.R;
import ch.nzz.ebalance.adapters.items.FilterMealListItem;
import ch.nzz.ebalance.adapters.items.FilterSportListItem;
import ch.nzz.ebalance.adapters.items.FoodRequestMenuListItem;
import ch.nzz.ebalance.adapters.items.Item;
import ch.nzz.ebalance.adapters.items.MealCourseMenuListItem;
import ch.nzz.ebalance.adapters.items.SportCourseMenuListItem;
import ch.nzz.ebalance.model.response.AuthInfo;
import ch.nzz.ebalance.model.response.Meal;
import ch.nzz.ebalance.model.response.Sport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FilterListManager {

	/**
	 * Wraps each meal with the current category and auth info, keeping input order. Empty input
	 * gives an empty list, and null input throws.
	 */
	public List<Item> getListMealItems(ArrayList<Meal> itemsList, AuthInfo authInfo, String category) {
		List<Item> items = new ArrayList<Item>();
		if (itemsList.size()>0) {
			for (Meal entry : itemsList) {
				items.add(new FilterMealListItem(entry, category, authInfo));
			}
		}
		return items;
	}
	
	/**
	 * Same as getListMealItems, for sport results.
	 */
	public List<Item> getListSportItems(ArrayList<Sport> itemsList, AuthInfo authInfo, String category) {
		List<Item> items = new ArrayList<Item>();
		if (itemsList.size()>0) {
			for (Sport entry : itemsList) {
				items.add(new FilterSportListItem(entry, category, authInfo));
			}
		}
		return items;
	}
	
	/**
	 * Four course entries in fixed order, each with category code, localized label, icon and
	 * listener. The codes must match getMealCatNames keys, or the label lookup returns null.
	 */
	public List<Item> getMealCourseMenuItems(OnChangeFilterCategoryListener filterCategoryListener) {
		List<Item> items = new ArrayList<Item>();
		HashMap<String, String> mealNames = DefaultsProvider.getMealCatNames();
		items.add(new MealCourseMenuListItem("breakfast", mealNames.get("breakfast"), R.drawable.ico_diary_breakfast, filterCategoryListener));
		items.add(new MealCourseMenuListItem("lunch", mealNames.get("lunch"), R.drawable.ico_diary_lunch, filterCategoryListener));
		items.add(new MealCourseMenuListItem("dinner", mealNames.get("dinner"), R.drawable.ico_diary_dinner, filterCategoryListener));
		items.add(new MealCourseMenuListItem("snacks", mealNames.get("snacks"), R.drawable.ico_diary_snack, filterCategoryListener));
		return items;
	}
	
	/**
	 * Two sport request entries, favorites and custom, labelled from getSportCatNames.
	 */
	public List<Item> getSportCourseMenuItems(OnChangeSportRequestListener onChangeSportRequestListener) {
		List<Item> items = new ArrayList<Item>();
		HashMap<String, String> sportNames = DefaultsProvider.getSportCatNames();
		items.add(new SportCourseMenuListItem("favorites", sportNames.get("favorites"), onChangeSportRequestListener));
		items.add(new SportCourseMenuListItem("sport_custom", sportNames.get("sport_custom"), onChangeSportRequestListener));
		return items;
	}
	
	/**
	 * Five food request entries in fixed order, labelled from getMealRequestsNames by the same
	 * codes.
	 */
	public List<Item> getFoodRequestMenuItems(OnChangeFoodRequestListener filterCategoryListener) {
		List<Item> items = new ArrayList<Item>();
		HashMap<String, String> foodRequestNames = DefaultsProvider.getMealRequestsNames();
		items.add(new FoodRequestMenuListItem("favorites", foodRequestNames.get("favorites"), filterCategoryListener));
		items.add(new FoodRequestMenuListItem("my_food", foodRequestNames.get("my_food"), filterCategoryListener));
		items.add(new FoodRequestMenuListItem("my_recipes", foodRequestNames.get("my_recipes"), filterCategoryListener));
		items.add(new FoodRequestMenuListItem("menuplan", foodRequestNames.get("menuplan"), filterCategoryListener));
		items.add(new FoodRequestMenuListItem("meal_custom", foodRequestNames.get("meal_custom"), filterCategoryListener));
		return items;
	}

}
