package ch.nzz.ebalance.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.nzz.ebalance.R;
import ch.nzz.ebalance.adapters.ListArrayAdapter;
import ch.nzz.ebalance.adapters.StringMenuListAdapter;
import ch.nzz.ebalance.adapters.items.Item;
import ch.nzz.ebalance.helpers.ActionBarManager;
import ch.nzz.ebalance.helpers.BackgroundPicker;
import ch.nzz.ebalance.helpers.DefaultsProvider;
import ch.nzz.ebalance.helpers.InputFilterMinMax;
import ch.nzz.ebalance.helpers.MealManager;
import ch.nzz.ebalance.helpers.NetworkHelper;
import ch.nzz.ebalance.helpers.OnIconClickListener;
import ch.nzz.ebalance.helpers.OnReadyListener;
import ch.nzz.ebalance.helpers.UrlBuilder;
import ch.nzz.ebalance.model.request.DiaryEntryCustomShortData;
import ch.nzz.ebalance.model.request.DiaryEntryData;
import ch.nzz.ebalance.model.request.DiaryEntryShortData;
import ch.nzz.ebalance.model.response.Amount;
import ch.nzz.ebalance.model.response.AuthInfo;
import ch.nzz.ebalance.model.response.DiaryEntry;
import ch.nzz.ebalance.model.response.Meal;
import ch.nzz.ebalance.model.response.User;
import ch.nzz.ebalance.spice.AuthJsonDeleteSpiceRequest;
import ch.nzz.ebalance.spice.AuthJsonGetSpiceRequest;
import ch.nzz.ebalance.spice.AuthJsonPostSpiceRequest;
import ch.nzz.ebalance.spice.BaseSpiceActivity;
import ch.nzz.ebalance.spice.RawJson;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An Activity extending the BaseSpiceActivity class that contains request listener classes. It reacts to user interactions 
 * with the GUI and sends requests to the server.
 * 
 * @see BaseSpiceActivity
 */
public class MealActivity extends BaseSpiceActivity implements OnIconClickListener, OnReadyListener {

	private final HashMap<Integer, String> map = DefaultsProvider.getMealNames();
	private final HashMap<String, String> catNameMap = DefaultsProvider.getMealCatNames();
	private final HashMap<String, String> mapInverted = DefaultsProvider.getInvertedMealNames();
	private ListArrayAdapter adapter;
	private SharedPreferences prefs;
	private ProgressDialog dialog;
	private LinearLayout spinner;
	private boolean hasDelete;
	private Meal meal;
	private Activity thisactivity;
	private String mealId;
	private String category;
	private String date;
	private String mode;
	private AuthInfo authInfo;
	private boolean portionView=false;
	private MixpanelAPI mixpanel;
	private User user;
	private MealManager mealManager;
	private DiaryEntry origDiaryEntry;
	private int prefAmount;
	private String prefUnit;
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {	
				
		super.onCreate( savedInstanceState );		
		Bundle loadInfo=getIntent().getExtras();
		mealId=loadInfo.getString("meal_id");
		origDiaryEntry=(DiaryEntry) loadInfo.getSerializable("diary_entry");
		category=loadInfo.getString("category");
		hasDelete=loadInfo.getBoolean("delete_allowed", false);
		date=loadInfo.getString("date");
		// A missing mode means "create"; onReadyClick ignores any mode other than create, edit or
		// copy.
		mode=loadInfo.getString("mode", "create");
		
		// An amount of 0 means none was passed; loadItems then falls back to 1.
		prefAmount=loadInfo.getInt("amount", 0);
		prefUnit=loadInfo.getString("unit", "");
		
		thisactivity=this;
		
		// CUSTOM entries get the custom layout, and the action bar, quantity field and mealManager
		// are set up only in the other branch. For such entries only the custom name and calorie
		// path applies.
		if (origDiaryEntry!=null && origDiaryEntry.getType()!=null && origDiaryEntry.getType().equals("CUSTOM")) {
			setContentView( R.layout.custom_meal );	
		} else {			
			setContentView( R.layout.activity_meal );
			
			String abTitle;
			if (mode!=null && mode.equals("edit")) abTitle=getString(R.string.title_activity_meal_edit); else abTitle=getString(R.string.title_activity_meal);
			final String abReadyText=getString(R.string.ab_txt_save);
			final String abBackText=getString(R.string.ab_txt_back);		
			final LinearLayout abHolder = (LinearLayout) findViewById(R.id.ab_meal);
			ActionBarManager abManager=new ActionBarManager(getLayoutInflater(), abHolder);
			abManager.style(R.drawable.ic_action_previous_item, this, abBackText, abTitle, abReadyText, this);
			mealManager=new MealManager();
						
			final EditText quantity=(EditText) findViewById(R.id.meal_quantity_act);	
			quantity.setOnClickListener(new View.OnClickListener() {
				  @Override
				  public void onClick(View v) {
					// Selecting from the end back to 0 covers the whole text on each tap.
					quantity.clearFocus();  
					quantity.setSelection(quantity.length(), 0);							
				  }
			});	
			 
			quantity.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			    @Override
			    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			        if(actionId == EditorInfo.IME_ACTION_DONE){
			            quantity.setSelection(quantity.length());
			        }
			        // Returning false leaves the action unconsumed, so the keyboard still handles
			        // Done itself.
			        return false;
			    }
			});	
			// The bounds 0 and 9999999999999 are given to InputFilterMinMax for the quantity
			// field.
			quantity.setFilters(new InputFilter[]{new InputFilterMinMax("0", "9999999999999")});
			quantity.setRawInputType(Configuration.KEYBOARD_12KEY);
			
			TextView circle=(TextView) findViewById(R.id.meal_item_img_circle);
			
			TextView heading = (TextView)findViewById(R.id.meal_heading);
			Button unit = (Button)findViewById(R.id.meal_unit_act);
			Button cat = (Button)findViewById(R.id.meal_category);
			Typeface.createFromAsset(getAssets(), "helveticaneuebold.ttf");
			Typeface font = Typeface.createFromAsset(getAssets(), "helveticaneue.ttf");
			circle.setTypeface(font);
			heading.setTypeface(font);	
			unit.setTypeface(font);
			cat.setTypeface(font);
			quantity.setTypeface(font);				
		}	
		
		ObjectMapper mapper = new ObjectMapper();
		prefs = getApplicationContext().getSharedPreferences("ch.nzz.ebalance", Context.MODE_PRIVATE);		
		String authInfoJson=prefs.getString("authInfo", "");
		String userInfoJson=prefs.getString("userInfo", "");
		// If either JSON cannot be parsed, the matching field stays null. authInfo may be set even
		// when parsing user fails.
		try {
			authInfo=mapper.readValue(authInfoJson, AuthInfo.class);
			user=mapper.readValue(userInfoJson, User.class);
		} catch (IOException e) {
			e.printStackTrace();
		}
	
		ImageView img=(ImageView) findViewById(R.id.meal_img_bg);
		img.setImageResource(BackgroundPicker.chooseBlurredBackground());
		
		mixpanel=MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");

		spinner=(LinearLayout) findViewById(R.id.meal_spinner);
		// Setting even a null click listener makes the overlay clickable. Touches then stop at the
		// spinner and do not reach the views beneath while a request runs.
		spinner.setOnClickListener(null);
		
		// The keyboard stays hidden when the screen opens, even though the quantity field is
		// focusable.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
	
	}
	
	@Override
	protected void onResume() { 
		super.onResume();
				
		System.gc();
		
		String entryId=mealId;
		// In edit mode the meal is fetched by the entry's original id, while mealId stays the
		// diary entry id used by the delete requests. origDiaryEntry must be non-null here when
		// mode is "edit".
		if (mode.equals("edit")) entryId=origDiaryEntry.getOriginalId();
		
		// A null id means there is no meal to fetch. This happens with custom entries, whose
		// fields are filled from origDiaryEntry instead.
		if (entryId!=null) {
						
			AuthJsonGetSpiceRequest getMealRequest = new AuthJsonGetSpiceRequest(UrlBuilder.getMealUrl(entryId), authInfo);
			final String cacheKey="ml_"+entryId;
			if (!NetworkHelper.isNetworkAvailable(MealActivity.this)) {
				spinner.setVisibility(LinearLayout.GONE);
				Toast.makeText(MealActivity.this, getString(R.string.request_status_no_connection), Toast.LENGTH_SHORT).show();		
			} else {			
				// The cache key is specific to the meal id, so different meals do not share a
				// cached response.
				getSpiceManager().execute(getMealRequest, cacheKey, -1L, new ReloadRequestListener(false));
			}
		} else {
			
			if (origDiaryEntry!=null) {
				EditText customMealName=(EditText) findViewById(R.id.custom_meal_name);
				EditText customMealCal=(EditText) findViewById(R.id.custom_meal_kcal_val);
				customMealName.setText(""+origDiaryEntry.getName());	
				customMealCal.setText(""+origDiaryEntry.getEnergy());
			}
			
		}
			
	}
	
	/**
	 * Fills the list with the meal's items and shows the meal's heading, image, quantity, unit,
	 * category and favorite state.
	 */
	public void loadItems() {
		final ListView list = (ListView)findViewById(R.id.listMeal);
		
		// The current view mode is kept across reloads, such as after removing a favorite.
		if (portionView) {	
			List<Item> items=mealManager.getListItemsPortion(meal);
			adapter=new ListArrayAdapter(MealActivity.this, items);
			list.setAdapter(adapter);
			portionView=true;		
		} else {
			List<Item> items=mealManager.getListItems(meal);
			adapter=new ListArrayAdapter(MealActivity.this, items);
			list.setAdapter(adapter);
			portionView=false;	
		} 
				
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {				
				// Recipe-link rows open the recipe in the same mode. Any other row switches
				// between the portion list and the standard list.
				if (adapter.getItemCategory(position).equals("recipe_link")) {
					String recipeId=adapter.getListItemId(position);
					Intent viewRecipe = new Intent(MealActivity.this,RecipeActivity.class);
					viewRecipe.putExtra("recipe_id",recipeId);
					viewRecipe.putExtra("mode",mode);
					startActivity(viewRecipe);
				} else {				
					if (!portionView){
						List<Item> items=mealManager.getListItemsPortion(meal);
						adapter = new ListArrayAdapter(MealActivity.this, items);
						list.setAdapter(adapter);
						portionView=true;				
					} else {				
						List<Item> items=mealManager.getListItems(meal);
						adapter = new ListArrayAdapter(MealActivity.this, items);
						list.setAdapter(adapter);
						portionView=false;	
					}
				}			 
		    }
		});
		
		TextView heading = (TextView)findViewById(R.id.meal_heading);	
		ImageView image = (ImageView)findViewById(R.id.meal_item_img);
		ImageButton delIco = (ImageButton)findViewById(R.id.meal_del_ico);
		ImageButton favIco = (ImageButton)findViewById(R.id.meal_fav_ico);
		final EditText quantity=(EditText) findViewById(R.id.meal_quantity_act);
		Button unit=(Button) findViewById(R.id.meal_unit_act);	
		Button cat=(Button) findViewById(R.id.meal_category);	
		final TextView circle=(TextView) findViewById(R.id.meal_item_img_circle);
		final TextView circlecal=(TextView) findViewById(R.id.meal_item_img_circle_kcal);
		final RelativeLayout rl=(RelativeLayout) findViewById(R.id.circle_item_meal);
	

		// The image is loaded only when the text after the last slash, minus its final character,
		// contains a dot. For example, ".../img/apple.jpg" gives "/apple.jp" and loads the image,
		// while ".../img/apple" gives "/appl" and shows the kcal circle instead, as does an
		// empty URL or one without a slash.
		if (meal.getImageUrl()!=null && meal.getImageUrl().lastIndexOf("/")!=-1 && meal.getImageUrl().substring(meal.getImageUrl().lastIndexOf("/"), meal.getImageUrl().length()-1).contains(".")){
			ImageLoader.getInstance().displayImage(meal.getImageUrl(), image, DefaultsProvider.getImageLoaderOptions(), new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					// Views are looked up again here because the callback can arrive after
					// loadItems has returned.
					ImageView image = (ImageView)findViewById(R.id.meal_item_img);
					TextView circle=(TextView) findViewById(R.id.meal_item_img_circle);
					TextView circlecal=(TextView) findViewById(R.id.meal_item_img_circle_kcal);
					RelativeLayout rl=(RelativeLayout) findViewById(R.id.circle_item_meal);
					image.setVisibility(ImageView.INVISIBLE);
					circle.setVisibility(TextView.VISIBLE);
					rl.setVisibility(RelativeLayout.VISIBLE);
					// When the image fails, the same kcal circle as the no-image branch is shown.
					circle.setText(""+String.valueOf(meal.getKcal()));	
					circlecal.setText(getString(R.string.kcallories_string_short));
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {		
					ImageView image = (ImageView)findViewById(R.id.meal_item_img);
					image.setImageBitmap(loadedImage);
				}
			});
		
		} else {		
			image.setVisibility(ImageView.INVISIBLE);
			circle.setVisibility(TextView.VISIBLE);	
			rl.setVisibility(RelativeLayout.VISIBLE);
			circle.setText(""+String.valueOf(meal.getKcal()));
			circlecal.setText(getString(R.string.kcallories_string_short));
		}
		heading.setText(meal.getName());
		// Names longer than 100 characters drop to 12sp so the heading stays readable.
		if (meal.getName().length() > 100) {
			heading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		}
		
		// Countable units default to the amount passed in when it is above 1, otherwise to 1.
		// Grams and millilitres default to 100. The default is fully selected so the first
		// keystroke replaces it.
		if (!meal.getUnit().equals("g") && !meal.getUnit().equals("ml")) {
			if (prefAmount>1) {
				quantity.setText(String.valueOf(prefAmount));
				quantity.setSelection(0, String.valueOf(prefAmount).length());
			} else {
				quantity.setText("1");
				quantity.setSelection(0, 1);
			}					
		} else {
			quantity.setText("100");
			quantity.setSelection(0,3);
		}
		if (meal.getUnit().equals("MINUTES")){
			unit.setText(getString(R.string.MINUTES));
		} else {
			// An empty preferred unit means the meal's own unit is shown.
			if ("".equals(prefUnit)) unit.setText(meal.getUnit()); else unit.setText(prefUnit);
		} 
		
		
		
		// This block must stay after the defaults above. In edit mode it replaces the default
		// quantity and unit with the stored entry's amount and unit.
		if (mode.equals("edit")) {			
			int amountWhole=(int)origDiaryEntry.getAmount().getValue();
			String amountText;
			// The stored amount is shown without a trailing ".0" when it is whole. For example,
			// 2.0 shows as "2" and 2.5 shows as "2.5".
			if (amountWhole==origDiaryEntry.getAmount().getValue()) amountText=String.valueOf(amountWhole); else amountText=String.valueOf(origDiaryEntry.getAmount().getValue());
			quantity.setText(amountText);
			quantity.setSelection(0, amountText.length());		
			if (origDiaryEntry.getAmount().getUnit().equals("MINUTES")) {
				unit.setText(getString(R.string.MINUTES));
			} else {
				unit.setText(origDiaryEntry.getAmount().getUnit());	
			}					
		}	
	
		// The category extra is the key into catNameMap; an unknown key leaves the button without
		// text.
		String categoryText=catNameMap.get(category);
		cat.setText(categoryText);		
		
		// The delete icon is only ever made visible here, never hidden again.
		if (hasDelete) delIco.setVisibility(ImageButton.VISIBLE);	
		if (meal.isFavorite()) {
			favIco.setImageResource(R.drawable.heart_full);
		} else {
			favIco.setImageResource(R.drawable.heart);
		}			
		
	}
	
	/**
     * Method deleteMeal() deletes the entry from the diary. A server request to delete the entry is initiated.
     * 
     * @param view The GUI view from which the user calls the action.
     */
	public void deleteMeal(View view) {
		
		showInfoDialog(getString(R.string.deleting_entry));
		
		AuthJsonDeleteSpiceRequest deleteMealRequest = new AuthJsonDeleteSpiceRequest(UrlBuilder.getDeleteDiaryEntryUrl(authInfo,mealId), authInfo);		
		final String cacheKey="delete_meal";
		
		if (!NetworkHelper.isNetworkAvailable(this)) {
			spinner.setVisibility(LinearLayout.GONE);
			Toast.makeText(this, getString(R.string.request_status_no_connection), Toast.LENGTH_SHORT).show();		
		} else {			
			getSpiceManager().execute(deleteMealRequest, cacheKey, -1L, new DeleteMealRequestListener());
		}
	}
	
	/**
	 * OnClickListener for the favorites button. If meal is a favorite, then
	 * {@link #removeMealFromFav()} is called; otherwise, {@link #addMealToFav()} is called.
	 * 
	 * @param view The GUI view from which the user calls an action (here pressing of a button
	 *            from favorites toggle will be called).
	 */
	public void toggleMealToFav(View view) {
		// meal is null until the first load succeeds, so taps before that do nothing.
		if (meal!=null) {
			if (meal.isFavorite()) {
				removeMealFromFav();
			} else {
				addMealToFav();			
			}
		}
	}
	
	/**
	 * This method will remove the meal from the user's favorites.
	 */
	public void removeMealFromFav() {
		
		showInfoDialog(getString(R.string.deleting_favorite));	
		JSONObject props=new JSONObject();
		try {
			props.put("Meal id", meal.getId());
			props.put("Meal name", meal.getName());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mixpanel.track("Favorite removed", props);
		
		AuthJsonDeleteSpiceRequest removeFromFavRequest = new AuthJsonDeleteSpiceRequest(UrlBuilder.getRemoveMealFromFavUrl(authInfo,meal.getId()), authInfo);		
		final String cacheKey="remove_fav_meal";
		if (!NetworkHelper.isNetworkAvailable(this)) {
			spinner.setVisibility(LinearLayout.GONE);
			Toast.makeText(this, getString(R.string.request_status_no_connection), Toast.LENGTH_SHORT).show();
		} else {			
			getSpiceManager().execute(removeFromFavRequest, cacheKey, -1L, new RemoveFromFavRequestListener());
		}
	}
	
	/**
	 * Method addMealToFav(). Adds the meal to the user's favorites on the server.
	 */
	public void addMealToFav(){
		
		DiaryEntryData data=new DiaryEntryData();
		
		data.setId(meal.getId());
		// When editing, the favorite refers to the entry's original meal id, not the diary entry.
		if (mode.equals("edit")) data.setId(origDiaryEntry.getOriginalId());
		
		data.setType(meal.getType());
		
		ObjectMapper mapper = new ObjectMapper();
		
		try {
			String body = mapper.writeValueAsString(data);
										
			showInfoDialog(getString(R.string.saving_favorite));
			
			JSONObject props=new JSONObject();
			try {
				props.put("Meal id", meal.getId());
				props.put("Meal name", meal.getName());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mixpanel.track("Favorite added", props);
									
			AuthJsonPostSpiceRequest addToFavRequest = new AuthJsonPostSpiceRequest(UrlBuilder.getAddMealToFavUrl(authInfo),authInfo,body);		
			final String cacheKey="add_fav_meal";
			if (!NetworkHelper.isNetworkAvailable(this)) {
				spinner.setVisibility(LinearLayout.GONE);
				Toast.makeText(this, getString(R.string.request_status_no_connection), Toast.LENGTH_SHORT).show();
			} else {			
				// The add-favorite response goes through ReloadRequestListener. It is parsed as a
				// Meal and redraws the screen, with isFav adding the "favorite saved" toast.
				getSpiceManager().execute(addToFavRequest, cacheKey, -1L, new ReloadRequestListener(true));
			}		
			
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
	}
	
	/**
	 * Method saveMeal(). Adds the meal, with the quantity, unit and category chosen by the user,
	 * to the diary on the server.
	 */
	public void saveMeal(){
						
		EditText quantityEdit=(EditText) findViewById(R.id.meal_quantity_act);	
		// Nothing is sent until the meal has loaded and a quantity is entered. Commas are accepted
		// as decimal separators, so "1,5" is sent as 1.5.
		if (meal!=null && !quantityEdit.getText().toString().replace(',','.').equals("")) {		
			
				Button unitBtn=(Button) findViewById(R.id.meal_unit_act);	
				String unit=unitBtn.getText().toString();

				Button catBtn=(Button) findViewById(R.id.meal_category);	
				String mealCatString=catBtn.getText().toString();
				// The category button shows a display label. It is mapped back to the key the
				// server expects.
				String cat=mapInverted.get(mealCatString);
				
				float quantity=Float.valueOf(quantityEdit.getText().toString().replace(',', '.'));
				
				Amount amount=new Amount();
				amount.setUnit(unit);
				amount.setValue(quantity);
				
				DiaryEntryShortData shortData=new DiaryEntryShortData();
				shortData.setType(meal.getType());
				shortData.setOriginalId(meal.getId());
				shortData.setAmount(amount);
				
				ObjectMapper mapper = new ObjectMapper();
		
				try {
					String foodDataStr = mapper.writeValueAsString(shortData);
					
					// The body is built by hand as {"date":"<date>","foods":{"<cat>":[<shortData
					// JSON>]}}. The date and category are inserted unescaped. If the label is
					// missing from mapInverted, cat is null and the key is written as the text
					// "null".
					String body = "{\"date\":\""+date+"\",\"foods\":{\""+cat+"\":["+foodDataStr+"]}}";
							
					if (mode.equals("create")) {
						showInfoDialog(meal.getName()+" "+getString(R.string.is_being_added_to_diary));	
					} else {
						showInfoDialog(meal.getName()+" "+getString(R.string.is_being_edited));
						JSONObject props=new JSONObject();
						try {
							props.put("type", "food");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						mixpanel.track("Diary entry changed", props);
					}
							
					AuthJsonPostSpiceRequest addToDiaryRequest = new AuthJsonPostSpiceRequest(UrlBuilder.getAddToDiaryUrl(authInfo,date),authInfo,body);		
					final String cacheKey="add_meal";
					if (!NetworkHelper.isNetworkAvailable(this)) {
						spinner.setVisibility(LinearLayout.GONE);
						Toast.makeText(this, getString(R.string.request_status_no_connection), Toast.LENGTH_SHORT).show();
					} else {			
						getSpiceManager().execute(addToDiaryRequest, cacheKey, -1L, new AddToDiaryRequestListener());
					}
					
				
				} catch (IOException e1) {
					e1.printStackTrace();
				}
		} 
	}
	
	/**
	 * Method updateMeal(). Removes the old meal item; is called when meal is being updated.
	 */
	public void updateMeal() {
		// An edit is a delete followed by a create. The old entry is removed first, and saveMeal
		// only runs from DeleteForUpdateRequestListener after checkResult passes. The saved entry
		// therefore gets a new id, not mealId. Without a loaded meal or a quantity saveMeal sends
		// nothing, so the old entry is then not deleted either.
		EditText quantityEdit=(EditText) findViewById(R.id.meal_quantity_act);
		if (meal==null || quantityEdit.getText().toString().equals("")) return;
		AuthJsonDeleteSpiceRequest deleteMealRequest = new AuthJsonDeleteSpiceRequest(UrlBuilder.getDeleteDiaryEntryUrl(authInfo,mealId), authInfo);		
		final String cacheKey="delete_meal";
		
		if (!NetworkHelper.isNetworkAvailable(MealActivity.this)) {
			spinner.setVisibility(LinearLayout.GONE);
			Toast.makeText(MealActivity.this, getString(R.string.request_status_no_connection), Toast.LENGTH_SHORT).show();		
		} else {			
			getSpiceManager().execute(deleteMealRequest, cacheKey, -1L, new DeleteForUpdateRequestListener());
		}
	}
	
	/**
	 * Method showUnitsAvailable(). After pressing on the button, the dropdown with available units for the concrete meal
	 * shows.
	 * 
	 * @param v The GUI view from which the user calls an action (here pressing of a button from showing units functionality).
	 */
	public void showUnitsAvailable(View v) {
		if (meal!=null) {
			final ListView lv=(ListView) findViewById(R.id.lvMenu);
			final Button btn=(Button) findViewById(R.id.meal_unit_act);
			ArrayList<String> arr = new ArrayList<String>();
			arr.add(getString(R.string.cancel));
			final LinearLayout ll=(LinearLayout) findViewById(R.id.linLayout);
			ll.setVisibility(LinearLayout.VISIBLE);
			// Same as the spinner: the null listener makes the backdrop swallow touches while the
			// menu is open.
			ll.setOnClickListener(null);
			// Row 0 is always "cancel", so the unit at position p in the menu is available unit
			// p-1.
			for(int i=0; i < meal.getAvailableUnits().size(); i++) {
				arr.add(meal.getAvailableUnits().get(i).getUnit());
			}
			final ArrayList<String> unitOptions=arr;
			if (lv.getVisibility()==LinearLayout.INVISIBLE || lv.getVisibility()==LinearLayout.GONE) {
				lv.setVisibility(LinearLayout.VISIBLE);					
				StringMenuListAdapter adapter=new StringMenuListAdapter(lv.getContext(), arr);
				lv.setAdapter(adapter);		
			} else lv.setVisibility(LinearLayout.GONE);

			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					  if (position==0) {
						  lv.setVisibility(LinearLayout.GONE);
					  } else {
						  btn.setText(unitOptions.get(position));
						  lv.setVisibility(LinearLayout.GONE);
					  } 
					  ll.setVisibility(LinearLayout.GONE);
				   }
			});
		}
		
	}
	
	/**
	 * Method showTimesAvailable(). After clicking on the button, dropdown showing diary entry times shows.
	 * @param v The GUI view from which the user calls an action (here pressing of a button from showing diary entry times functionality).
	 */
	public void showTimesAvailable(View v) {		
		if (meal!=null) {
			final ListView lv=(ListView) findViewById(R.id.lvMenu);
			final Button btn=(Button) findViewById(R.id.meal_category);
			ArrayList<String> times = new ArrayList<String>();
			times.add(getString(R.string.cancel));
			// The meal-name map is read by the keys 0..size-1. It must have exactly those keys, or
			// null rows are added.
			for(int i=0; i < map.size(); i++) {
				times.add(map.get(i));
			}
			final ArrayList<String> timeOptions=times;	
			final LinearLayout ll=(LinearLayout) findViewById(R.id.linLayout);
			ll.setVisibility(LinearLayout.VISIBLE);
			ll.setOnClickListener(null);
			if (lv.getVisibility()==LinearLayout.INVISIBLE || lv.getVisibility()==LinearLayout.GONE) {
				lv.setVisibility(LinearLayout.VISIBLE);					
				StringMenuListAdapter adapter=new StringMenuListAdapter(lv.getContext(), times);
				lv.setAdapter(adapter);		
			} else lv.setVisibility(LinearLayout.GONE);
			
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					  if (position==0) {
						  lv.setVisibility(LinearLayout.GONE);
					  } else {
						  btn.setText(timeOptions.get(position));
						  lv.setVisibility(LinearLayout.GONE);
					  } 
					  ll.setVisibility(LinearLayout.GONE);
				   }
			});
		}	
	}

	@Override
	public void onIconClick() {
		onBackPressed();
	}

	@Override
	public void onReadyClick() {			
		if (mode.equals("create")) {
			saveMeal();
		} else if (mode.equals("edit")) {
			updateMeal();
		} else if (mode.equals("copy")) {
			copyMeal();
		}		
	}
	
	/**
	 * Lets the user pick a date and saves the meal as a diary entry on that date.
	 */
	public void copyMeal() {
		
		Calendar calendar=Calendar.getInstance(); 
		int mYear = calendar.get(Calendar.YEAR);
		int mMonth = calendar.get(Calendar.MONTH);
		int mDay = calendar.get(Calendar.DAY_OF_MONTH);
		
		DatePickerDialog dpd = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {		
				
				 // The picker's month is zero-based, hence the +1. No parts are zero-padded, so 5
				 // March 2014 becomes "2014-3-5T00:00:00.000Z". saveMeal sends this value both in
				 // the body and in the URL.
				 date=String.valueOf(year)+"-"+String.valueOf(monthOfYear+1)+"-"+String.valueOf(dayOfMonth)+"T00:00:00.000Z";
				
				saveMeal();
				
			}
		}, mYear, mMonth, mDay);
		
		
		dpd.show();
		
	}	
	
	
	/**
	 * Method showInfoDialog(String text). Shows the loading spinner; the text is not displayed.
	 * 
	 * @param text Message of the running operation.
	 */
	public void showInfoDialog(String text) {
		// The text is not shown; only the spinner overlay becomes visible.
		spinner.setVisibility(LinearLayout.VISIBLE);		
	}
	


	@Override
	public void onBackPressed() {	
		super.onBackPressed();
	}
	
	@Override
	protected void onPause() {
		if (dialog!=null) dialog.dismiss();
		spinner.setVisibility(LinearLayout.GONE);
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		if (dialog!=null) dialog.dismiss();
		spinner.setVisibility(LinearLayout.GONE);
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// Queued tracking events are sent before the activity goes away.
		mixpanel.flush();
	    super.onDestroy();
	}
	
	/**
	 * Checks the API response for an error. On error 401 the stored user info is cleared and the
	 * user is sent to {@link LoginActivity}; on any other error the server's message is shown.
	 * 
	 * @param resultJson The response message from the API.
	 * @return true if the response contains no error.
	 */
	public boolean checkResult(String resultJson) {
		// An empty response counts as success, and a response that cannot be parsed counts as
		// failure. An "error" node that is not 401, including a non-numeric one, shows the
		// server's message or a general error.
		boolean continueAllowed=false;
		ObjectMapper mapper = new ObjectMapper();
		try {
			if (!"".equals(resultJson)) {
				JsonNode root = mapper.readTree(resultJson);
				if (root.has("error")) {
					// A 401 clears only the stored user info; authInfo in the preferences is left
					// as it is. The login screen is started on top of this activity.
					if (root.path("error").getIntValue()==401) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("userInfo","");
						editor.commit();						
						Intent login = new Intent(MealActivity.this,LoginActivity.class);
						startActivity(login);
					} else {
						String message=getString(R.string.request_status_general_server_error);
						if (root.has("message")) {
				        	message=root.path("message").getTextValue();
						}
						Toast.makeText(MealActivity.this, message, Toast.LENGTH_SHORT).show();	
					}
				} else {
					continueAllowed=true;						
				}				
			} else {
				continueAllowed=true;	
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return continueAllowed;		
	}
	
	/**
	 * Method submitCustomMeal(). Deletes the original custom diary entry; the entry is then added
	 * again with the name and calories entered by the user.
	 * 
	 * @param view The GUI view from which the user calls the action.
	 */
	public void submitCustomMeal(View view) {
		
		EditText customMealName=(EditText) findViewById(R.id.custom_meal_name);
		EditText customMealCal=(EditText) findViewById(R.id.custom_meal_kcal_val);
		
		String newName=customMealName.getText().toString();
		
		// Both the calories and the name must be non-empty. The original entry is deleted first,
		// and the listener re-adds it with the new values only after the deletion succeeds.
		if (!customMealCal.getText().toString().equals("")) {
			if (!newName.equals("")) {
				
				spinner.setVisibility(LinearLayout.VISIBLE);
				AuthJsonDeleteSpiceRequest deleteMealRequest = new AuthJsonDeleteSpiceRequest(UrlBuilder.getDeleteDiaryEntryUrl(authInfo,mealId), authInfo);		
				final String cacheKey="delete_meal";			
				if (!NetworkHelper.isNetworkAvailable(MealActivity.this)) {
					spinner.setVisibility(LinearLayout.GONE); 
					Toast.makeText(MealActivity.this, getString(R.string.request_status_no_connection), Toast.LENGTH_SHORT).show();		
				} else {			
					getSpiceManager().execute(deleteMealRequest, cacheKey, -1L, new DeleteCustomMealRequestListener());
				}
			}
		}
			
	}

	/**
     * Method goBack() returns to the previous screen.
     * 
     * @param view The GUI view from which the user calls the action.
     */
	public void goBack(View view) {
		onBackPressed();
	}
	
	/**
	 * Request listener for deleting the original custom diary entry.
	 */
	public final class DeleteCustomMealRequestListener implements RequestListener<RawJson> {
    	/**
    	 * If the request has failed, an alert with "cannot delete favorite" is shown.
    	 */
    	public void onRequestFailure(SpiceException spiceException) {
    		if (dialog!=null) dialog.dismiss();
       		spinner.setVisibility(LinearLayout.GONE);
    		DefaultsProvider.alert(MealActivity.this, getString(R.string.cannot_delete_favorite));
    	}

    	/**
    	 * After a successful deletion the custom entry is added to the diary again with the
    	 * name and calories entered by the user.
    	 */
    	public void onRequestSuccess(RawJson result) {
    		String resultJson = result.toString();	
    		if (checkResult(resultJson)) {
    						
    			// The original entry's amount object itself is changed and sent; only its value is
    			// replaced.
    			Amount amount=origDiaryEntry.getAmount();
    			DiaryEntryCustomShortData shortData=new DiaryEntryCustomShortData();
    			shortData.setType(origDiaryEntry.getType());
    			
    			EditText customMealName=(EditText) findViewById(R.id.custom_meal_name);
    			EditText customMealCal=(EditText) findViewById(R.id.custom_meal_kcal_val);

    			
    			// The calorie field must hold a whole number; it becomes the amount value of the
    			// re-added custom entry.
    			amount.setValue(Integer.parseInt(customMealCal.getText().toString()));
    			            		
    			shortData.setName(customMealName.getText().toString());       			
    			shortData.setAmount(amount);

    			ObjectMapper mapper = new ObjectMapper();     		
    			try {
    				
    				String foodDataStr = mapper.writeValueAsString(shortData); 				
    				// Unlike saveMeal, the category extra is used here as passed in, not read back
    				// from the category button.
    				String body = "{\"date\":\""+date+"\",\"foods\":{\""+category+"\":["+foodDataStr+"]}}";  			
    				
    				AuthJsonPostSpiceRequest addToDiaryRequest = new AuthJsonPostSpiceRequest(UrlBuilder.getAddToDiaryUrl(authInfo,date),authInfo,body);		
    				final String cacheKey="add_meal";
    				if (!NetworkHelper.isNetworkAvailable(thisactivity)) {
    					spinner.setVisibility(LinearLayout.GONE);
    					Toast.makeText(thisactivity, getString(R.string.request_status_no_connection), Toast.LENGTH_SHORT).show();
    				} else {			
    					getSpiceManager().execute(addToDiaryRequest, cacheKey, -1L, new AddCustomToDiaryRequestListener());
    				}    				
    				
    			} catch (IOException e1) {
    				e1.printStackTrace();
    			}

    		}
    	}
    }
	
	/**
	 * Request listener for adding the edited custom entry to the diary.
	 */
	public final class AddCustomToDiaryRequestListener implements RequestListener<RawJson> {
    	/**
    	 * If the request has failed, an alert with "cannot add to diary" is shown.
    	 */
    	public void onRequestFailure(SpiceException spiceException) {
    		if (dialog!=null) dialog.dismiss();
       		spinner.setVisibility(LinearLayout.GONE);
    		DefaultsProvider.alert(MealActivity.this, getString(R.string.cannot_add_to_diary));
    	}

    	/**
    	 * After a successful request the new diary is stored in the preferences; in copy or create
    	 * mode the user goes back, otherwise the diary is opened.
    	 */
    	public void onRequestSuccess(RawJson result) {
    		String resultJson = result.toString();	
    		if (checkResult(resultJson)) {
    			
        		if (dialog!=null) dialog.dismiss();
        		spinner.setVisibility(LinearLayout.GONE);   			    		
    			Toast.makeText(MealActivity.this, getString(R.string.edited), Toast.LENGTH_SHORT).show();
    			
    			 	// Both branches store the returned diary and flag it as edited. Create and
    			 	// copy go back to the caller, while an edit brings the diary screen to the
    			 	// front.
    			 	if (mode.equals("copy") || mode.equals("create")) {								
    					SharedPreferences.Editor diary_editor = prefs.edit();
    		 			diary_editor.putBoolean("diary_edited", true);			
    		 			diary_editor.putString("new_diary_json", resultJson);
    		 			diary_editor.commit();
    					onBackPressed();
    				} else {
    					SharedPreferences.Editor diary_editor = prefs.edit();
	 					diary_editor.putBoolean("diary_edited", true);			
	 					diary_editor.putString("new_diary_json", resultJson);	
	 					diary_editor.commit();
    					Intent diary = new Intent(MealActivity.this, DiaryActivity.class);
    					diary.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	   				 	diary.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    					startActivity(diary);
    				}		
    		}
    		spinner.setVisibility(LinearLayout.GONE);    		 
    	}
    }
	
	/**
	 * Request listener for deleting the old entry before the edited meal is saved.
	 */
	public final class DeleteForUpdateRequestListener implements RequestListener<RawJson> {
    	/**
    	 * If the request has failed, an alert with "cannot delete entry" is shown.
    	 */
    	public void onRequestFailure(SpiceException spiceException) {
    		DefaultsProvider.alert(MealActivity.this, getString(R.string.cannot_delete_entry));
    	}

    	/**
    	 * After a successful deletion the meal is saved again.
    	 */
    	public void onRequestSuccess(RawJson result) {
    		String resultJson = result.toString();		
    		if (checkResult(resultJson)) {				
    			saveMeal();		
    		}
    	}
    }
	
	/**
	 * Request listener for the addToDiaryRequest call.
	 */
	public final class AddToDiaryRequestListener implements RequestListener<RawJson> {
    	/**
    	 * If addToDiaryRequest has failed, an alert with "cannot add to diary" is shown.
    	 */
    	public void onRequestFailure(SpiceException spiceException) {
    		if (dialog!=null) dialog.dismiss();
       		spinner.setVisibility(LinearLayout.GONE);
    		DefaultsProvider.alert(MealActivity.this, getString(R.string.cannot_add_to_diary));
    	}

    	/**
    	 * After a successful request a confirmation is shown, the entry is tracked and the new
    	 * diary is stored in the preferences; in copy or create mode the user goes back, otherwise
    	 * the diary is opened.
    	 */
    	public void onRequestSuccess(RawJson result) {
    		String resultJson = result.toString();	
    		if (checkResult(resultJson)) {
    			
        		if (dialog!=null) dialog.dismiss();
        		spinner.setVisibility(LinearLayout.GONE);
    			
    			if (mode.equals("create")) Toast.makeText(MealActivity.this, getString(R.string.added_to_diary), Toast.LENGTH_SHORT).show(); else Toast.makeText(MealActivity.this, getString(R.string.edited), Toast.LENGTH_SHORT).show();
    			
 				JSONObject props=new JSONObject();
 				try {
 					props.put("Meal id", meal.getId());
 					props.put("Meal name", meal.getName());
 					props.put("Date",date);
 					props.put("Mode",mode); //create, edit, copy
 					props.put("source","detail");
 					props.put("type","food");
 				} catch (JSONException e) {
 					e.printStackTrace();
 				}
 				mixpanel.track("Diary Entry added", props);
 				
				// As with the custom entry, create and copy return to the caller, and an edit
				// reopens the diary.
				if (mode.equals("copy") || mode.equals("create")) {								
					SharedPreferences.Editor diary_editor = prefs.edit();
		 			diary_editor.putBoolean("diary_edited", true);			
		 			diary_editor.putString("new_diary_json", resultJson);
		 			diary_editor.commit();
					onBackPressed();
				} else {
					SharedPreferences.Editor diary_editor = prefs.edit();
 					diary_editor.putBoolean("diary_edited", true);			
 					diary_editor.putString("new_diary_json", resultJson);	
 					diary_editor.commit();
					Intent diary = new Intent(MealActivity.this, DiaryActivity.class);
					diary.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
   				 	diary.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(diary);
				}		
    		}
    		spinner.setVisibility(LinearLayout.GONE);    		 
    	}
    }
	
	/**
	 * Request listener for the getMealRequest call and for adding the meal to the favorites.
	 */
	public final class ReloadRequestListener implements RequestListener<RawJson> {
    	private boolean isFav;
		public ReloadRequestListener(boolean isFav) {
			this.isFav=isFav;
		}  	
    	/**
    	 * If the request has failed, a toast with "cannot load info" is shown.
    	 */
    	public void onRequestFailure(SpiceException spiceException) {
    		if (dialog!=null) dialog.dismiss();    
    		spinner.setVisibility(LinearLayout.GONE);
    		Toast.makeText(MealActivity.this, getString(R.string.cannot_load_info), Toast.LENGTH_SHORT).show();
    	}

    	/**
    	 * After the request comes back with results from the server-side, it checks whether
    	 * there was an error reported during execution on the server, in case of no error loads the
    	 * meal items into the listview.
    	 */
    	public void onRequestSuccess(RawJson result) {
    		String resultJson = result.toString();	
    		if (checkResult(resultJson)) {
    			if (dialog!=null) dialog.dismiss();
    			if (isFav) {
    				Toast.makeText(MealActivity.this, getString(R.string.favorite_saved), Toast.LENGTH_SHORT).show();
    			}    			
    			ObjectMapper mapper = new ObjectMapper();
    			try {
    				// The response must be the meal's JSON. If parsing fails, the screen is left
    				// as it was.
    				meal=mapper.readValue(resultJson, Meal.class);
    				loadItems();
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    		spinner.setVisibility(LinearLayout.GONE);
    	}
    }
	
	/**
	 * Request listener for the deleteMealRequest call.
	 */
	public final class DeleteMealRequestListener implements RequestListener<RawJson> {
    	
    	/**
    	 * If the request has failed, an alert with "cannot delete favorite" is shown.
    	 */
    	public void onRequestFailure(SpiceException spiceException) {
    		if (dialog!=null) dialog.dismiss();    
       		spinner.setVisibility(LinearLayout.GONE);
    		DefaultsProvider.alert(MealActivity.this, getString(R.string.cannot_delete_favorite));
    	}

    	/**
    	 * After a successful deletion a confirmation is shown, the deletion is stored in the
    	 * preferences and the diary is opened.
    	 */
    	public void onRequestSuccess(RawJson result) {
    		String resultJson = result.toString();	
    		if (checkResult(resultJson)) {	    			
    			if (dialog!=null) dialog.dismiss();    			
    			Toast.makeText(MealActivity.this, getString(R.string.deleted), Toast.LENGTH_SHORT).show();
    			
    			JSONObject props=new JSONObject();
    			try {
    				props.put("Meal id", meal.getId());
    				props.put("Meal name", meal.getName());
    				props.put("source","detail");
    				props.put("type","food");
    				props.put("Date", date);
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    			mixpanel.track("Diary entry removed", props);
    	  			
    			// The deleted entry's id and category are recorded in the preferences next to the
    			// flag before the diary is opened.
    			SharedPreferences.Editor editor = prefs.edit();
    			editor.putBoolean("meal_deleted", true);
    			
    			editor.putString("deleted_meal_id", mealId);
    			editor.putString("deleted_meal_category", category);
				editor.commit();
    			
         		Intent diary = new Intent(MealActivity.this, DiaryActivity.class);
         		diary.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			 	diary.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
         		startActivity(diary);   			
    		}
    		spinner.setVisibility(LinearLayout.GONE);
    	}    
    }
	
	/**
	 * Request listener for removing the meal from the favorites.
	 */
	public final class RemoveFromFavRequestListener implements RequestListener<RawJson> {
    	/**
    	 * If the request has failed, an alert with "cannot delete favorite" is shown.
    	 */
    	public void onRequestFailure(SpiceException spiceException) {	
    		
    		if (dialog!=null) dialog.dismiss();
       		spinner.setVisibility(LinearLayout.GONE);
    		DefaultsProvider.alert(MealActivity.this, getString(R.string.cannot_delete_favorite));
    	}

    	/**
    	 * After a successful removal a confirmation is shown, the meal is marked as not favorite
    	 * and the items are reloaded.
    	 */
    	public void onRequestSuccess(RawJson result) {
    		String resultJson = result.toString();		
    		if (checkResult(resultJson)) {			
    			if (dialog!=null) dialog.dismiss();
    			Toast.makeText(MealActivity.this, getString(R.string.favorite_deleted), Toast.LENGTH_SHORT).show();
    			// The favorite flag is changed locally instead of refetching the meal.
    			meal.setFavorite(false);
    			loadItems();
    		}
    		spinner.setVisibility(LinearLayout.GONE);
    	}
    }
}
