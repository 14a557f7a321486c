/*
 * Builds the side-menu rows. An account row carries the user's photo and an avatar drawable chosen
 * by sex, then six fixed rows follow, each tagged with a string key such as "plan" or "logout"
 * that identifies the entry. The sex is read once in the constructor and kept in isFemale, so
 * every later getListItems call uses it.
 */
package ch.nzz.ebalance.helpers;

import android.graphics.Bitmap;

import ch.nzz.ebalance.Application;
import ch.nzz.ebalance.R;
import ch.nzz.ebalance.adapters.items.Item;
import ch.nzz.ebalance.adapters.items.MenuListItem;
import ch.nzz.ebalance.model.response.User;

import java.util.ArrayList;
import java.util.List;

public class MenuManager {

	/**
	 * Defaults to true, so a null user gets the female avatar.
	 */
	boolean isFemale = true;

	public MenuManager(User user) {
		if(user!=null){
			// Only the exact value "f" counts as female, and getSex() must not be null when a user
			// is given.
			isFemale = (user.getSex().equals("f"));
		}
	}

	public List<Item> getListItems(Bitmap userPhoto) {

		List<Item> items = new ArrayList<Item>();

		// Only the account row gets userPhoto; the other rows use the three-argument constructor.
		if (isFemale) {
			items.add(new MenuListItem("account", Application.getContext().getString(R.string.my_account), R.drawable.avatar_female, userPhoto));
		} else {
			items.add(new MenuListItem("account", Application.getContext().getString(R.string.my_account), R.drawable.avatar_male,userPhoto));
		}

		items.add(new MenuListItem("plan", Application.getContext().getString(R.string.menuplan), R.drawable.menu));
		items.add(new MenuListItem("nutr_chart", Application.getContext().getString(R.string.nutritions_header), R.drawable.nutrition));
		items.add(new MenuListItem("feedback", Application.getContext().getString(R.string.feedback), R.drawable.menu_feedback));
		items.add(new MenuListItem("impressum", Application.getContext().getString(R.string.impressum), R.drawable.menu_impressum));
		items.add(new MenuListItem("agb", Application.getContext().getString(R.string.agb), R.drawable.menu_agb));
		items.add(new MenuListItem("logout", Application.getContext().getString(R.string.logout), R.drawable.menu_logout));

		return items;
	}

}
