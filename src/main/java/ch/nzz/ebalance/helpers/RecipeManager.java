/*
 * Turns a Recipe into list rows: ingredient headers, one row per ingredient with its amount
 * multiplied by the default portion count, then a preparation header and the preparation text. An
 * ingredient without an amount becomes a group row instead. The recipe needs at least one
 * ingredient section, and every section needs at least one ingredient, because element 0 is read
 * unchecked.
 */
package ch.nzz.ebalance.helpers;

import ch.nzz.ebalance.Application;
import ch.nzz.ebalance.R;
import ch.nzz.ebalance.adapters.items.Item;
import ch.nzz.ebalance.adapters.items.RecipeInstructionsItem;
import ch.nzz.ebalance.adapters.items.RecipeListHeader;
import ch.nzz.ebalance.adapters.items.RecipeListIngredientGroupItem;
import ch.nzz.ebalance.adapters.items.RecipeListIngredientItem;
import ch.nzz.ebalance.model.response.Ingredient;
import ch.nzz.ebalance.model.response.IngredientsSection;
import ch.nzz.ebalance.model.response.Recipe;

import java.util.ArrayList;
import java.util.List;

public class RecipeManager {

    public List<Item> getListItems(Recipe recipe) {

        List<Item> items = new ArrayList<Item>();

        int portions = recipe.getDefaultPortionsCount();

        ArrayList<IngredientsSection> ingredientsSections = recipe.getIngredients();


        // A single general header with the portion count is added only when the first section has
        // an empty name. Named sections get their own header inside the loop, with the name
        // upper-cased and the portion count in parentheses.
        if ("".equals(ingredientsSections.get(0).getSectionName())) {
            items.add(new RecipeListHeader(Application.getContext().getString(R.string.zutaten_fur_capital) + " " + portions + " " + Application.getContext().getString(R.string.portionen_capital)));
        }

        for (IngredientsSection is : ingredientsSections) {

            if (!"".equals(is.getSectionName())) {
                items.add(new RecipeListHeader(is.getSectionName().toUpperCase() + " (" + portions + " " + Application.getContext().getString(R.string.portionen_capital) + ")"));
            }

            ArrayList<Ingredient> ingredients = is.getIngredients();

            Ingredient firstIng = ingredients.get(0);


            // A null amount marks a group row. Otherwise the shown amount is value times portions,
            // for example 50 with 4 portions gives 200.
            if (firstIng.getAmount() != null) {
				items.add(
						new RecipeListIngredientItem(
								firstIng.getName(),
								String.valueOf(firstIng.getAmount().getValue() * portions),
								firstIng.getAmount().getUnit(),
								true)
				);
			}
			else
			{
                //Ingredient group
                items.add(new RecipeListIngredientGroupItem(firstIng.getName(), true));

            }

            // Starts at 1 because the first ingredient was added above with the true flag, and
            // every later one gets false.
            for (int i = 1; i < ingredients.size(); i++) {

                Ingredient ing = ingredients.get(i);

				if (ing.getAmount() != null) {
					items.add(
							new RecipeListIngredientItem(
									ing.getName(),
									String.valueOf(ing.getAmount().getValue() * portions),
									ing.getAmount().getUnit(),
									false)
					);
                } else {
                    //Ingredient group
                    items.add(new RecipeListIngredientGroupItem(ing.getName(), false));
                }
            }
        }

        // The preparation header and text always come last, after all ingredient sections.
        items.add(new RecipeListHeader(Application.getContext().getString(R.string.zubereitung_capital)));

        items.add(new RecipeInstructionsItem(recipe.getPreparationDescription()));

        return items;
    }

}
