/*
 * Shows a pager of daily menu plans fetched from the server and copies one day's meals, or a
 * single meal, into the user's diary. Every server response from the load and copy requests first
 * goes through checkResult. That method either lets the response through, or handles an error by
 * showing a toast or sending the user to login. A successful load replaces menuPlans, builds a new
 * FragmentMenuPlanAdapter on it and resets the pager to page 0. The next and previous buttons page
 * through that list and ask the server for more days once they reach either end. A copy reads the
 * plan on the current page, builds a JSON body by hand, posts it and then opens the diary.
 */
package ch.nzz.ebalance.activities;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.nzz.ebalance.R;
import ch.nzz.ebalance.fragments.MenuPlanListFragment;
import ch.nzz.ebalance.helpers.ActionBarManager;
import ch.nzz.ebalance.helpers.BackgroundPicker;
import ch.nzz.ebalance.helpers.DefaultsProvider;
import ch.nzz.ebalance.helpers.NetworkHelper;
import ch.nzz.ebalance.helpers.NoSwipeViewPager;
import ch.nzz.ebalance.helpers.OnCopyDiaryItemListener;
import ch.nzz.ebalance.helpers.OnIconClickListener;
import ch.nzz.ebalance.helpers.OnReadyListener;
import ch.nzz.ebalance.helpers.UrlBuilder;
import ch.nzz.ebalance.model.request.FoodsData;
import ch.nzz.ebalance.model.response.AuthInfo;
import ch.nzz.ebalance.model.response.MenuPlan;
import ch.nzz.ebalance.model.response.User;
import ch.nzz.ebalance.spice.AuthJsonGetSpiceRequest;
import ch.nzz.ebalance.spice.AuthJsonPostSpiceRequest;
import ch.nzz.ebalance.spice.BaseSpiceFragmentActivity;
import ch.nzz.ebalance.spice.RawJson;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.json.JSONObject;

/**
 * Acts as the action bar's icon and ready-button listener, and as the copy listener for its list
 * fragments.
 */
public class MenuPlanActivity extends BaseSpiceFragmentActivity implements OnCopyDiaryItemListener,
		OnIconClickListener, OnReadyListener {

	/**
	 * Parsed from the stored JSON in onCreate. If parsing throws, the field stays null.
	 */
	private User user;
	/**
	 * Parsed before user in the same try block, so a failure here leaves user unparsed too.
	 */
	private AuthInfo authInfo;
	/**
	 * Set by the next and previous handlers when they ask for dates beyond the loaded list. The
	 * next successful load reads it and clears it.
	 */
	private boolean dataSetChanged;
	/**
	 * Null until the first load succeeds. After that, each non-empty response replaces it whole,
	 * and the adapter, the page listener and getNodePosition all index into it.
	 */
	private ArrayList<MenuPlan> menuPlans;
	/**
	 * Stays null until the first list arrives, so the paging and copy handlers check it before
	 * touching menuPlans.
	 */
	private NoSwipeViewPager fragmentPager;
	private FragmentMenuPlanAdapter fragmentAdapter;
	private SharedPreferences prefs;
	private ProgressDialog dialog;
	private MixpanelAPI mixpanel;
	/**
	 * The raw date string of the page last shown. onResume reloads from this date instead of
	 * today.
	 */
	private String visibleFragmentDate;
	/**
	 * The time is a quoted literal, so any moment of a day formats to the same midnight string.
	 */
	private SimpleDateFormat simpleDateFormat;
	/**
	 * The loading overlay that stands in for a progress dialog.
	 */
	private LinearLayout spinner;
	
	//
	// BUILDER
	//
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// clean up memory
		System.gc();
		
		// The layout must be set before any findViewById call below.
		setContentView(R.layout.activity_menu_plan);
		
		// write the correct title in the actionbar
		String abTitle = getString(R.string.title_activity_menu_plan);
		String abReadyText = getString(R.string.ab_button_ready);
		LinearLayout abHolder = (LinearLayout)findViewById(R.id.ab_menuplan);
		ActionBarManager abManager = new ActionBarManager(getLayoutInflater(), abHolder);
		// The activity is passed as both listener arguments because it implements both
		// OnIconClickListener and OnReadyListener.
		abManager.style(R.drawable.duplicate_white, this, abTitle, abReadyText, this);
		
		// spinner
		spinner = (LinearLayout) findViewById(R.id.menuplan_spinner);
		// Setting any click listener, even null, makes an Android view clickable, so the visible
		// overlay swallows taps meant for the views beneath it.
		spinner.setOnClickListener(null);
		
		// read the stored auth and user info
		ObjectMapper mapper = new ObjectMapper();
		// These private preferences also hold menuPlanInfo and the diary hand-off keys
		// fresh_reload and date, which the listeners write.
		prefs = getApplicationContext().getSharedPreferences( "ch.nzz.ebalance", Context.MODE_PRIVATE );
		String authInfoJson = prefs.getString("authInfo", "");
		String userInfoJson = prefs.getString("userInfo","");
		
		try {
			authInfo = mapper.readValue(authInfoJson, AuthInfo.class);
			user = mapper.readValue(userInfoJson, User.class);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// For example, any time on day DD of month MM in year YYYY formats to
		// "YYYY-MM-DDT00:00:00.000Z".
		simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T00:00:00.000Z'");
		
		// mixpanel
		mixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
		
		// draw the background picture
		ImageView img = (ImageView) findViewById(R.id.menu_plan_img_bg);
		img.setImageResource(BackgroundPicker.chooseBlurredBackground());
	}
	
	
	//
	// ACTIONS
	//
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// show the loading spinner
		String loadingText = getString(R.string.loading_menuplan);
		// The overlay stays up until a listener or the offline branch of makeRequest hides it.
		showInfoDialog(loadingText);
		
		// This runs on every resume. Coming back from another screen therefore reloads the day
		// that was showing, not today.
		String dateToLoad = simpleDateFormat.format(new Date());
		if(visibleFragmentDate != null){
			dateToLoad = visibleFragmentDate;
		}
		
		makeRequest(dateToLoad);
	}
	
	// use Spice to load the menu plan for the given date
	public void makeRequest(String dateStringNow) {
		// prepare the data request
		AuthJsonGetSpiceRequest getMenuPlanRequest = new AuthJsonGetSpiceRequest(UrlBuilder.getMenuPlanUrl(authInfo, dateStringNow), authInfo);
		// execute the request
		String cacheKey = "menuPlan";
		// When offline, no request is sent and menuPlans and the pager keep their current
		// contents.
		if (!NetworkHelper.isNetworkAvailable(this)) {
			spinner.setVisibility(View.GONE);
		    Toast.makeText(this, getString(R.string.request_status_no_connection), Toast.LENGTH_SHORT).show();
		}
		else
			getSpiceManager().execute(getMenuPlanRequest, cacheKey, -1L, new GetMenuPlanListener());
	}
	
	/**
	 * Handles the result of a menu plan load. A failure shows an alert. A success is checked,
	 * stored, parsed and bound to a new adapter.
	 */
	public final class GetMenuPlanListener implements RequestListener<RawJson> {

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			// close the progress dialog
			if(dialog != null) { dialog.dismiss(); }
			spinner.setVisibility(View.GONE);
			DefaultsProvider.alert(MenuPlanActivity.this, getString(R.string.cannot_load_menuplan));
		}
		
		@Override
		public void onRequestSuccess(RawJson result) {
			String menuPlanListJson = result.toString();
			
			if(checkResult(menuPlanListJson)){
				// close the progress dialog
				if(dialog != null) { dialog.dismiss(); }
				ObjectMapper mapper = new ObjectMapper();
				try {
					
					// save the request
					SharedPreferences.Editor edit = prefs.edit();
					// The raw JSON is stored before parsing, so even a body that later fails to
					// parse is kept under menuPlanInfo.
					edit.putString("menuPlanInfo", menuPlanListJson);
					edit.commit();
					
					// The fetched list replaces the old one wholesale. A new adapter is built on
					// it, and the pager starts again at index 0. An empty list has no page to show,
					// so the plans shown so far stay.
					ArrayList<MenuPlan> loadedPlans = mapper.readValue(menuPlanListJson, mapper.getTypeFactory().constructCollectionType(List.class, MenuPlan.class));
					if (loadedPlans.isEmpty()) {
						spinner.setVisibility(View.GONE);
						DefaultsProvider.alert(MenuPlanActivity.this, getString(R.string.cannot_load_menuplan));
						return;
					}
					menuPlans = loadedPlans;
					
					// set up the adapter for the fragment
					fragmentAdapter = new FragmentMenuPlanAdapter(getSupportFragmentManager());

					// add the adapter to the pager
					fragmentPager = (NoSwipeViewPager) findViewById(R.id.menu_plan_pager);
					
					// A fresh adapter is attached on every load, so the pager rebuilds its pages
					// from the new menuPlans.
					fragmentPager.setAdapter(fragmentAdapter);
					fragmentPager.setOffscreenPageLimit(0);
					
					// Only loads started from the first or last page set this flag. The notify
					// call makes the pager ask getItemPosition where its existing fragments now
					// belong.
					if(dataSetChanged){
						dataSetChanged = false;
						fragmentAdapter.notifyDataSetChanged();
					}
					
					// show the first loaded page
					fragmentPager.setCurrentItem(0);
					
					// update the date in the calendar
					
					String dateString = menuPlans.get(0).getDate();
					
					// The header shows page 0 first. From then on, the page listener below keeps
					// it in step with paging.
					updateDate(dateString);
					
					// A new listener is set on each load. It indexes the current menuPlans field,
					// so it always reads the newest list.
					fragmentPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
						
						@Override
						public void onPageScrollStateChanged(int state) { }
						
						@Override
						public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
						
						@Override
						public void onPageSelected(int index) {
							
							String dateString = menuPlans.get(index).getDate();
							updateDate(dateString);
						}
					});

				} catch (Exception e) {
					// If parsing fails, menuPlans keeps the old list, because the assignment only
					// comes after readValue returns.
					e.printStackTrace();
				}
			}
			
			spinner.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Finds the first plan whose date string equals the given one exactly. It returns 0, meaning
	 * the first page, when no plan matches.
	 */
	public int getNodePosition(String date){
		for(int i=0; i<menuPlans.size(); i++){
			MenuPlan node = menuPlans.get(i);
			if(node.getDate().equals(date))
				return i;
		}
		
		return 0;
	}
	
	/**
	 * With three plans loaded and page 2 showing, this asks for the day after plan 2's date. The
	 * response then replaces the list and shows its page 0. On any other page it just scrolls one
	 * page forward.
	 */
	public void changeDateMenuPlanNext(View v) {
		
		if(fragmentPager != null){
			// on the last page load the following dates, otherwise move one page on
			if(fragmentPager.getCurrentItem() == menuPlans.size() - 1){
				
				dataSetChanged = true;
				
				String lastPageDate = menuPlans.get(menuPlans.size() - 1).getDate();
				
				String requestDateStr = DefaultsProvider.getNextDateString(lastPageDate, simpleDateFormat);
				
				makeRequest(requestDateStr);
				
				
			}
			else{
				fragmentPager.setCurrentItem(fragmentPager.getCurrentItem() + 1, true);
			}
			
		}
		
	}
	
	/**
	 * Mirrors the next handler. On page 0 it asks for the day before the first plan's date, and on
	 * any other page it scrolls one page back.
	 */
	public void changeDateMenuPlanPrevious(View v) {
		
		if(fragmentPager != null){
			
			// on the first page load the preceding dates, otherwise move one page back
			if(fragmentPager.getCurrentItem() == 0){
				
				dataSetChanged = true;
				
				String firstPageDate = menuPlans.get(0).getDate();
				
				String requestDateStr = DefaultsProvider.getPrevDateString(firstPageDate, simpleDateFormat);
				
				makeRequest(requestDateStr);
			}
			else{
				fragmentPager.setCurrentItem(fragmentPager.getCurrentItem() - 1, true);
			}
		}
		
	}
	
	/**
	 * Returns the first ten characters of the current page's date string, the yyyy-MM-dd part.
	 */
	public String getDate(){
		return menuPlans.get(fragmentPager.getCurrentItem()).getDate().substring(0, 10);
	}
	
	/**
	 * Expects a string that starts with yyyy-MM-dd, at least ten characters long. The full string
	 * is kept in visibleFragmentDate for onResume.
	 */
	public void updateDate(String dateString){
		
		visibleFragmentDate = dateString;
		
		String year = dateString.substring(0, 4);
		String month = dateString.substring(5, 7);
		String day = dateString.substring(8, 10);
		TextView tv = (TextView) findViewById(R.id.menuPlanDateText);
		
		// For example, "YYYY-MM-DDT00:00:00.000Z" is shown as "DD.MM.YYYY".
		tv.setText(day + "." + month + "." + year);
	}
	
	/**
	 * Copies meals from the plan on the current page to copyToDate. An empty category means all
	 * four meals. Nothing happens before the first load has set menuPlans and fragmentPager.
	 */
	@Override
	public void copyMenuToDiary(String category, String copyToDate){
		
		if(menuPlans != null && fragmentPager != null){

			String body = "";
			
			// One analytics event is sent for the chosen meal, and "snacks" is tracked with level
			// "snack". A category outside the four known names is still tracked, but without a
			// level.
			if(!category.equals("")){
				
					JSONObject props = new JSONObject();
					try {
						if(category.equals("breakfast")){
							props.put("level", "breakfast");
						}
						else if(category.equals("lunch")){
							props.put("level", "lunch");
						}
						else if(category.equals("dinner")){
							props.put("level", "dinner");
						}
						else if(category.equals("snacks")){
							props.put("level", "snack");
						}
						props.put("Category", category);
						props.put("To date", copyToDate);
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					mixpanel.track("Menuplan entries copied", props);
					
				
			}
			else {
					// For a full-day copy, four events are sent, one per meal level, each with an
					// empty Category.
					JSONObject props = new JSONObject();
					try {
						props.put("level", "breakfast");
						props.put("Category", category);
						
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					mixpanel.track("Menuplan entries copied", props);
					
					JSONObject props1 = new JSONObject();
					try {
						props1.put("level", "lunch");
						props1.put("Category", category);
						
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					mixpanel.track("Menuplan entries copied", props1);
				
					JSONObject props2 = new JSONObject();
					try {
						props2.put("level", "dinner");
						props2.put("Category", category);
					
					} catch (Exception e) {
						e.printStackTrace();
					}
					mixpanel.track("Menuplan entries copied", props2);
				
					JSONObject props3 = new JSONObject();
					try {
						props3.put("level", "snack");
						props3.put("Category", category);
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					mixpanel.track("Menuplan entries copied", props3);
			}
				
			// The meals come from whichever page is currently showing.
			MenuPlan planToCopy = menuPlans.get(fragmentPager.getCurrentItem());
					
			body = "{\"date\":" + "\"" + copyToDate + "\", \"foods\":";
					
			FoodsData foodsData = new FoodsData();
					
			// This becomes true when the chosen meal list is not null, even if that list is empty.
			// An unknown category leaves it false, so no request is sent.
			boolean hasEntries = false;
					
			if(category.equals("breakfast")){
						
				if(planToCopy.getBreakfast() != null){
					hasEntries = true;
				}
				else{
					hasEntries = false;
				}
				foodsData.setBreakfast(DefaultsProvider.arrListMealsToArrListDiaryEntryShort(planToCopy.getBreakfast()));
			}
			else if(category.equals("lunch")){
				if(planToCopy.getLunch() != null){
					hasEntries = true;
				}
				else{
					hasEntries = false;
				}
				foodsData.setLunch(DefaultsProvider.arrListMealsToArrListDiaryEntryShort(planToCopy.getLunch()));
			}
			else if(category.equals("dinner")){
				if(planToCopy.getDinner() != null){
					hasEntries = true;
				}
				else{
					hasEntries = false;
				}
				foodsData.setDinner(DefaultsProvider.arrListMealsToArrListDiaryEntryShort(planToCopy.getDinner()));
			}
			else if(category.equals("snacks")){
				if(planToCopy.getSnacks() != null){
					hasEntries = true;
				}
				else {
					hasEntries = false;
				}
				foodsData.setSnacks(DefaultsProvider.arrListMealsToArrListDiaryEntryShort(planToCopy.getSnacks()));
			}
			else if(category.equals("")){

				if(planToCopy.getBreakfast() != null || planToCopy.getLunch() != null
						|| planToCopy.getDinner() != null || planToCopy.getSnacks() != null){
					hasEntries = true;
				}

				foodsData.setBreakfast(DefaultsProvider.arrListMealsToArrListDiaryEntryShort(planToCopy.getBreakfast()));
				foodsData.setLunch(DefaultsProvider.arrListMealsToArrListDiaryEntryShort(planToCopy.getLunch()));
				foodsData.setDinner(DefaultsProvider.arrListMealsToArrListDiaryEntryShort(planToCopy.getDinner()));
				foodsData.setSnacks(DefaultsProvider.arrListMealsToArrListDiaryEntryShort(planToCopy.getSnacks()));
			}
					
					
			ObjectMapper mapper = new ObjectMapper();

			try {
				// The meals are written to JSON and read back as a tree so that keys can be
				// removed. path() on a missing or null field gives a node of size 0, so those keys
				// are removed as well.
				String food = mapper.writeValueAsString(foodsData);
				JsonNode root = mapper.readTree(food);
					
				// drop the empty meal lists from the body
				if(root.path("breakfast").size() == 0){
					((ObjectNode) root).remove("breakfast");
				}
				if(root.path("lunch").size() == 0){
					((ObjectNode) root).remove("lunch");
				}
				if(root.path("dinner").size() == 0){
					((ObjectNode) root).remove("dinner");
				}
				if(root.path("snacks").size() == 0){
					((ObjectNode) root).remove("snacks");
				}
					
				body += root.toString();
				
				
			} catch (IOException e) {
				e.printStackTrace();
			}
					
	
			body += "}";
				
			// only copy the meals if there is something to copy
			if(hasEntries){
				makeCopyToDiaryRequest(copyToDate, body, true);
			}

		}

	}
	
	/**
	 * Posts the body to the diary endpoint for copyToDate. The reload flag decides whether the
	 * diary opens after a successful post.
	 */
	public void makeCopyToDiaryRequest(final String copyToDate, String body, final boolean reload) {
		// show a please-wait spinner
		String loadingText = getString(R.string.entries_are_being_added);
		showInfoDialog(loadingText);
		
		// prepare the data request
		AuthJsonPostSpiceRequest addToDiaryRequest = new AuthJsonPostSpiceRequest(UrlBuilder.getAddToDiaryUrl(authInfo, copyToDate), authInfo, body);
		String cacheKey = "add_meals";
		
		// execute the request
		if (!NetworkHelper.isNetworkAvailable(this)) {
			spinner.setVisibility(View.GONE);
		    Toast.makeText(this, getString(R.string.request_status_no_connection), Toast.LENGTH_SHORT).show();
		}
		else
			getSpiceManager().execute(addToDiaryRequest, cacheKey, -1L, new AddToDiaryRequestListener(reload, copyToDate));
	}
	
	/**
	 * Keeps the target date and the reload choice of one post, for use when the result arrives.
	 */
	public final class AddToDiaryRequestListener implements RequestListener<RawJson> {
		private boolean reload;
		private String copyToDate;

		public AddToDiaryRequestListener(boolean reload, String copyToDate){
			this.reload = reload;
			this.copyToDate = copyToDate;
		}
		
		@Override
		public void onRequestFailure(SpiceException spiceException) {
			// close the progress dialog
			if(dialog != null) { dialog.dismiss(); }
			spinner.setVisibility(View.GONE);
			DefaultsProvider.alert(MenuPlanActivity.this, getString(R.string.cannot_copy_entries_mp));
		}
		
		@Override
		public void onRequestSuccess(RawJson result) {
			String resultJson = result.toString();
			
			// Only an accepted result writes the hand-off flags. In every case the overlay is
			// hidden afterwards.
			if(checkResult(resultJson)){
				// close the progress dialog
				if(dialog != null) { dialog.dismiss(); }
				Toast.makeText(MenuPlanActivity.this, getString(R.string.added_to_diary), Toast.LENGTH_SHORT).show();
				
				// mark the diary for a fresh reload at the copied date
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("fresh_reload", true);
				edit.putString("date", copyToDate);
				edit.commit();
				
				// show the diary activity
				if(reload){
					Intent diary = new Intent(MenuPlanActivity.this,DiaryActivity.class);
					// If a DiaryActivity is already in the task, the activities above it are
					// finished and that instance gets onNewIntent instead of being created again.
					diary.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
					diary.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(diary);
				}
				
			}
			spinner.setVisibility(View.GONE);

		}

	}
	
	
	/**
	 * Opens a date picker that starts at today. The chosen day becomes the target of a full-day
	 * copy.
	 */
	@Override
	public void onIconClick() {
				
		// Process Calendar to get the current date of the system
		Calendar c = Calendar.getInstance();
		int mYear = c.get(Calendar.YEAR);
		int mMonth = c.get(Calendar.MONTH);
		int mDay = c.get(Calendar.DAY_OF_MONTH);

		// Initialize the Datepicker
		DatePickerDialog dpd = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				
				// Calendar months start at 0, so 0 becomes "1". Month and day are written without
				// leading zeros.
				String copyToDate = String.valueOf(year) + "-" + String.valueOf(monthOfYear+1) + "-" + String.valueOf(dayOfMonth)+"T00:00:00.000Z";
				copyMenuToDiary("", copyToDate);
			}
		}, mYear, mMonth, mDay);
		
		dpd.show();
	}
	
	
	/**
	 * Builds one MenuPlanListFragment per entry in menuPlans. As a state pager adapter, it may
	 * destroy fragments that are off screen and rebuild them through getItem.
	 */
	public class FragmentMenuPlanAdapter extends FragmentStatePagerAdapter {
		public FragmentMenuPlanAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int index) {
			// Each page gets the stored auth and user together with its own plan.
			return MenuPlanListFragment.newInstance(authInfo, user, menuPlans.get(index));
		}

		@Override
		public int getCount() {
			return menuPlans.size();
		}
		
		
		@Override
		public int getItemPosition(Object item) {
		    
			MenuPlanListFragment fragment = (MenuPlanListFragment) item;
		    String date = fragment.getDate();
		    int position = getNodePosition(date);

		    return position >= 0 ? position : POSITION_NONE;
		}
	}
	
	
	/**
	 * Opens the diary with the same flags as after a copy, but without writing the reload flags.
	 */
	@Override
	public void onReadyClick() {
		// switch to the diary activity
		Intent diary = new Intent(MenuPlanActivity.this,DiaryActivity.class);
		diary.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
		diary.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(diary);
	}
	
	/**
	 * Shows the overlay. The listeners, or the offline branches, hide it again.
	 */
	public void showInfoDialog(String message){
		spinner.setVisibility(View.VISIBLE);
	}
	
	//
	// STOPPER
	//
	@Override
	protected void onPause() {
		// kill the open dialogs
		if(dialog != null){ dialog.dismiss(); }
		// Hiding the overlay here means no stale spinner is left when the activity comes back.
		// onResume shows it again for its own load.
		spinner.setVisibility(View.GONE);
		super.onPause();
	}

	@Override
	protected void onStop() {
		// kill the open dialogs
		if(dialog != null){ dialog.dismiss(); }
		spinner.setVisibility(View.GONE);
		super.onStop();
	}
	
	// send the pending mixpanel events
	@Override
	protected void onDestroy() {
		// Sends the queued analytics events before the activity goes away.
		mixpanel.flush();
		super.onDestroy();
	}
	
	/**
	 * Returns true for an empty string or for JSON without an "error" key. An error of 401 clears
	 * userInfo, opens login and returns false. Any other error shows the server's message, or a
	 * general one, and returns false.
	 */
	public boolean checkResult(String resultJson){
		
		boolean continueAllowed = false;
		
		
		ObjectMapper mapper = new ObjectMapper();
		try{
			if(!"".equals(resultJson)){
				
				JsonNode root = mapper.readTree(resultJson);
				
				// check for error code and redirect if needed
				if(root.has("error")){
					if(root.path("error").getIntValue() == 401){
						// clear user info
						SharedPreferences.Editor edit = prefs.edit();
						edit.putString("userInfo", "");
						edit.commit();
						
						// redirect to the login
						Intent login = new Intent(this, LoginActivity.class);
						startActivity(login);
					}
					else{
						// write the default error message
						String message = getString(R.string.request_status_general_server_error);
						
						// write the specific error message
						if(root.has("message")){
							message = root.path("message").getTextValue();
						}
						
						Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
					}
				}
				else{
					continueAllowed = true;
				}
					
			}
			else
				continueAllowed = true;
		}
		catch(IOException e){
			// An unparseable body returns false, so callers skip their success handling.
			e.printStackTrace();
		}
		
		return continueAllowed;
	}
	

}
