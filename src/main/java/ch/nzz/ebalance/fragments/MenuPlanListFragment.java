/*
 * Shows a menu plan as a list and lets its meals be opened or copied into the diary. onCreate
 * reads auth info, user and plan from the arguments; onActivityCreated builds the rows through
 * MenuPlanListManager and binds them with ListArrayAdapter. A tap on a row with an id opens
 * MealActivity in copy mode with the meal's amount. A long press offers an add action that asks
 * for a date and then sends a copy request through the MenuPlanActivity, which onCreate requires
 * as the host by casting it.
 */
package ch.nzz.ebalance.fragments;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;

import ch.nzz.ebalance.R;
import ch.nzz.ebalance.activities.MealActivity;
import ch.nzz.ebalance.activities.MenuPlanActivity;
import ch.nzz.ebalance.adapters.ListArrayAdapter;
import ch.nzz.ebalance.adapters.items.Item;
import ch.nzz.ebalance.adapters.items.MenuPlanListItem;
import ch.nzz.ebalance.helpers.ActionItem;
import ch.nzz.ebalance.helpers.MenuPlanListManager;
import ch.nzz.ebalance.helpers.QuickAction;
import ch.nzz.ebalance.model.request.DiaryEntryShortData;
import ch.nzz.ebalance.model.response.Amount;
import ch.nzz.ebalance.model.response.AuthInfo;
import ch.nzz.ebalance.model.response.DiaryEntry;
import ch.nzz.ebalance.model.response.Meal;
import ch.nzz.ebalance.model.response.MenuPlan;
import ch.nzz.ebalance.model.response.User;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;

public class MenuPlanListFragment extends ListFragment {
	private static final String AUTH_INFO = "auth_info";
	private static final String USER = "user";
	private static final String MENU_PLAN = "menu_plan";
	private AuthInfo authInfo;
	private User user;
	private MenuPlan menuPlan;
	private MenuPlanActivity activity;
	private ListArrayAdapter adapter;
	private MenuPlanListManager menuListManager;
	
    /**
     * Stores the values as Serializable arguments under the keys onCreate reads back.
     */
    public static MenuPlanListFragment newInstance(AuthInfo authInfo, User user, MenuPlan menuPlan) {
    	MenuPlanListFragment fragment = new MenuPlanListFragment();
        Bundle args = new Bundle();
        args.putSerializable(AUTH_INFO, authInfo);
        args.putSerializable(USER, user);
        args.putSerializable(MENU_PLAN, menuPlan);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        	authInfo = (AuthInfo) getArguments().getSerializable(AUTH_INFO);
        	user = (User) getArguments().getSerializable(USER);
        	menuPlan = (MenuPlan) getArguments().getSerializable(MENU_PLAN);
        	activity = (MenuPlanActivity) getActivity();
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
    	menuListManager = new MenuPlanListManager();
    	List<Item> items = menuListManager.getListItems(menuPlan, authInfo, activity);
    	adapter = new ListArrayAdapter(activity, items);
        setListAdapter(adapter);
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				boolean consumed = true;
				
				Item item = (Item) parent.getItemAtPosition(position);
				// Rows with an empty category get no popup and the press is not consumed; every
				// other row is cast to MenuPlanListItem, so such rows must be of that type.
				if (!(item.getCategory().equals("")) ) {
					final MenuPlanListItem menuPlanListItem = (MenuPlanListItem) item;
					final ActionItem addItem = new ActionItem(1, "", getResources().getDrawable(android.R.drawable.ic_menu_add));
					
					QuickAction quickAction = new QuickAction(activity, 0);
					quickAction.addActionItem(addItem);
					quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
						
						@Override
						public void onItemClick(QuickAction source, int pos, int actionId) {
							addItemToDiary(menuPlanListItem);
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    return activity.getLayoutInflater().inflate(R.layout.fragment_menu_plan_list, null);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
  	super.onListItemClick(l, v, position, id);
  	
  	String itemCategory = adapter.getItemCategory(position);
		String itemId = adapter.getListItemId(position);
  	// Every tapped position is cast to MenuPlanListItem and its meal fetched before the id is
  	// checked, so rows without an id must still be that type.
  	MenuPlanListItem item = (MenuPlanListItem) adapter.getItem(position);
  	Meal meal = item.getMeal();
  	
		// Only rows with a non-empty id open the meal; a blank DiaryEntry is passed and deletion
		// is disallowed because the meal is copied rather than edited.
		if (!itemId.equals("")) {
				Intent mealIntent = new Intent(activity, MealActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("meal_id", itemId);
				bundle.putSerializable("diary_entry", new DiaryEntry());
				bundle.putString("category", itemCategory);
				bundle.putBoolean("delete_allowed", false);
				bundle.putString("date", menuPlan.getDate());
				bundle.putString("mode", "copy");
				// The cast drops any fractional part of the amount value.
				bundle.putInt("amount", (int) meal.getAmount().getValue());
				bundle.putString("unit", meal.getAmount().getUnit());
				mealIntent.putExtras(bundle);
				startActivity(mealIntent);
		}
		
	}
	
	public String getDate() {
		return menuPlan.getDate();
	}
	
	public void addItemToDiary(final MenuPlanListItem item) {
		// The picker opens on today's date from the default calendar.
		Calendar c = Calendar.getInstance();
		int mYear = c.get(Calendar.YEAR);
		int mMonth = c.get(Calendar.MONTH);
		int mDay = c.get(Calendar.DAY_OF_MONTH);
		
		DatePickerDialog dpd = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
			
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// Calendar months start at 0, hence the +1; parts are not zero-padded, so month
				// index 2 and day 5 give "-3-5" in the date string.
				String copyToDate = String.valueOf(year) + "-" + String.valueOf(monthOfYear + 1) + "-" + String.valueOf(dayOfMonth) + "T00:00:00.000Z";
				Meal meal = item.getMeal();
				String category = item.getCategory();
				
				// Only the meal's type, id and amount are copied into the short entry that goes
				// into the request.
				Amount amount = new Amount();
				amount.setUnit(meal.getAmount().getUnit());
				amount.setValue(meal.getAmount().getValue());
				
				DiaryEntryShortData shortData = new DiaryEntryShortData();
				shortData.setType(meal.getType());
				shortData.setOriginalId(meal.getId());
				shortData.setAmount(amount);
				ObjectMapper mapper = new ObjectMapper();
				try {
					String foodDataStr = mapper.writeValueAsString(shortData);
					// The body wraps the Jackson-serialized entry as
					// {"date":…,"foods":{"<category>":[entry]}}; if serialization fails the error
					// is only printed and no request is sent.
					String body = "{\"date\":\""+ copyToDate +"\",\"foods\":{\"" + category + "\":[" + foodDataStr + "]}}";
					activity.makeCopyToDiaryRequest(copyToDate, body, false);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
		}, mYear, mMonth, mDay);
		dpd.show();
		
	}

}
