/*
 * Turns one Meal into the rows of its nutrition detail list, with labels and units read from
 * string resources through Application.getContext(). Each method returns a new list: a recipe-link
 * row first when the meal type is exactly "RECIPE", then six value rows in a fixed order (energy,
 * protein, fibre, carbohydrates, fat, alcohol), each holding a label, a value as text and a unit.
 * getListItems always shows the meal's per-100 g values. getListItemsPortion shows the values of a
 * matching available unit, rounded to one decimal, and falls back to the same per-100 g rows when
 * none matches. getType() must not return null, since equals is called on it.
 */
package ch.nzz.ebalance.helpers;

import ch.nzz.ebalance.Application;
import ch.nzz.ebalance.R;
import ch.nzz.ebalance.adapters.items.Item;
import ch.nzz.ebalance.adapters.items.MealRecipeLinkListItem;
import ch.nzz.ebalance.adapters.items.MealValueListItem;
import ch.nzz.ebalance.model.response.Meal;
import ch.nzz.ebalance.model.response.Unit;

import java.util.ArrayList;
import java.util.List;

public class MealManager {

	/**
	 * Values are passed through String.valueOf unchanged, so nothing is rounded here, unlike the
	 * unit branch of getListItemsPortion.
	 */
	public List<Item> getListItems(Meal meal) {

		List<Item> items = new ArrayList<Item>();

		// The comparison is exact and case-sensitive, so any other type value gets no link row and
		// the list starts with the energy row.
		if (meal.getType().equals("RECIPE")) {
			items.add(new MealRecipeLinkListItem("recipe_link", meal.getId()));
		}
		// The label is "100", the gramms string, a space and the enthalten string, and the value
		// is getKcalPer100g; the energy row always comes right after the optional link row.
		items.add(new MealValueListItem(("100" + Application.getContext().getString(R.string.gramms_string) + " " + Application.getContext().getString(R.string.enthalten)), String.valueOf(meal.getKcalPer100g()),
				Application.getContext().getString(R.string.kcallories_string_short)));
		items.add(new MealValueListItem(Application.getContext().getString(R.string.protein), String.valueOf(meal.getProtein()),
				Application.getContext().getString(R.string.gramms_string)));
		items.add(new MealValueListItem(Application.getContext().getString(R.string.nahrungsfasern), String.valueOf(meal.getFibre()),
				Application.getContext().getString(R.string.gramms_string)));
		items.add(new MealValueListItem(Application.getContext().getString(R.string.kohlenhydrate), String.valueOf(meal.getCarbohydrates()),
				Application.getContext().getString(R.string.gramms_string)));
		items.add(new MealValueListItem(Application.getContext().getString(R.string.fett), String.valueOf(meal.getFat()),
				Application.getContext().getString(R.string.gramms_string)));
		// Alcohol is the only row whose unit is the literal "%" rather than a string resource.
		items.add(new MealValueListItem(Application.getContext().getString(R.string.alkohol), String.valueOf(meal.getAlcohol()), "%"));

		return items;
	}

	/**
	 * Shows the same rows as getListItems, but for one serving unit when the meal offers one.
	 */
	public List<Item> getListItemsPortion(Meal meal) {

		List<Item> items = new ArrayList<Item>();

		if (meal.getType().equals("RECIPE")) {
			items.add(new MealRecipeLinkListItem("recipe_link", meal.getId()));
		}

		// Stays null when no unit matches, which selects the per-100 g branch below.
		Unit u = null;

		// getAvailableUnits() must not be null for this loop, and an empty list simply leaves u
		// null. The break keeps the first unit whose label is exactly "Port." or "Stk.", so any
		// later match is ignored.
		for (Unit unit : meal.getAvailableUnits()) {
			if ("Port.".equals(unit.unit) || "Stk.".equals(unit.unit)) {
				u = unit;
				break;
			}
		}

		if (u != null) {
			// The label is the unit's own text followed by the enthelt string. Math.round(x * 10)
			// / 10.0f keeps one decimal, for example 123.46 becomes 1234.6, rounds to 1235 and
			// gives 123.5.
			items.add(new MealValueListItem((u.unit + " " + Application.getContext().getString(R.string.enthelt)), String.valueOf(Math.round(u.getKcal() * 10) / 10.0f),
					Application.getContext().getString(R.string.kcallories_string_short)));
			items.add(new MealValueListItem(Application.getContext().getString(R.string.protein), String.valueOf(Math.round(u.getProtein() * 10) / 10.0f),
					Application.getContext().getString(R.string.gramms_string)));
			items.add(new MealValueListItem(Application.getContext().getString(R.string.nahrungsfasern), String.valueOf(Math.round(u.getFibre() * 10) / 10.0f),
					Application.getContext().getString(R.string.gramms_string)));
			items.add(new MealValueListItem(Application.getContext().getString(R.string.kohlenhydrate), String.valueOf(Math.round(u.getCarbohydrates() * 10) / 10.0f),
					Application.getContext().getString(R.string.gramms_string)));
			items.add(new MealValueListItem(Application.getContext().getString(R.string.fett), String.valueOf(Math.round(u.getFat() * 10) / 10.0f),
					Application.getContext().getString(R.string.gramms_string)));
			items.add(new MealValueListItem(Application.getContext().getString(R.string.alkohol), String.valueOf(Math.round(u.getAlcohol() * 10) / 10.0f), "%"));
		} else {
			items.add(new MealValueListItem(("100" + Application.getContext().getString(R.string.gramms_string) + " " + Application.getContext().getString(R.string.enthalten)), String.valueOf(meal
					.getKcalPer100g()), Application.getContext().getString(R.string.kcallories_string_short)));
			items.add(new MealValueListItem(Application.getContext().getString(R.string.protein), String.valueOf(meal.getProtein()), Application.getContext().getString(R.string.gramms_string)));
			items.add(new MealValueListItem(Application.getContext().getString(R.string.nahrungsfasern), String.valueOf(meal.getFibre()), Application.getContext().getString(R.string.gramms_string)));
			items.add(new MealValueListItem(Application.getContext().getString(R.string.kohlenhydrate), String.valueOf(meal.getCarbohydrates()), Application.getContext().getString(R.string.gramms_string)));
			items.add(new MealValueListItem(Application.getContext().getString(R.string.fett), String.valueOf(meal.getFat()), Application.getContext().getString(R.string.gramms_string)));
			items.add(new MealValueListItem(Application.getContext().getString(R.string.alkohol), String.valueOf(meal.getAlcohol()), "%"));
		}

		return items;
	}

}
