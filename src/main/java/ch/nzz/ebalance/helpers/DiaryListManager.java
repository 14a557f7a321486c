/*
 * Turns a day's Diary into the flat row list the diary adapter shows. Breakfast, lunch, dinner,
 * snacks and sport appear in that fixed order. Each section is a header carrying the summed energy
 * and a copy listener, then one row per entry, then a placeholder row that ends the section. A
 * diary without an id gets the same five sections with zero totals and no entry rows, so the list
 * shape stays the same either way.
 */
package ch.nzz.ebalance.helpers;

import ch.nzz.ebalance.Application;
import ch.nzz.ebalance.R;
import ch.nzz.ebalance.adapters.items.DiaryItem;
import ch.nzz.ebalance.adapters.items.DiaryListHeader;
import ch.nzz.ebalance.adapters.items.DiaryListItem;
import ch.nzz.ebalance.adapters.items.DiaryListPlaceholder;
import ch.nzz.ebalance.model.response.AuthInfo;
import ch.nzz.ebalance.model.response.Diary;
import ch.nzz.ebalance.model.response.DiaryEntry;

import java.util.ArrayList;
import java.util.List;

public class DiaryListManager {
	
	/**
	 * With a non-null id, getFoods(), its four meal lists and getMotions() must all be non-null,
	 * since each is read and sized without a check.
	 */
	public List<DiaryItem> getListItems(Diary diary, AuthInfo authInfo,
			OnCopyDiaryItemListener onCopyDiaryItemListener) {
		boolean isFull = false;
		List<DiaryItem> items = new ArrayList<DiaryItem>();
		// A null id marks a diary that has no saved data for the day, which sends it to
		// getEmptyListItems.
		if (diary.getId() != null) {
			isFull = true;
		}
		if (isFull) {
			// The total has to be known before the header is added, because the header shows it.
			// For example, entries of 300 and 150 give the header "450". Energies are summed as
			// int.
			int brfCal = 0;
			ArrayList<DiaryEntry> breakfast = diary.getFoods().getBreakfast();
			if (breakfast.size() > 0) {
				for (DiaryEntry brf : breakfast) {
					brfCal = brfCal + brf.getEnergy();
				}
			}
			// Header arguments: display title, row type tag "header", section key, total as text,
			// and the listener the header uses for its copy action.
			items.add(new DiaryListHeader(Application.getContext().getString(
					R.string.breakfast_capital), "header", "breakfast",
					String.valueOf(brfCal), onCopyDiaryItemListener));
			if (breakfast.size() > 0) {
				for (DiaryEntry brf : breakfast) {
					// Each entry row carries its section key and the auth info alongside the
					// entry.
					items.add(new DiaryListItem(brf, "breakfast", authInfo));
				}
			}
			// The placeholder comes after the last entry, so a section with n entries takes n + 2
			// rows. Two breakfast entries make four rows.
			items.add(new DiaryListPlaceholder("placeholder_breakfast"));
			int luCal = 0;
			ArrayList<DiaryEntry> lunch = diary.getFoods().getLunch();
			if (lunch.size() > 0) {
				for (DiaryEntry lu : lunch) {
					luCal = luCal + lu.getEnergy();
				}
			}
			items.add(new DiaryListHeader(Application.getContext().getString(
					R.string.lunch_capital), "header", "lunch",
					String.valueOf(luCal), onCopyDiaryItemListener));
			if (lunch.size() > 0) {
				for (DiaryEntry lu : lunch) {
					items.add(new DiaryListItem(lu, "lunch", authInfo));
				}
			}
			items.add(new DiaryListPlaceholder("placeholder_lunch"));
			int diCal = 0;
			ArrayList<DiaryEntry> dinner = diary.getFoods().getDinner();
			if (dinner.size() > 0) {
				for (DiaryEntry di : dinner) {
					diCal = diCal + di.getEnergy();
				}
			}
			items.add(new DiaryListHeader(Application.getContext().getString(
					R.string.dinner_capital), "header", "dinner",
					String.valueOf(diCal), onCopyDiaryItemListener));
			if (dinner.size() > 0) {
				for (DiaryEntry di : dinner) {
					items.add(new DiaryListItem(di, "dinner", authInfo));
				}
			}
			items.add(new DiaryListPlaceholder("placeholder_dinner"));
			int snCal = 0;
			ArrayList<DiaryEntry> snacks = diary.getFoods().getSnacks();
			if (snacks.size() > 0) {
				for (DiaryEntry sn : snacks) {
					snCal = snCal + sn.getEnergy();
				}

			}
			items.add(new DiaryListHeader(Application.getContext().getString(
					R.string.snacks_capital), "header", "snacks",
					String.valueOf(snCal), onCopyDiaryItemListener));
			if (snacks.size() > 0) {
				for (DiaryEntry sn : snacks) {
					items.add(new DiaryListItem(sn, "snacks", authInfo));
				}
			}
			items.add(new DiaryListPlaceholder("placeholder_snacks"));
			int spCal = 0;
			// Sport rows come from the diary's motions rather than its foods, but follow the same
			// header, entries, placeholder pattern.
			ArrayList<DiaryEntry> sport = diary.getMotions();
			if (sport.size() > 0) {
				for (DiaryEntry sp : sport) {
					spCal = spCal + sp.getEnergy();
				}
			}

			items.add(new DiaryListHeader(Application.getContext().getString(
					R.string.sport_capital), "header", "sport", String
					.valueOf(spCal), onCopyDiaryItemListener));
			if (sport.size() > 0) {
				for (DiaryEntry sp : sport) {
					items.add(new DiaryListItem(sp, "sport", authInfo));
				}
			}
			items.add(new DiaryListPlaceholder("placeholder_sport"));
		} else {
			items = getEmptyListItems(onCopyDiaryItemListener, diary);
		}
		return items;
	}
	
	/**
	 * Always returns ten rows: a header and placeholder for each of the five sections, in the same
	 * order as getListItems. Here the header's section key is the "placeholder_..." code rather
	 * than the bare section name.
	 */
	public List<DiaryItem> getEmptyListItems(OnCopyDiaryItemListener onCopyDiaryItemListener, Diary diary) {
		final List<DiaryItem> emptyItems = new ArrayList<DiaryItem>();
		emptyItems.add(new DiaryListHeader(Application.getContext().getString(R.string.breakfast_capital), "header", "placeholder_breakfast", String.valueOf(0), onCopyDiaryItemListener));
		emptyItems.add(new DiaryListPlaceholder("placeholder_breakfast"));
		emptyItems.add(new DiaryListHeader(Application.getContext().getString(R.string.lunch_capital), "header", "placeholder_lunch", String.valueOf(0), onCopyDiaryItemListener));
		emptyItems.add(new DiaryListPlaceholder("placeholder_lunch"));
		emptyItems.add(new DiaryListHeader(Application.getContext().getString(R.string.dinner_capital), "header", "placeholder_dinner", String.valueOf(0), onCopyDiaryItemListener));
		emptyItems.add(new DiaryListPlaceholder("placeholder_dinner"));
		emptyItems.add(new DiaryListHeader(Application.getContext().getString(R.string.snacks_capital), "header", "placeholder_snacks", String.valueOf(0), onCopyDiaryItemListener));
		emptyItems.add(new DiaryListPlaceholder("placeholder_snacks"));
		emptyItems.add(new DiaryListHeader(Application.getContext().getString(R.string.sport_capital), "header", "placeholder_sport", String.valueOf(0), onCopyDiaryItemListener));
		emptyItems.add(new DiaryListPlaceholder("placeholder_sport"));
		
		return emptyItems;
	}
}
