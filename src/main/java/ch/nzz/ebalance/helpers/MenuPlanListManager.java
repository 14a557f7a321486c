/*
 * Flattens a MenuPlan into list rows for four sections in a fixed order: breakfast, lunch, dinner,
 * snacks. Each section gets a header with a localized title, a section key, its summed kcal as
 * text and the copy listener, followed by one row per meal in list order. getEnergy converts each
 * meal's amount into whole kcal for those sums. All four meal lists must be non-null, and an empty
 * list still produces its header with a total of "0".
 */
package ch.nzz.ebalance.helpers;

import ch.nzz.ebalance.Application;
import ch.nzz.ebalance.R;
import ch.nzz.ebalance.adapters.items.Item;
import ch.nzz.ebalance.adapters.items.MenuPlanListHeader;
import ch.nzz.ebalance.adapters.items.MenuPlanListItem;
import ch.nzz.ebalance.model.response.AuthInfo;
import ch.nzz.ebalance.model.response.Meal;
import ch.nzz.ebalance.model.response.MenuPlan;

import java.util.ArrayList;
import java.util.List;

public class MenuPlanListManager {

    /**
     * authInfo is handed to every meal row, and listener only to the four headers.
     */
    public List<Item> getListItems(final MenuPlan menuPlan, AuthInfo authInfo, OnCopyDiaryItemListener listener) {

        List<Item> items = new ArrayList<Item>();

        // -------------BREAKFAST--------------------------------
        ArrayList<Meal> breakfast = menuPlan.getBreakfast();

        // The total adds the already-rounded whole kcal of each meal, so it can differ slightly
        // from rounding the exact sum.
        int brfCal = 0;
        if (breakfast.size() > 0) {

            for (Meal brf : breakfast) {
                brfCal += getEnergy(brf);
            }
        }

        items.add(new MenuPlanListHeader(Application.getContext().getString(R.string.breakfast_capital), "header", "breakfast", String.valueOf(brfCal), listener));

        if (breakfast.size() > 0) {

            // The first meal of a section is built with true and every later meal with false,
            // which lets the row tell whether it leads its section.
            items.add(new MenuPlanListItem(breakfast.get(0), "breakfast", authInfo, true));

            for (int i = 1; i < breakfast.size(); i++) {
                Meal brf = breakfast.get(i);
                items.add(new MenuPlanListItem(brf, "breakfast", authInfo, false));
            }
        }

        // -------------LUNCH--------------------------------
        ArrayList<Meal> lunch = menuPlan.getLunch();

        int luCal = 0;
        if (lunch.size() > 0) {

            for (Meal lu : lunch) {
                luCal += getEnergy(lu);
            }
        }

        items.add(new MenuPlanListHeader(Application.getContext().getString(R.string.lunch_capital), "header", "lunch", String.valueOf(luCal), listener));

        if (lunch.size() > 0) {

            items.add(new MenuPlanListItem(lunch.get(0), "lunch", authInfo, true));

            for (int i = 1; i < lunch.size(); i++) {
                Meal lu = lunch.get(i);
                items.add(new MenuPlanListItem(lu, "lunch", authInfo, false));
            }
        }

        // -------------DINNER--------------------------------
        ArrayList<Meal> dinner = menuPlan.getDinner();

        int diCal = 0;
        if (dinner.size() > 0) {

            for (Meal di : dinner) {
                diCal += getEnergy(di);
            }
        }

        items.add(new MenuPlanListHeader(Application.getContext().getString(R.string.dinner_capital), "header", "dinner", String.valueOf(diCal), listener));

        if (dinner.size() > 0) {

            items.add(new MenuPlanListItem(dinner.get(0), "dinner", authInfo, true));

            for (int i = 1; i < dinner.size(); i++) {
                Meal di = dinner.get(i);
                items.add(new MenuPlanListItem(di, "dinner", authInfo, false));
            }
        }
        // -------------SNACKS--------------------------------

        ArrayList<Meal> snacks = menuPlan.getSnacks();

        int snCal = 0;
        if (snacks.size() > 0) {

            for (Meal sn : snacks) {
                snCal += getEnergy(sn);
            }
        }

        items.add(new MenuPlanListHeader(Application.getContext().getString(R.string.snacks_capital), "header", "snacks", String.valueOf(snCal), listener));
        if (snacks.size() > 0) {

            items.add(new MenuPlanListItem(snacks.get(0), "snacks", authInfo, true));

            for (int i = 1; i < snacks.size(); i++) {
                Meal sn = snacks.get(i);

                items.add(new MenuPlanListItem(sn, "snacks", authInfo, false));
            }
        }

        return items;
    }

    /**
     * Returns whole kcal for the meal's amount. For "g" or "ml" it scales the per-100 value: 150 g
     * at 55 kcal is 1.5 * 55 = 82.5, which rounds to 83. Any other unit, compared exactly and
     * case-sensitively, multiplies getKcal() by the amount.
     */
    public int getEnergy(Meal meal) {
        int energy = 0;

        if (meal.getAmount().getUnit().equals("g") ||
                meal.getAmount().getUnit().equals("ml")) {
            // An amount of exactly 100 uses the per-100 value unchanged.
            energy = meal.getKcalPer100g();

            if (meal.getAmount().getValue() != 100) {
                energy = Math.round(meal.getAmount().getValue() / 100f * meal.getKcalPer100g());
            }
        } else {
            // The cast truncates toward zero, so a product of 191.7 becomes 191.
            energy = (int) (meal.getKcal() * meal.getAmount().getValue());
        }

        return energy;
    }

}
