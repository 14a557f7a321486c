/*
 * Shows the user's food and sport diary as a pager of day pages, loaded seven days at a time so
 * that the requested day is the last page. Each load fills seven empty placeholder days and asks
 * the server for the diaries in that window through the spice manager. The request listener then
 * merges the answer into the placeholders, rebuilds the pager adapter and shows the last page. A
 * week change from the arrows at the edge of the week, the date picker, pull-to-refresh or a
 * return from another screen goes through makeRequest. Shared preference flags, above all
 * "fresh_reload", tell it when to drop cached responses. Copy and delete requests end in the same
 * reload, and the screen-sized background bitmaps stay in fields until the chosen greeting
 * changes.
 */
package ch.nzz.ebalance.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.nzz.ebalance.R;
import ch.nzz.ebalance.fragments.DiaryListFragment;
import ch.nzz.ebalance.helpers.ActionBarManager;
import ch.nzz.ebalance.helpers.AvatarDownloader;
import ch.nzz.ebalance.helpers.BackgroundPicker;
import ch.nzz.ebalance.helpers.Blur;
import ch.nzz.ebalance.helpers.DefaultsProvider;
import ch.nzz.ebalance.helpers.HintsProvider;
import ch.nzz.ebalance.helpers.NetworkHelper;
import ch.nzz.ebalance.helpers.NoSwipeViewPager;
import ch.nzz.ebalance.helpers.OnCopyDiaryItemListener;
import ch.nzz.ebalance.helpers.OnDateSelectedListener;
import ch.nzz.ebalance.helpers.OnIconClickListener;
import ch.nzz.ebalance.helpers.ShakeDetector;
import ch.nzz.ebalance.helpers.UrlBuilder;
import ch.nzz.ebalance.model.request.FoodsData;
import ch.nzz.ebalance.model.request.MotionsData;
import ch.nzz.ebalance.model.response.AuthInfo;
import ch.nzz.ebalance.model.response.Diary;
import ch.nzz.ebalance.model.response.User;
import ch.nzz.ebalance.spice.AuthJsonDeleteSpiceRequest;
import ch.nzz.ebalance.spice.AuthJsonGetSpiceRequest;
import ch.nzz.ebalance.spice.AuthJsonPostSpiceRequest;
import ch.nzz.ebalance.spice.BaseSpiceFragmentActivity;
import ch.nzz.ebalance.spice.RawJson;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.json.JSONObject;

public class DiaryActivity extends BaseSpiceFragmentActivity implements OnCopyDiaryItemListener,OnIconClickListener,OnDateSelectedListener {

	/**
	 * Replaced by a new adapter on every successful diary load, so it always reflects the latest
	 * merged week.
	 */
	private FragmentAdapter fragmentAdapter;
	private NoSwipeViewPager fragmentPager;
	/**
	 * Pages shown by the pager, one per day, in date order. Stays null until the first successful
	 * load, and many methods index it by the pager's current item.
	 */
	private ArrayList<Diary> diaries;
	/**
	 * Seven placeholder days for the week being requested. It must be set before makeRequest,
	 * because the success listener merges the server's answer into this list and shows the result.
	 */
	private ArrayList<Diary> weekDiaries;
	private LinearLayout abHolder;
	private AuthInfo authInfo;
	/**
	 * Set when a different week is requested; the success listener consumes it and calls
	 * notifyDataSetChanged on the new adapter.
	 */
	private boolean dataSetChanged;
	private boolean isSwipeInProgress;
	/**
	 * Day the activity loads its week for, in the simpleDateFormat form. It starts as the launch
	 * date or today, and onResume may replace it.
	 */
	private String date;
	/**
	 * Per-day energy values handed to other screens through the getter and setter. Reset to an
	 * empty array on every pull and every cache clear.
	 */
	private float[] energyVals;
	private ProgressDialog dialog;
	private SwipeRefreshLayout swipeRefreshLayout;
	public Bitmap avatar;
	/**
	 * True while onResume has found a change made on another screen; it is cleared again once the
	 * reload has been started.
	 */
	public boolean valuesChangedExternaly = false;
	/**
	 * Value of BackgroundPicker.chooseGreeting for which the background bitmaps were built; a
	 * different value makes them be rebuilt.
	 */
	private int currentBackground;

	private MixpanelAPI mixpanel;
	private User user;
	/**
	 * Every diary date string passes through this format. The time part is a fixed literal, so
	 * parsing only accepts strings that end exactly in T00:00:00.000Z.
	 */
	private SimpleDateFormat simpleDateFormat;
	public Bitmap NormalBackground;
	public Bitmap BlurredBackground;
	/**
	 * Screen-sized copy of the blurred background. It is rebuilt only while it is null.
	 */
	public Bitmap headerBlurredBitmap;
	private SensorManager mSensorManager;
	private Sensor mAccelerometer;
	private ShakeDetector mShakeDetector;
	/**
	 * Hint dialog that is currently shown, kept so that a new shake can hide it before showing the
	 * next one.
	 */
	private AlertDialog alertDialog = null;
	private SharedPreferences prefs;
	/**
	 * Full-screen loading overlay, shown while a request runs.
	 */
	public LinearLayout spinner;
	
	
	/**
	 * Setup order matters: the stored login and user data are read before any request, and the
	 * backgrounds exist before the header copy is made. weekDiaries is prepared before the first
	 * makeRequest, and the shake detector is created before onResume registers it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.gc();
		// Load the view
		setContentView(R.layout.activity_diary);
		// Set the activity title
		String abTitle = getString(R.string.title_activity_diary);
		// Get the action bar (holder)
		abHolder = (LinearLayout)findViewById(R.id.ab_diary);
		// Create a new manager
		ActionBarManager abManager = new ActionBarManager(getLayoutInflater(), abHolder);
		// Apply the options [Icon, OnClickListener, Title]
		abManager.style(R.drawable.hamburger_ab, this, abTitle);
		// spinner
		spinner = (LinearLayout)findViewById(R.id.diary_spinner);
		// Passing a null listener still marks the view clickable, so while the overlay is visible
		// it takes touches meant for the views under it.
		spinner.setOnClickListener(null);

		// Init variables
		String authInfoJson;
		String userInfoJson;
		// Init ObjectMapper instance
		ObjectMapper mapper = new ObjectMapper();
		
		// All screens of the app share this preferences file. The JSON read here was stored under
		// these keys, and a missing key gives an empty string.
		prefs = this.getApplicationContext().getSharedPreferences(
				"ch.nzz.ebalance", Context.MODE_PRIVATE);
		authInfoJson = prefs.getString("authInfo", "");
		userInfoJson = prefs.getString("userInfo", "");

		// A failure to read the stored JSON or to parse the expiry date is only printed, and setup
		// goes on with whatever fields were already set.
		try {
			authInfo = mapper.readValue(authInfoJson, AuthInfo.class);
			user = mapper.readValue(userInfoJson, User.class);
			
			String expDateStr = user.getMembership().getExpirationDate();
			
			// The 'Z' is a quoted literal, so the expiry time is read in the device's default time
			// zone rather than as UTC.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			Date expDate = dateFormat.parse(expDateStr);
			Date now = new Date();
			
			// An inactive or expired membership opens the membership screen without a trial
			// option. This activity is not finished and keeps setting itself up underneath.
			if (!user.getMembership().isActive() || (expDate.compareTo(now) < 0)) {
				Intent intent = new Intent(this, MembershipActivity.class);
				intent.putExtra("has_trial_option", false);
				startActivity(intent);
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// Runs in the background; the result lands in avatar later, so avatar can still be null
		// when the menu opens.
		requestAvatar();
		// Must come first, because changeBlurredBackgroundForCircle copies BlurredBackground and
		// needs it to exist.
		setBlurredAndNonBlurredBackgrounds();
		// select header circle blurred background
		changeBlurredBackgroundForCircle();
		// Recorded after the bitmaps were built. At the earlier call this field was still 0 and
		// the bitmaps were null, so they were always built then.
		currentBackground = BackgroundPicker.chooseGreeting();
		mixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
		simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T00:00:00.000Z'");

		// load date from main menu
		Bundle extras = getIntent().getExtras();
		// A launch with extras but no "date" key falls back to today.
		if (extras != null) {
			// date selected with datepicker
			date = extras.getString("date",simpleDateFormat.format(new Date()));
		} else {
			date = simpleDateFormat.format(new Date());
		}
		energyVals = new float[]{};
		
		// retrieve weekly diaries starting from 6 days before selected date
		weekDiaries = getEmptyDiaries(getRequestDate(DefaultsProvider.getDateFromString(date, simpleDateFormat)));
		// The request uses the same date that the placeholders above were built for, so the merged
		// list lines up with the window the server returns.
		makeRequest(date);
				
		dataSetChanged = false;
		// init swipe up animation listener
		isSwipeInProgress = false;
		// The listener below reads swipeRefreshLayout and the network check in makeRequest touches
		// it too, so it is looked up before either can run.
		swipeRefreshLayout = (SwipeRefreshLayout) this.findViewById(R.id.diary_pull_container);
		
		// isSwipeInProgress blocks a second pull until the request listener clears it, whatever
		// the answer, or makeRequest does when offline.
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
		    public void onRefresh() {
		    	// in case no swipe action is running
				if (isSwipeInProgress == false) {
					energyVals = new float[]{};
					isSwipeInProgress = true;
					spinner.setVisibility(View.VISIBLE);
					
					// With "fresh_reload" set, makeRequest clears the whole spice cache, so the
					// pull fetches from the server instead of reusing a cached week.
					SharedPreferences.Editor edit = prefs.edit(); 
					edit.putBoolean("fresh_reload", true);
					edit.commit();
					updateDiary();
					requestAvatar();
				}
		    }
		});
		// Creates the sensor manager and detector that onResume registers and onPause unregisters.
		setupShakeDetection();
		fragmentPager = (NoSwipeViewPager)findViewById(R.id.diary_pager);
		toggleActionBar(false);
		
		// If the greeting value has changed since setup began, both backgrounds and the header
		// copy are rebuilt. Nulling headerBlurredBitmap is what lets
		// changeBlurredBackgroundForCircle make a new copy.
		if (currentBackground != BackgroundPicker.chooseGreeting()) {
			setBlurredAndNonBlurredBackgrounds();
			headerBlurredBitmap = null;
			changeBlurredBackgroundForCircle();
			currentBackground = BackgroundPicker.chooseGreeting();
		}
		
		ImageView img = (ImageView) findViewById(R.id.diary_img_bg);
		img.setImageBitmap(NormalBackground);
	}

	/**
	 * Registering the shake detector here and unregistering it in onPause keeps the accelerometer
	 * active only while the screen is in front.
	 */
	@Override
    protected void onResume() {
        super.onResume();
        mSensorManager.registerListener(mShakeDetector, mAccelerometer,	SensorManager.SENSOR_DELAY_UI);
        
        
        // Other screens set "fresh_reload" to signal changed data. Here it is consumed: the cache
        // is dropped, the flag is reset before the reload below, and makeRequest then does not
        // clear the cache a second time.
        // An edit or delete in MealActivity or SportActivity reloads the same way, for the page
        // that was shown, and a "date" left by MenuPlanActivity's copy becomes the day the week is
        // reloaded for.
        boolean edited = prefs.getBoolean("diary_edited", false) || prefs.getBoolean("meal_deleted", false);
        boolean fresh = prefs.getBoolean("fresh_reload", false) || edited;
        if (fresh) {
        	valuesChangedExternaly = true;
        	invalidateCache();
        	if (edited && diaries != null) {
        		date = diaries.get(fragmentPager.getCurrentItem()).getDate();
        	}
        	date = prefs.getString("date", date);
        	SharedPreferences.Editor edit = prefs.edit(); 
        	edit.putBoolean("fresh_reload", false);
        	edit.remove("diary_edited").remove("new_diary_json").remove("meal_deleted").remove("deleted_meal_id").remove("deleted_meal_category").remove("date");
        	edit.commit();
        } else {
            valuesChangedExternaly = false;
        }
        
        // Set by another screen after a new avatar was uploaded; the flag is cleared once the new
        // download has started.
        boolean newAvatar = prefs.getBoolean("new_avatar_added", false);
        if (newAvatar) {
        	requestAvatar();
        	SharedPreferences.Editor edit = prefs.edit(); 
        	edit.putBoolean("new_avatar_added", false);
        	edit.commit();
        }
        
        // This reloads the week ending on date: the day this activity was opened with, unless
        // it was changed above.
        if (valuesChangedExternaly) {
        	// retrieve weekly diaries starting from 6 days before selected date
        	
    		weekDiaries = getEmptyDiaries(getRequestDate(DefaultsProvider.getDateFromString(date, simpleDateFormat)));
    		makeRequest(date);
    		
        	valuesChangedExternaly = false;
        	ImageView img = (ImageView) findViewById(R.id.diary_img_bg);
    		img.setImageBitmap(NormalBackground);
        }
    }

	/**
	 * Reloads the seven days ending on the page currently shown, or on date while no diary has
	 * loaded yet.
	 */
	public void updateDiary() {		
		int currentPosition = fragmentPager.getCurrentItem();
		
		ImageView img = (ImageView) findViewById(R.id.diary_img_bg);
		img.setImageBitmap(NormalBackground);
		
		// Makes the success listener call notifyDataSetChanged, so the pager drops fragments from
		// the week shown before.
		dataSetChanged = true;
		// Before the first load there are no pages, so the stored date is used. For example, with
		// day 10 shown the placeholders cover days 4 to 10.
		String requestDateStr = diaries != null ? diaries.get(currentPosition).getDate() : date;
		try {
			weekDiaries = getEmptyDiaries(getRequestDate(simpleDateFormat.parse(requestDateStr)));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		makeRequest(requestDateStr);
	}

	/**
	 * Example: for day 10 of a month the server is asked for the window starting on day 4. The
	 * cache key uses the end date, so each end day is cached separately.
	 */
	public void makeRequest(String dateStringNow) {
		// get 7 days interval, ending with the shown day
		String requestDate = getRequestDateString(dateStringNow);

		AuthJsonGetSpiceRequest getDiaryRequest = new AuthJsonGetSpiceRequest(UrlBuilder.getDiaryUrl(authInfo, requestDate), authInfo);
		String cacheKey = "userDiary" + dateStringNow;
		
		// "fresh_reload" stays true until a successful load resets it, so every call made before
		// that success clears the cache again.
		boolean fresh = prefs.getBoolean("fresh_reload", false);
		if (fresh) {
			invalidateCache();
		}
		showInfoDialog(getString(R.string.loading_diary));
		// Offline, no request runs, so neither request listener is called: a pull ends here.
		if(!NetworkHelper.isNetworkAvailable(this)) {
			spinner.setVisibility(View.GONE);
			isSwipeInProgress = false;
			if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
			Toast.makeText(this, getString(R.string.request_status_no_connection), Toast.LENGTH_SHORT).show();
		} else {
			// The result is handled only by GetDiaryRequestListener, which clears the pull flags
			// on success, on failure and on an error answer.
			getSpiceManager().execute(getDiaryRequest,cacheKey,0L ,new GetDiaryRequestListener());
		}
	}
	
	/**
	 * Clears every response in the spice cache, not only diary weeks, and resets the energy values
	 * that were derived from the old data.
	 */
	public void invalidateCache() {
    	energyVals = new float[]{};
    	getSpiceManager().removeAllDataFromCache();
	}
	
	/**
	 * Linear search comparing the full date strings exactly. When no page has that date it returns
	 * 0, the first page.
	 */
	public int getNodePosition(String date) {
		for (int i = 0; i < diaries.size(); i++) {
			Diary node = diaries.get(i);
			if (node.getDate().equals(date)) {
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * Sends the user to the home screen instead of finishing, so this activity stays in the task
	 * and is resumed on return.
	 */
	@Override
	public void onBackPressed() {
	    Intent startMain = new Intent(Intent.ACTION_MAIN);
	    startMain.addCategory(Intent.CATEGORY_HOME);
	    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    startActivity(startMain);
	}
	
	/**
	 * Within the loaded week this moves one page back. On the first page it loads a new week
	 * ending on the day before: with the first page on day 8, the new week is days 1 to 7 and day
	 * 7 is shown.
	 */
	public void changeDatePrevious(View v) {
		if (fragmentPager.getCurrentItem() == 0) {
			dataSetChanged = true;
			String firstPageDate = diaries.get(0).getDate();
			String requestDateStr = DefaultsProvider.getPrevDateString(firstPageDate, simpleDateFormat);
			try {
				weekDiaries = getEmptyDiaries(getRequestDate(simpleDateFormat.parse(requestDateStr)));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			makeRequest(requestDateStr);
		} else {
			// false turns off the page animation.
			fragmentPager.setCurrentItem(fragmentPager.getCurrentItem() - 1, false);
			swipeRefreshLayout.invalidate();
			
		}
		toggleActionBar(false);
		// Only a click on the left arrow view resets the background image; other views that call
		// this keep theirs.
		if (v.getId() == R.id.arrow_left_diary)  {
			ImageView img = (ImageView) findViewById(R.id.diary_img_bg);
			img.setImageBitmap(NormalBackground);
			
		}
	}
	
	/**
	 * Same paging as changeDatePrevious, for calls that have no clicked view; the background and
	 * the refresh layout are left as they are.
	 */
	public void changeDatePreviousNoClick() {
		if (fragmentPager.getCurrentItem() == 0) {
			dataSetChanged = true;
			String firstPageDate = diaries.get(0).getDate();
			String requestDateStr = DefaultsProvider.getPrevDateString(firstPageDate, simpleDateFormat);
			try {
				weekDiaries = getEmptyDiaries(getRequestDate(simpleDateFormat.parse(requestDateStr)));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			makeRequest(requestDateStr);
		} else {
			fragmentPager.setCurrentItem(fragmentPager.getCurrentItem() - 1, false);
		}
		toggleActionBar(false);
	}
	
	/**
	 * Within the loaded week this moves one page forward. On the last page it loads the week
	 * ending on the next day: with days 2 to 8 loaded, the new week is days 3 to 9, so the window
	 * moves by one day.
	 */
	public void changeDateNext(View v) {
		if (fragmentPager.getCurrentItem() == diaries.size() - 1) {
			dataSetChanged = true;
			String lastPageDate = diaries.get(diaries.size() - 1).getDate();
			String requestDateStr = DefaultsProvider.getNextDateString(lastPageDate, simpleDateFormat);
			try {
				weekDiaries = getEmptyDiaries(getRequestDate(simpleDateFormat.parse(requestDateStr)));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			makeRequest(requestDateStr);
		} else {
			fragmentPager.setCurrentItem(fragmentPager.getCurrentItem() + 1, false);
			swipeRefreshLayout.invalidate();
		}
		toggleActionBar(false);
		if (v.getId() == R.id.arrow_right_diary)  {
			ImageView img = (ImageView) findViewById(R.id.diary_img_bg);
			img.setImageBitmap(NormalBackground);
			
		}
	}

	/**
	 * Same paging as changeDateNext, for calls that have no clicked view.
	 */
	public void changeDateNextNoClick() {
		if (fragmentPager.getCurrentItem() == diaries.size() - 1) {
			dataSetChanged = true;
			String lastPageDate = diaries.get(diaries.size() - 1).getDate();
			String requestDateStr = DefaultsProvider.getNextDateString(lastPageDate, simpleDateFormat);
			try {
				weekDiaries = getEmptyDiaries(getRequestDate(simpleDateFormat.parse(requestDateStr)));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			makeRequest(requestDateStr);
		} else {
			fragmentPager.setCurrentItem(fragmentPager.getCurrentItem() + 1, false);
		}
		toggleActionBar(false);
	}


	/**
	 * Returns the first ten characters of the shown page's date, the yyyy-MM-dd part, and needs
	 * the diaries to be loaded.
	 */
	public String getDate() {
		return diaries.get(fragmentPager.getCurrentItem()).getDate().substring(0, 10);
	}

	/**
	 * Picks the year, month and day out of fixed positions of a yyyy-MM-dd string and shows them
	 * as dd.MM.yyyy.
	 */
	public void updateDate(String dateString) {
		String year = dateString.substring(0, 4);
		String month = dateString.substring(5, 7);
		String day = dateString.substring(8, 10);
		TextView tv = (TextView) findViewById(R.id.diaryDateText);
		tv.setText(day + "." + month + "." + year);
	}
	
	
// ## CLASSES ###################################################
	
	public class FragmentAdapter extends FragmentStatePagerAdapter {
		/**
		 * Pager adapter that builds one DiaryListFragment per entry of diaries. It reads the
		 * activity's current list each time, so that list must not be null while the pager is
		 * attached.
		 */
		public FragmentAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public Fragment getItem(int position) {
			// Each time a page fragment is created, pull-to-refresh is switched on again.
			setSwipeEnabled(true);
			Fragment fragment = DiaryListFragment.newInstance(authInfo, user, diaries.get(position));
			return fragment;
		}
		
		@Override
		public int getCount() {	
			return diaries.size();
		}
		
		@Override
		public int getItemPosition(Object item) {
			// Finds a fragment's page again by its date. After a reload this lets the pager keep
			// or move fragments whose day is still in the new week.
			DiaryListFragment fragment = (DiaryListFragment)item;
			String date = fragment.getDate();
			
			int position = getNodePosition(date);
			if (position < 0) {
				position = POSITION_NONE;
			}
			return position;
		}
	}
	
    /**
     * Handles the answer to a week request. Both outcomes clear isSwipeInProgress and the refresh
     * indicator, so another pull becomes possible.
     */
    public final class GetDiaryRequestListener implements RequestListener<RawJson> {
            
        @Override
        public void onRequestFailure(SpiceException spiceException) {
        	if (dialog != null) { dialog.dismiss(); }
            isSwipeInProgress = false;
            swipeRefreshLayout.setRefreshing(false);
            spinner.setVisibility(View.GONE);
        	DefaultsProvider.alert(DiaryActivity.this, getString(R.string.cannot_load_diary));
        }

        @Override
        public void onRequestSuccess(RawJson result) {
            String diaryListJson = result.toString();
            // An error object in the answer is handled in checkResult, which shows a message or
            // sends the user to log in, and the week is then left unchanged.
            Boolean continueAllowed = checkResult(diaryListJson);    
            
			if (continueAllowed) {
				ObjectMapper mapper = new ObjectMapper();
				try {
					SharedPreferences.Editor edit = prefs.edit(); 
					// Stores the raw answer for other screens. Resetting "fresh_reload" stops
					// later loads from clearing the cache again.
					edit.putString("diaryInfo", diaryListJson);
					edit.putBoolean("fresh_reload", false);
					edit.commit();
					
					// The answer is expected to be a JSON array of diaries. Any parse error falls
					// to the catch below, which shows the load error.
					ArrayList<Diary> responseDiaries = mapper.readValue(diaryListJson, mapper.getTypeFactory().constructCollectionType(List.class, Diary.class)); 
					// Days the server has no diary for keep their empty placeholder, so the pager
					// always gets the seven days of the requested window.
					diaries = getDiariesMerged(weekDiaries, responseDiaries);
					
					// Initialize the fragment adapter
					fragmentAdapter = new FragmentAdapter(getSupportFragmentManager());
					fragmentPager = (NoSwipeViewPager)findViewById(R.id.diary_pager);
					fragmentPager.setAdapter(fragmentAdapter);
					fragmentPager.setOffscreenPageLimit(0);

					// Handle changes in the data set
					if (dataSetChanged) {
						dataSetChanged = false;
						fragmentAdapter.notifyDataSetChanged();
					}
					
					// Show the last diary page
					int pos = diaries.size() - 1;
					updateDate(diaries.get(pos).getDate());
				    fragmentPager.setCurrentItem(pos);

				    // update the date text when another day is shown
				    fragmentPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
						@Override
						public void onPageScrolled(int position, float positionOffset,
								int positionOffsetPixels) {
						}

						@Override
						public void onPageSelected(int i) {
							String dateString = diaries.get(i).getDate();
							updateDate(dateString);
						}
						
						@Override
						public void onPageScrollStateChanged(int i) {
						}
					});
				    isSwipeInProgress = false;
					swipeRefreshLayout.setRefreshing(false);
				} catch (Exception e) {
					e.printStackTrace();
					isSwipeInProgress = false;
					swipeRefreshLayout.setRefreshing(false);
					spinner.setVisibility(View.GONE);
					DefaultsProvider.alert(DiaryActivity.this, getString(R.string.cannot_load_diary));
				}
				
		        SharedPreferences prefs = getBaseContext().getSharedPreferences("ch.nzz.ebalance", Context.MODE_PRIVATE);
				// The swipe hint plays once per user id: the id stored under "swipehint" must
				// differ from the current user for it to show again.
				if (!prefs.contains("swipehint") || !prefs.getString("swipehint", "").equals(user.getId())) {
				 	// show animation and set pref here
					SharedPreferences.Editor edit = prefs.edit(); 
					edit.putString("swipehint", user.getId());
					edit.commit();
					
			        JSONObject props = new JSONObject();
					mixpanel.track("Swipe up tutorial played", props);
					
					final ImageView swipeImg = (ImageView)findViewById(R.id.swipe_image);
					final Animation animation1 = AnimationUtils.loadAnimation(getBaseContext(), R.anim.swipe_hint_animation);
					final RelativeLayout rl = (RelativeLayout)findViewById(R.id.hide_animation);
					rl.setOnClickListener(new View.OnClickListener() {

	    		        @Override
	    		        public void onClick(View v) {
	    		        	rl.setVisibility(View.GONE);
	    		        }
	    		    });
					
					animation1.setAnimationListener(new Animation.AnimationListener() {
						// Counts how often the animation started. The end handler restarts it
						// until the fifth start, so it plays five times before the overlay hides;
						// a tap on the overlay hides it sooner.
						int hide = 0;
						 @Override
				            public void onAnimationStart(Animation animation) {
							 hide++;
						 }

				            @Override
				            public void onAnimationRepeat(Animation animation) {
				            }

				            @Override
				            public void onAnimationEnd(Animation animation) {
				            	if (hide < 5) {
				            		swipeImg.startAnimation(animation1);
				            	} else {
				            		rl.setVisibility(View.GONE);
				            	}
				            }
				        });
					
					rl.setVisibility(View.VISIBLE);
					swipeImg.startAnimation(animation1);
					
				}
				// Reached after a success and also after the parse error caught above.
				if (dialog != null) { dialog.dismiss();}
			    
			} else {
				// checkResult already showed a message or opened the login screen; here only the
				// pull state and the overlay are reset.
				isSwipeInProgress = false;
				swipeRefreshLayout.setRefreshing(false);
				spinner.setVisibility(View.GONE);
			}
        }

	}
    
    /**
     * Builds seven empty placeholder days: toDate and the six days after it. Each step adds one
     * calendar day, also across a change to or from daylight saving time. The pattern always
     * writes the time as 00:00, so only the date part of each step shows.
     */
    private ArrayList<Diary> getEmptyDiaries(Date toDate) {
    	ArrayList<Diary> emptyDiaries = new ArrayList<Diary>();
		Date tempDate = toDate;
		Diary firstDiary = new Diary(simpleDateFormat.format(tempDate));
		emptyDiaries.add(firstDiary);
		for (int i=0; i < 6; i++) {
			tempDate = DefaultsProvider.addDays(tempDate, 1);
			String formatted = simpleDateFormat.format(tempDate);
			Diary tempDiary = new Diary(formatted);
			emptyDiaries.add(tempDiary);
		}
    	return emptyDiaries;
    }
    
    /**
     * Replaces each placeholder with the response diary whose date string is exactly the same.
     * Response days outside the week are dropped, and when two share a date the later one wins.
     * The placeholder list is changed in place and returned.
     */
    private ArrayList<Diary> getDiariesMerged(ArrayList<Diary> emptyDiaries, ArrayList<Diary> fullDiaries) {
    	for (int i=0;i < emptyDiaries.size();i++) {
    		for (int k=0;k < fullDiaries.size();k++) {
    			Diary ed = emptyDiaries.get(i);
    			Diary fd = fullDiaries.get(k);
    			if (fd.getDate().equals(ed.getDate())) {
    				emptyDiaries.set(i, fd);
    			}
    		}
    	}
    	return emptyDiaries;
    }
    
    /**
     * Goes back six calendar days. Together with the seven placeholders from getEmptyDiaries,
     * this gives a week that ends on "from".
     */
    private Date getRequestDate(Date from)
    {
        return DefaultsProvider.addDays(from, -6);
    }
    
    /**
     * Gives the first day of the week that ends on fromString, in the same string form. A string
     * that does not parse is returned as it is, and the request then starts on that day.
     */
    private String getRequestDateString(String fromString)
    {
		String requestDate = fromString;
		try {
			Date from = simpleDateFormat.parse(fromString);
			Date back7Days = getRequestDate(from);
			requestDate = simpleDateFormat.format(back7Days);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return requestDate;
    }
    
    
    
    /**
     * Handles the answer to copying entries into another day, and keeps the target date so that
     * the week ending on it can be shown next.
     */
    public final class AddToDiaryRequestListener implements RequestListener<RawJson> {
    	private String requestedDate;
	    
    	public AddToDiaryRequestListener(String date) {
    		requestedDate = date;
    	}
    	
        @Override
        public void onRequestFailure(SpiceException spiceException) {
        	DefaultsProvider.alert(DiaryActivity.this, getString(R.string.cannot_copy_diary_entries));
        }
        
        @Override
        public void onRequestSuccess(RawJson result) {
            String resultJson = result.toString();
            Boolean continueAllowed = checkResult(resultJson);
            
			if (continueAllowed) {
				JSONObject props = new JSONObject();
				mixpanel.track("Diary entries copied", props);
				// "fresh_reload" makes the following loads clear the cache. updateDiary requests
				// the week of the shown page first, then weekDiaries and the request are switched
				// to the week ending on the target date.
				SharedPreferences.Editor edit = prefs.edit(); 
	        	edit.putBoolean("fresh_reload", true);
	        	edit.commit();	
				updateDiary();
				weekDiaries = getEmptyDiaries(getRequestDate(DefaultsProvider.getDateFromString(requestedDate, simpleDateFormat)));
				makeRequest(requestedDate);
			}  
			// The overlay is hidden after any answer except a failure, which only shows an alert.
			spinner.setVisibility(View.GONE);
        }
        
	}
	
    /**
     * Copies one category of the shown page to copyToDate. The request body is built by hand as a
     * JSON object with the target date and the entries, and it is sent only when the category has
     * entries.
     */
    @Override
	public void copyMenuToDiary(String category, String copyToDate) {
		
		Diary diaryToCopy = diaries.get(fragmentPager
				.getCurrentItem());

		// copy from diary to date
		boolean hasEntries = false;
		String body;
		if (category.equals("sport")) {
			// Example: if MotionsData serializes to {"motions":[...]}, the stripped text is
			// "motions":[...] and the body becomes {"date":"<copyToDate>", "motions":[...]}.
			body = "{\"date\":\"" + copyToDate + "\", ";
			
			if (diaryToCopy.getMotions() != null ) {
				hasEntries = true;
			} else {
				hasEntries = false;
			}

			MotionsData motionsData = new MotionsData();
			// A null or empty motion list leaves MotionsData as it was created.
			if (diaryToCopy.getMotions() != null && diaryToCopy.getMotions().size() > 0) {
				motionsData.setMotions(DefaultsProvider.arrListDiaryEntryToArrListShort(diaryToCopy.getMotions()));
			}
			ObjectMapper mapper = new ObjectMapper();
			try {
				String motionsStr = mapper.writeValueAsString(motionsData);
				// Drops the outer braces so that the motion fields join the date field inside one
				// object.
				String motionsStringStripped = motionsStr.substring(1, motionsStr.length()-1);

				body = body + motionsStringStripped;
			} catch (IOException e) {
				e.printStackTrace();
			}

			body = body + "}";
		} else {
			// For meals the body is {"date":"<copyToDate>", "foods":{...}} with only the copied
			// category inside the foods object.
			body = "{\"date\":\"" + copyToDate + "\", \"foods\":";
			FoodsData foodsData = new FoodsData();

			if (category.equals("breakfast")) {
				// A category counts as having entries when its list is not null, even if it is
				// empty.
				if (diaryToCopy.getFoods().getBreakfast() != null) {
					hasEntries = true;
				} else {
					hasEntries = false;
				}
				foodsData.setBreakfast(DefaultsProvider.arrListDiaryEntryToArrListShort(diaryToCopy.getFoods().getBreakfast()));
			} else if (category.equals("lunch")) {
				if (diaryToCopy.getFoods().getLunch() != null) {
					hasEntries = true;
				} else {
					hasEntries = false;
				}
				foodsData.setLunch(DefaultsProvider.arrListDiaryEntryToArrListShort(diaryToCopy.getFoods().getLunch()));
			} else if (category.equals("dinner")) {
				if (diaryToCopy.getFoods().getDinner() != null) {
					hasEntries = true;
				} else {
					hasEntries = false;
				}
				foodsData.setDinner(DefaultsProvider.arrListDiaryEntryToArrListShort(diaryToCopy.getFoods().getDinner()));
			} else if (category.equals("snacks")) {
				if (diaryToCopy.getFoods().getSnacks() != null) {
					hasEntries = true;
				} else {
					hasEntries = false;
				}
				foodsData.setSnacks(DefaultsProvider.arrListDiaryEntryToArrListShort(diaryToCopy.getFoods().getSnacks()));
			} else if (category.equals("sport")) {
				if (diaryToCopy.getMotions() != null) {
					hasEntries = true;
				} else {
					hasEntries = false;
				}
			} 

			ObjectMapper mapper = new ObjectMapper();
			try {
				String food = mapper.writeValueAsString(foodsData);
				// Each category that is missing, null or empty has size 0 and is removed, so only
				// the copied category stays in the foods object.
				JsonNode root = mapper.readTree(food);
				if (root.path("breakfast").size() == 0) {
					((ObjectNode) root).remove("breakfast");
				}
				if (root.path("lunch").size() == 0) {
					((ObjectNode) root).remove("lunch");
				}
				if (root.path("dinner").size() == 0) {
					((ObjectNode) root).remove("dinner");
				}
				if (root.path("snacks").size() == 0) {
					((ObjectNode) root).remove("snacks");
				}

				body = body + root.toString();
			} catch (IOException e) {
				e.printStackTrace();
			}
			body = body + "}";
		}
		
		// Without entries nothing is sent and no listener runs.
		if (hasEntries && body.isEmpty() == false) {
			AuthJsonPostSpiceRequest addToDiaryRequest = new AuthJsonPostSpiceRequest(UrlBuilder.getAddToDiaryUrl(authInfo, copyToDate), authInfo, body);
			String cacheKey = "add_meals";
			if(!NetworkHelper.isNetworkAvailable(this)) {
				spinner.setVisibility(View.GONE);
				Toast.makeText(this, getString(R.string.request_status_no_connection), Toast.LENGTH_SHORT).show();
			} else {
				// Copies go through AddToDiaryRequestListener, which reloads the diary on success.
				getSpiceManager().execute(addToDiaryRequest, cacheKey,-1L ,new AddToDiaryRequestListener(copyToDate));
			}
		}
	}
	
	/**
	 * Turns pull-to-refresh on or off; the page adapter switches it on whenever it creates a page.
	 */
	public void setSwipeEnabled(boolean enabled) {
		swipeRefreshLayout.setEnabled(enabled);
	}
	
	public AuthInfo getAuthInfo() {
		return authInfo;
	}
	
	public User getUserInfo() {
		return user;
	}

    public SimpleDateFormat getSimpleDateFormat() {
		return simpleDateFormat;
	}
	public void openMenu(View v) {
		if (diaries != null) {
			openMenuActivity();
		}
	}
	
	@Override
	public void onIconClick() {
		if (diaries != null) {
			openMenuActivity();
		}
	}
	/**
	 * After a delete succeeds, "fresh_reload" is set so the reload through updateDiary clears the
	 * cache and shows the page without the entry.
	 */
	public final class DeleteDiaryItemRequestListener implements RequestListener<RawJson> {
        
        @Override
        public void onRequestFailure(SpiceException spiceException) {
        	DefaultsProvider.alert(DiaryActivity.this, getString(R.string.cannot_delete_entry));
        }
        @Override
        public void onRequestSuccess(RawJson result) {
            String resultJson = result.toString();
            Boolean continueAllowed = checkResult(resultJson);
            
			if (continueAllowed) {
				SharedPreferences.Editor edit = prefs.edit(); 
	        	edit.putBoolean("fresh_reload", true);
	        	edit.commit();		
				updateDiary();
			}    
			spinner.setVisibility(View.GONE);
        }

	}
	
	/**
	 * Sport and meal entries are deleted through the same diary entry URL; only the cache key
	 * differs.
	 */
	public void deleteSport(String sportId) {
		AuthJsonDeleteSpiceRequest deleteMealRequest = new AuthJsonDeleteSpiceRequest(UrlBuilder.getDeleteDiaryEntryUrl(authInfo, sportId), authInfo);
		String cacheKey = "delete_sport";
		if(!NetworkHelper.isNetworkAvailable(this)) {
			spinner.setVisibility(View.GONE);
			Toast.makeText(this, getString(R.string.request_status_no_connection), Toast.LENGTH_SHORT).show();
		} else {
			getSpiceManager().execute(deleteMealRequest, cacheKey,-1L ,new DeleteDiaryItemRequestListener());
		}
	}
	public void deleteMeal(String mealId) {
		AuthJsonDeleteSpiceRequest deleteMealRequest = new AuthJsonDeleteSpiceRequest(UrlBuilder.getDeleteDiaryEntryUrl(authInfo, mealId), authInfo);
		String cacheKey = "delete_meal";
		if(!NetworkHelper.isNetworkAvailable(this)) {
			spinner.setVisibility(View.GONE);
			Toast.makeText(this, getString(R.string.request_status_no_connection), Toast.LENGTH_SHORT).show();
		} else {
			getSpiceManager().execute(deleteMealRequest, cacheKey,-1L,new DeleteDiaryItemRequestListener());
		}
	}
	
	public float[] getEnergyVals() {
		return energyVals;
	}
	
	public void setEnergyVals(float[] energyVals) {
		this.energyVals = energyVals;
	}
	
	/**
	 * Shows or hides both action bars together.
	 */
	public void toggleActionBar(boolean visible) {
		LinearLayout ll =  (LinearLayout) findViewById(R.id.second_action_bar);
		if (visible) {
			abHolder.setVisibility(View.VISIBLE);
			ll.setVisibility(View.VISIBLE);
		} else {
			abHolder.setVisibility(View.GONE);
			ll.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Only shows the loading overlay; the message text is not displayed.
	 */
	public void showInfoDialog(String message) {
		spinner.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hides the overlay, so a request that finishes in the background leaves no blocking overlay
	 * on return, and stops the shake listener.
	 */
	@Override
	protected void onPause() {
	    if (dialog != null) { dialog.dismiss(); }
	    spinner.setVisibility(View.GONE);
	    mSensorManager.unregisterListener(mShakeDetector);
	    super.onPause();
	}
	
	@Override
	protected void onStop() {
	    if (dialog != null) { dialog.dismiss(); }
	    spinner.setVisibility(View.GONE);
	    super.onStop();
	}
	
	/**
	 * Needs the diaries to be loaded. The filter screen gets the category returned by
	 * BackgroundPicker.chooseFilterTime and the full date string of the shown page.
	 */
	public void startFilterActivity() {
		Intent filter = new Intent(this, FilterActivity.class);
		filter.putExtra("category", BackgroundPicker.chooseFilterTime());
		filter.putExtra("date", diaries.get(fragmentPager.getCurrentItem()).getDate());
		startActivity(filter);
	}

	/**
	 * Needs the diaries to be loaded, and passes the login data and the shown page's date.
	 */
	public void startNutritionsActivity() {
		Intent filter = new Intent(this, NutritionsActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("authInfo", authInfo);
		bundle.putString("date", diaries.get(fragmentPager.getCurrentItem()).getDate());
		filter.putExtras(bundle);
		startActivity(filter);
	}

	/**
	 * Must run before onResume, which registers mShakeDetector with mAccelerometer.
	 */
	public void setupShakeDetection() {
		    mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		    mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		    mShakeDetector = new ShakeDetector();
		    mShakeDetector.setOnShakeListener(new ShakeDetector.OnShakeListener() {
		        @Override public void onShake(int count) {
		        	handleShakeEvent(count);
		        }
		    });
		}
	
	/**
	 * Hides the previous hint dialog first, so only one is open at a time, then shows the next
	 * hint from HintsProvider.
	 */
	public void handleShakeEvent(int c) {
		if (alertDialog != null) {
			alertDialog.hide();
			alertDialog = null;
		}		
		
        JSONObject props = new JSONObject();
		mixpanel.track("Shake", props);
		
		HintsProvider hintsProvider = new HintsProvider(this);
		String messageText = hintsProvider.getHint();

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.did_you_know))
				.setMessage(messageText)
		        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		            	dialog.dismiss();
		            }});

		AlertDialog alert = builder.create();
		alertDialog = alert;
		
		alert.show();
	}
	
	/**
	 * Sends the queued Mixpanel events before the activity goes away.
	 */
	@Override
	protected void onDestroy() {
		mixpanel.flush();
	    super.onDestroy();
	}


    /**
     * Tells a page fragment whether its date, compared as the full string, is the page on screen.
     * Before the first load the answer is always false.
     */
    public boolean isFragmentVisible(String date) {	
		if (diaries != null) {
	    	return diaries.get(fragmentPager.getCurrentItem()).getDate().equals(date);
		} else {
			return false;
		}
    }
    
    /**
     * Stretches the blurred background to the screen size without keeping its aspect ratio. The
     * temporary copy is recycled after drawing, and the header bitmap is kept until something sets
     * the field to null.
     */
    public void changeBlurredBackgroundForCircle(){
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;
    	if (headerBlurredBitmap == null) {
			Bitmap bitmap = BlurredBackground.copy(BlurredBackground.getConfig(), true);
			Bitmap headerBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(headerBitmap);
			canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
			        new Rect(0, 0, width, height), null);
			headerBlurredBitmap = headerBitmap;
			bitmap.recycle();
    	}
    }
    
    /**
     * Opens a date picker that starts on today, whatever page is shown.
     */
    public void launchDatePicker(View v)
    {   
    	Log.d("*** CLICKED", "true");
        // calender class's instance and get current date , month and year from calender
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR); // current year
        int mMonth = c.get(Calendar.MONTH); // current month
        int mDay = c.get(Calendar.DAY_OF_MONTH); // current day
        
        // date picker dialog
        DatePickerDialog dpd = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
 
                    @Override
                    public void onDateSet(DatePicker view, int year,
                            int monthOfYear, int dayOfMonth) {
                        // jump to the selected day
                        String goToDate = String.valueOf(year) + "-" + String.valueOf(monthOfYear+1) + "-" + String.valueOf(dayOfMonth) + "T00:00:00.000Z";
                        selectDate(goToDate);
 
                    }
                }, mYear, mMonth, mDay);
        dpd.show();
    }

    /**
     * Loads the week ending on the given date. If the date does not parse, weekDiaries keeps the
     * previous week while the request still goes out.
     */
    @Override
    public void selectDate(String date) {
        dataSetChanged = true;
        try {
			weekDiaries = getEmptyDiaries(getRequestDate(simpleDateFormat.parse(date)));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		makeRequest(date);
    }

	/**
	 * Returns true for an empty answer or one without an "error" field. A 401 error clears the
	 * stored user data and opens the login screen. Any other error shows the server's message, or
	 * a general one, and a parse failure also returns false.
	 */
	public boolean checkResult(String resultJson) {
		boolean continueAllowed = false;
		ObjectMapper mapper = new ObjectMapper();
		try {
			if (!"".equals(resultJson)) {
				JsonNode root = mapper.readTree(resultJson);
				if (root.has("error")) {
					if (root.path("error").getIntValue() == 401) {
						SharedPreferences.Editor edit = prefs.edit();
						edit.putString("userInfo", "");
						edit.commit();
						
						Intent login = new Intent(this, LoginActivity.class);
						startActivity(login);
					} else {
						String message = getString(R.string.request_status_general_server_error);
						if (root.has("message")) {
							message = root.path("message").getTextValue();
						}
						Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
					}
				} else {
					continueAllowed = true;
				}
			} else {
				continueAllowed = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return continueAllowed;
	}

	/**
	 * The menu key opens the menu only once the diaries are loaded, because openMenuActivity reads
	 * the shown page.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU && diaries != null) {
			openMenuActivity();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * The menu receives the login data under "authinfo" in lower case, the shown page's date and
	 * the avatar bitmap, which is null until the download has finished.
	 */
	public void openMenuActivity() {
		Intent menu = new Intent(this, MenuActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("user", user);
		bundle.putSerializable("authinfo", authInfo);
		bundle.putString("date", diaries.get(fragmentPager.getCurrentItem()).getDate());
		menu.putExtra("avatar", avatar);
		menu.putExtras(bundle);
		startActivity(menu);
	}

	/**
	 * Each call starts a new download task, and the last one to finish sets avatar.
	 */
	public void requestAvatar() {
		DownloadAvatar da = new DownloadAvatar();
		da.execute();
	}

	/**
	 * Downloads the avatar off the main thread and, on the main thread, scales it to the size of
	 * the default avatar drawable.
	 */
	private class DownloadAvatar extends AsyncTask<Void, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(Void... urls) {

			return new AvatarDownloader().downloadImage(UrlBuilder.getAvatarUrl(authInfo), authInfo);
		}

		@Override
		protected void onProgressUpdate(Void... progress) {
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// A failed download sets avatar to null, and the bitmap from an earlier download is
			// dropped.
			avatar = result;
			if (avatar != null) {
				int height = getResources().getDrawable(R.drawable.avatar_male).getIntrinsicHeight();
				int width = getResources().getDrawable(R.drawable.avatar_male).getIntrinsicWidth();
				avatar = Blur.resizeBitmap(avatar, height, width);
			}
		}

	}

    
  /**
   * Builds the normal and blurred backgrounds for the current time of day as bitmaps the size of
   * the screen. It returns at once when both exist and the greeting value has not changed.
   */
  public void setBlurredAndNonBlurredBackgrounds(){
		
		if (NormalBackground != null && BlurredBackground != null && currentBackground == BackgroundPicker.chooseGreeting()) {
			return;
		}
    	
		System.gc();
		ImageView img = (ImageView) findViewById(R.id.diary_img_bg);
		Drawable dr = img.getContext().getResources().getDrawable(BackgroundPicker.chooseBackground());
		Bitmap bitmap = ((BitmapDrawable) dr).getBitmap();
		
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int swidth = size.x;
		int sheight = size.y;
		
		// The drawable is stretched onto a screen-sized canvas without keeping its aspect ratio,
		// so it covers the whole screen.
		Bitmap tmp = Bitmap.createBitmap(swidth, sheight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(tmp);
		
		canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
		        new Rect(0, 0, swidth, sheight), null);
		
		// The copy is the bitmap the fields keep, separate from the canvas bitmap.
		NormalBackground = tmp.copy(tmp.getConfig(), true);
		
		Drawable dr2 = img.getContext().getResources().getDrawable(BackgroundPicker.chooseBlurredBackground());
		Bitmap bitmap2 = ((BitmapDrawable) dr2).getBitmap();
		
		Bitmap tmp2 = Bitmap.createBitmap(swidth, sheight, Bitmap.Config.ARGB_8888);
		Canvas canvas2 = new Canvas(tmp2);
				
		canvas2.drawBitmap(bitmap2, new Rect(0, 0, bitmap2.getWidth(), bitmap2.getHeight()),
		        new Rect(0, 0, swidth, sheight), null);
		BlurredBackground = tmp2.copy(tmp2.getConfig(), true);
    }
	
}
