/*
 * Builds the absolute URLs for every REST endpoint and web page the app calls. Each getter first
 * calls setApiUrlLanguage, which rewrites the two shared static base fields. It then appends a
 * fixed path, adding the user id from AuthInfo and any date, id or search text exactly as passed.
 * Because the bases are recomputed on every call, a change of default locale takes effect on the
 * next URL built. A value written directly into the public fields lasts only until the next getter
 * runs.
 */
package ch.nzz.ebalance.helpers;

import ch.nzz.ebalance.model.response.AuthInfo;

import java.util.Locale;

public class UrlBuilder {
	

	
	/**
	 * API root that every endpoint path is appended to. The initial value matches the non-French
	 * host, and setApiUrlLanguage overwrites it before each use.
	 */
	public static String baseUrl = "https://www.dietapp.example/portal/api/v1";
	public static String baseUrlStatic = "https://www.dietapp.example/portal"; // without trailing slash
	
	
	public static String getLoginUrl() {
		setApiUrlLanguage();
		return baseUrl+"/authentication/token";
	}
	
	public static String getUserUrl(AuthInfo authInfo) {
		setApiUrlLanguage();
		return baseUrl+"/users/"+authInfo.getUserId();
	}
	
	/**
	 * Asks for seven entries starting at date. The date string is inserted into the query as
	 * given.
	 */
	public static String getDiaryUrl(AuthInfo authInfo, String date) {
		setApiUrlLanguage();
		return baseUrl+"/users/"+authInfo.getUserId()+"/diary?count=7&date="+date;
	}
	
	public static String getAvatarUrl(AuthInfo authInfo) {
		setApiUrlLanguage();
		return baseUrl+"/users/"+authInfo.getUserId()+"/avatar";
	}
	
	public static String getMenuPlanUrl(AuthInfo authInfo, String date) {
		setApiUrlLanguage();
		// Uses the same fixed count of 7 as the diary URL, with the parameters in the opposite
		// order.
		return baseUrl+"/users/"+authInfo.getUserId()+"/menuplan?date="+date+"&count=7";
	}
	
	public static String getForgottenPasswordUrl() {
		setApiUrlLanguage();
		// Uses the static host rather than the API base, so the path starts under /portal.
		return baseUrlStatic+"/mobile/public/password.xhtml";
	}
	
	public static String getRegOverviewUrl() {
		setApiUrlLanguage();
		return baseUrl+"/services/dailykcal";
	}
	
	public static String getImpressumUrl() {
		setApiUrlLanguage();
		return baseUrlStatic+"/public/impressum.xhtml?cid=845199";
	}
	
	public static String getAgbUrl() {
		setApiUrlLanguage();
		return baseUrlStatic+"/public/agb.xhtml?cid=1847792";
	}
	
	public static String getCreateUserUrl() {
		setApiUrlLanguage();
		return baseUrl+"/users";
	}
	
	public static String getSubscriptionsUrl() {
		setApiUrlLanguage();
		return baseUrl+"/subscriptions?q=GOOGLE";
	}
	
	public static String getFoodWhereUrl(String food) {
		setApiUrlLanguage();
		return baseUrl+"/foods?q="+food;
	}
	
	public static String getSportWhereUrl(String food) {
		setApiUrlLanguage();
		// Searches /motions, using the given text as the q parameter.
		return baseUrl+"/motions?q="+food;
	}
	
	public static String getAddMealToFavUrl(AuthInfo authInfo) {
		setApiUrlLanguage();
		return baseUrl+"/users/"+authInfo.getUserId()+"/favorites/foods";
	}
	
	public static String getRemoveMealFromFavUrl(AuthInfo authInfo, String mealId) {
		setApiUrlLanguage();
		return baseUrl+"/users/"+authInfo.getUserId()+"/favorites/foods/"+mealId;
	} 
	
	public static String getDeleteDiaryEntryUrl(AuthInfo authInfo, String mealId) {
		setApiUrlLanguage();
		return baseUrl+"/users/"+authInfo.getUserId()+"/diary/"+mealId;
	}
	
	/**
	 * Produces exactly the same string as getDiaryUrl for the same arguments.
	 */
	public static String getAddToDiaryUrl(AuthInfo authInfo, String date) {
		setApiUrlLanguage();
		return baseUrl+"/users/"+authInfo.getUserId()+"/diary?count=7&date="+date;
	}
	
	/**
	 * Same path as getAddMealToFavUrl.
	 */
	public static String getFavMealsUrl(AuthInfo authInfo) {
		setApiUrlLanguage();
		return baseUrl+"/users/"+authInfo.getUserId()+"/favorites/foods";
	}
	
	public static String getFavSportsUrl(AuthInfo authInfo) {
		setApiUrlLanguage();
		return baseUrl+"/users/"+authInfo.getUserId()+"/favorites/motions";	
	}
	
	public static String getMealUrl(String id) {
		setApiUrlLanguage();
		return baseUrl+"/foods/"+id;
	}
	
	public static String getSportUrl(String id) {
		setApiUrlLanguage();
		return baseUrl+"/motions/"+id;
	}
	
	public static String getAddSportToFavUrl(AuthInfo authInfo) {
		setApiUrlLanguage();
		return baseUrl+"/users/"+authInfo.getUserId()+"/favorites/motions";
	}
	
	public static String getRemoveSportFromFavUrl(AuthInfo authInfo, String sportId) {
		setApiUrlLanguage();
		return baseUrl+"/users/"+authInfo.getUserId()+"/favorites/motions/"+sportId;
	}
	
	public static String getCustomFoodUrl(AuthInfo authInfo) {		
		setApiUrlLanguage();
		return baseUrl+"/users/"+authInfo.getUserId()+"/customFood";
	}
	
	public static String getRecipeUrl(String recipeId) {
		setApiUrlLanguage();
		return baseUrl+"/recipes/"+recipeId;
	}
	
	public static String getConfirmPaymentUrl(AuthInfo authInfo) {
		setApiUrlLanguage();
		return baseUrl+"/users/"+authInfo.getUserId()+"/membership";
	}
	
	public static String getNutritionsChartUrl(AuthInfo authInfo, String date, int days) {
		setApiUrlLanguage();
		// Unlike the diary and menu-plan URLs, the count here comes from the caller: days 30 ends
		// the query with count=30.
		return baseUrl+"/users/"+authInfo.getUserId()+"/nutritionchart?date="+date+"&count="+days;
	}
	
	/**
	 * Chooses the French host when the default locale's language is fr, and the standard host for
	 * any other language. The ebalance.server property is read last, so when set it wins over the
	 * locale for both bases.
	 */
	private static void setApiUrlLanguage() {
		if(Locale.getDefault().getLanguage().equals("fr")) {
			baseUrl = "https://fr.dietapp.example/portal/api/v1";
			baseUrlStatic = "https://fr.dietapp.example/portal";
		}
		else {
			baseUrl = "https://www.dietapp.example/portal/api/v1";
			baseUrlStatic = "https://www.dietapp.example/portal";
		}
		// The system property ebalance.server (e.g. http://127.0.0.1:8080) points both hosts at a
		// local server, such as the backend's stand-in in stubs/server.
		String server = System.getProperty("ebalance.server");
		if (server != null) {
			baseUrl = server + "/portal/api/v1";
			baseUrlStatic = server + "/portal";
		}
	}
}
