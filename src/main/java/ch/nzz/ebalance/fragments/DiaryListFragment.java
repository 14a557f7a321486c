/*
 * Shows one day's diary as a list. onCreate reads auth info, user and diary from the arguments;
 * onActivityCreated builds the rows through DiaryListManager, puts a DiaryHeaderItem first and
 * binds them with DiaryListArrayAdapter. A tap routes by category: placeholder rows open
 * FilterActivity to add an entry, while sport and meal rows open SportActivity or MealActivity in
 * edit mode. A long press on an entry offers a delete action that logs a Mixpanel event and asks
 * the DiaryActivity to delete the sport or meal.
 */
package ch.nzz.ebalance.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListView;

import ch.nzz.ebalance.R;
import ch.nzz.ebalance.activities.DiaryActivity;
import ch.nzz.ebalance.activities.FilterActivity;
import ch.nzz.ebalance.activities.MealActivity;
import ch.nzz.ebalance.activities.SportActivity;
import ch.nzz.ebalance.adapters.DiaryListArrayAdapter;
import ch.nzz.ebalance.adapters.items.DiaryHeaderItem;
import ch.nzz.ebalance.adapters.items.DiaryItem;
import ch.nzz.ebalance.adapters.items.DiaryListItem;
import ch.nzz.ebalance.helpers.ActionItem;
import ch.nzz.ebalance.helpers.DiaryListManager;
import ch.nzz.ebalance.helpers.QuickAction;
import ch.nzz.ebalance.model.response.AuthInfo;
import ch.nzz.ebalance.model.response.Diary;
import ch.nzz.ebalance.model.response.DiaryEntry;
import ch.nzz.ebalance.model.response.User;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DiaryListFragment extends ListFragment {
  private static final String AUTH_INFO = "auth_info";
  private static final String USER = "user";
  private static final String DIARY = "diary";
  private AuthInfo authInfo;
  private User user;
  private Diary diary;
  private ListView listView;
  private DiaryActivity activity;
  private DiaryListArrayAdapter adapter;
  private DiaryListManager diaryListManager;

  /**
   * Stores the three values as Serializable arguments under the keys that onCreate reads back, so
   * they survive the framework recreating the fragment.
   */
  public static DiaryListFragment newInstance(AuthInfo authInfo, User user, Diary diary) {
    DiaryListFragment fragment = new DiaryListFragment();
    Bundle args = new Bundle();
    args.putSerializable(AUTH_INFO, authInfo);
    args.putSerializable(USER, user);
    args.putSerializable(DIARY, diary);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (getArguments() != null) {
      authInfo = (AuthInfo) getArguments().getSerializable(AUTH_INFO);
      user = (User) getArguments().getSerializable(USER);
      diary = (Diary) getArguments().getSerializable(DIARY);
      // The cast requires the host to be a DiaryActivity; activity is set only when arguments
      // exist, yet the later callbacks and click handlers all use it.
      activity = (DiaryActivity) getActivity();
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    diaryListManager = new DiaryListManager();
    List<DiaryItem> items = diaryListManager.getListItems(diary, authInfo, activity);
    // The calorie circle and week bar chart are the first row.
    final DiaryHeaderItem header = new DiaryHeaderItem(activity, diary);
    // Inserting at index 0 needs a modifiable list from the manager, and it shifts every entry's
    // adapter position one above its index in that list.
    items.add(0, header);
    adapter = new DiaryListArrayAdapter(activity, items);
    setListAdapter(adapter);

    listView = getListView();
    // The header draws its bars, circle and blur once its row has been laid out.
    listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

      @Override
      public void onGlobalLayout() {
        // Layout passes can run before the header view exists or has a width; the bars are set up
        // on the first pass with a positive width, and the listener is then removed so this
        // happens once.
        if (header.thisCv != null && header.thisCv.getWidth() > 0) {
          header.setupbars();
          listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
      }
    });
    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        boolean consumed = true;

        DiaryItem item = (DiaryItem) parent.getItemAtPosition(position);
        // Header rows have an empty category and add rows a category containing "placeholder";
        // only other rows are cast to DiaryListItem and offered deletion, and returning false for
        // the rest leaves the press unhandled.
        if (!(item.getCategory().equals("")) && !(item.getCategory().contains("placeholder"))) {
          final DiaryListItem diaryListItem = (DiaryListItem) item;
          final ActionItem remItem = new ActionItem(1, "", getResources().getDrawable(android.R.drawable.ic_menu_delete));

          QuickAction quickAction = new QuickAction(activity, 0);
          quickAction.addActionItem(remItem);
          // The handler ignores pos and actionId because the popup holds a single delete action.
          quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
              removeItemFromDiary(diaryListItem);
            }
          });
          quickAction.show(view);

        } else
          consumed = false;
        return consumed;

      }
    });
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    return activity.getLayoutInflater().inflate(R.layout.fragment_diary_list, null);
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);

    String itemCategory = adapter.getItemCategory(position);
    String itemId = adapter.getListItemId(position);
    DiaryEntry itemDiaryEntry = adapter.getListItemDiaryEntry(position);

    Log.d("*** CAT ID", "" + itemCategory + " " + itemId);

    // Placeholder categories carry a "placeholder_" prefix that is stripped, so
    // "placeholder_lunch" opens the filter with category "lunch" for this diary's date.
    if (itemCategory.startsWith("placeholder")) {
      JSONObject props = new JSONObject();

      try {
        props.put("source", "diary cell");
      } catch (JSONException e) {
        e.printStackTrace();
      }
      MixpanelAPI mixpanel = MixpanelAPI.getInstance(activity, "MIXPANEL_TOKEN_PLACEHOLDER");
      mixpanel.track("Add Diary entry tapped", props);
      Intent filter = new Intent(activity, FilterActivity.class);
      filter.putExtra("category", itemCategory.replace("placeholder_", ""));
      filter.putExtra("date", diary.getDate());
      startActivity(filter);
    } else if (!itemCategory.equals("header") && !itemCategory.equals("")) {

      if (itemCategory.equals("sport")) {
        Intent sportIntent = new Intent(activity, SportActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("sport_id", itemId);
        bundle.putSerializable("diary_entry", itemDiaryEntry);
        // The editor gets the entry id, the full entry and the diary date, may delete, and opens
        // in edit mode; the meal branch below also passes the category.
        bundle.putBoolean("delete_allowed", true);
        bundle.putString("date", diary.getDate());
        bundle.putString("mode", "edit");
        sportIntent.putExtras(bundle);
        startActivity(sportIntent);
      } else if (itemCategory.equals("breakfast") || itemCategory.equals("lunch") || itemCategory.equals("dinner")
          || itemCategory.equals("snacks")) {
        Intent mealIntent = new Intent(activity, MealActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("meal_id", itemId);
        bundle.putSerializable("diary_entry", itemDiaryEntry);
        bundle.putString("category", itemCategory);
        bundle.putBoolean("delete_allowed", true);
        bundle.putString("date", diary.getDate());
        bundle.putString("mode", "edit");
        mealIntent.putExtras(bundle);
        startActivity(mealIntent);
      }

    }
  }

  public String getDate() {
    return diary.getDate();
  }

  public void removeItemFromDiary(DiaryListItem item) {

    DiaryEntry diaryEntry = item.getDiaryEntry();

    // Only the type "SPORT" takes the sport path; every other type is deleted as a meal. Both
    // paths log the same event name with type-specific keys before asking DiaryActivity to delete
    // by id.
    if (diaryEntry.getType().equals("SPORT")) {

      // MIX PANEL ANALYTICS
      MixpanelAPI mixpanel = MixpanelAPI.getInstance(activity, "MIXPANEL_TOKEN_PLACEHOLDER");

      JSONObject props = new JSONObject();
      try {
        props.put("Sport id", diaryEntry.getId());
        props.put("Sport name", diaryEntry.getName());
        props.put("source", "longpress");
        props.put("type", "sport");
        props.put("Date", diary.getDate());
      } catch (JSONException e) {
        e.printStackTrace();
      }
      mixpanel.track("Diary entry removed", props);

      activity.deleteSport(diaryEntry.getId());
    } else {
      // MIX PANEL ANALYTICS
      MixpanelAPI mixpanel = MixpanelAPI.getInstance(activity, "MIXPANEL_TOKEN_PLACEHOLDER");

      JSONObject props = new JSONObject();
      try {
        props.put("Meal id", diaryEntry.getId());
        props.put("Meal name", diaryEntry.getName());
        props.put("source", "longpress");
        props.put("type", "food");
        props.put("Date", diary.getDate());
      } catch (JSONException e) {
        e.printStackTrace();
      }
      mixpanel.track("Diary entry removed", props);
      activity.deleteMeal(diaryEntry.getId());
    }

  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    // listView is set only in onActivityCreated, so hints arriving earlier are ignored; after
    // that, each visibility change scrolls the list back to its top row.
    if (this.listView != null) {
      getListView().smoothScrollToPosition(0);
      getListView().smoothScrollToPosition(0, 0);
      getListView().setSelection(0);
    }
  }

}
