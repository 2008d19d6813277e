/*
 * Stores the app's settings and some app state in one private SharedPreferences file, behind typed
 * getters and setters. Each named setting pairs a key constant with a default constant and
 * delegates to one of the generic get or set methods. Those methods open the file on every call
 * and commit each write before returning. Callers reach the single instance through getInstance,
 * which keeps the Context from its first call. getHeliarVersion is the exception: it reads the
 * Configuration singleton, not the preferences file.
 */
package com.zentezo.android.heliar.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.zentezo.android.heliar.utils.Configuration;

/**
 * 用来存储offline的一些配置信息
 * 
 */
public class Preferences {
	/**
	 * Default returned by isFloatPageButtonShow when nothing is stored, so the floating page
	 * button stays hidden until the user enables it.
	 */
	public static final boolean PREF_FLOAT_PAGE_BUTTON_SHOW = false;// 是否显示浮动标签，默认不显示

	/**
	 * Default for isFloatPageButtonShowRight. true places the button on the right and false on the
	 * left, the same meaning setFloatPageButtonShowPosition stores.
	 */
	public static final boolean PREF_FLOAT_PAGE_BUTTON_SHOW_RIGHT = true;// 浮动标签默认显示在右边

	/**
	 * These key texts are what is written to the file; changing a key's text orphans any value
	 * already saved under the old text.
	 */
	public static final String PREF_FLOAT_PAGE_BUTTON_SHOW_OR_NOT = "PREF_FLOAT_PAGE_BUTTON_SHOW_OR_NOT";

	public static final String PREF_FLOAT_PAGE_BUTTON_SHOW_RIGHT_OR_NOT = "PREF_FLOAT_PAGE_BUTTON_SHOW_RIGHT_OR_NOT";
	
	public static final String CONFIG_HELIAR_VERSION = "heliar.version";

	/**
	 * Read from Configuration on each call, so no setter in this class can change it.
	 */
	public String getHeliarVersion() {
		String version = Configuration.getInstance().getConfiguration(
				CONFIG_HELIAR_VERSION);
		return version;
	}

	public static final String PREF_AUTO_UPGRADE = "PREF_AUTO_UPGRADE";

	public static final boolean PREF_AUTO_UPGRADE_DEFAULT_VALUE = true;

	public void setAutoUpgrade(boolean b) {
		setBooleanPreference(PREF_AUTO_UPGRADE, b);
	}

	public boolean getAutoUpgrade() {
		return getBooleanPreference(PREF_AUTO_UPGRADE,
				PREF_AUTO_UPGRADE_DEFAULT_VALUE);
	}

	public static final String PREF_LAST_UPDATE_TIME = "PREF_LAST_UPDATE_TIME";

	/**
	 * Returned when no time has been stored, which lets callers tell "never updated" apart from
	 * any stored time of zero or more.
	 */
	public static final long PREF_LAST_UPDATE_TIME_DEFAULT_VALUE = -1;

	public void setLastUpdateTime(long time) {
		setLongPreference(PREF_LAST_UPDATE_TIME, time);
	}

	public long getLastUpdateTime() {
		return getLongPreferences(PREF_LAST_UPDATE_TIME,
				PREF_LAST_UPDATE_TIME_DEFAULT_VALUE);
	}

	public static final String PREF_WEATHER_REGION_NUMBER = "PREF_WEATHER_REGION_NUMBER";

	/**
	 * The region and province numbers both fall back to the string "100" when unset.
	 */
	public static final String PREF_WEATHER_REGION_NUMBER_DEFAULT_VALUE = "100";

	public void setRegionNumber(String regionNum) {
		setStringPreference(PREF_WEATHER_REGION_NUMBER, regionNum);
	}

	public String getRegionNumber() {
		return getStringPreference(PREF_WEATHER_REGION_NUMBER,
				PREF_WEATHER_REGION_NUMBER_DEFAULT_VALUE);
	}

	public static final String PREF_WEATHER_PROVINCE_NUMBER = "PREF_WEATHER_PROVINCE_NUMBER";
	
	/**
	 * This class has no typed accessor for this key, nor for the other keys declared without one
	 * (the period pub list update time, the download list, the read regist number and the order
	 * info update time). Those values go through the generic get and set methods.
	 */
	public static final String PREF_IS_FIRST_RUN = "PREF_IS_FIRST_RUN";//用户首次启动界面显示

	public static final String PREF_WEATHER_PROVINCE_NUMBER_DEFAULT_VALUE = "100";

	public void setProvinceNumber(String provinceNum) {
		setStringPreference(PREF_WEATHER_PROVINCE_NUMBER, provinceNum);
	}

	public String getProvinceNumber() {
		return getStringPreference(PREF_WEATHER_PROVINCE_NUMBER,
				PREF_WEATHER_PROVINCE_NUMBER_DEFAULT_VALUE);
	}

	public static final String PREF_PHONE_NUMBER = "PREF_PHONE_NUMBER";

	/**
	 * A null default makes getPhoneNumber return null when no number has been saved, so callers
	 * must handle null.
	 */
	public static final String PREF_PHONE_NUMBER_DEFAULT_VALUE = null;

	public void setPhoneNumber(String number) {
		setStringPreference(PREF_PHONE_NUMBER, number);
	}

	public String getPhoneNumber() {
		return getStringPreference(PREF_PHONE_NUMBER, PREF_PHONE_NUMBER_DEFAULT_VALUE);
	}
	
	public static final String PREF_AUTO_EDIT = "PREF_AUTO_EDIT";
	
	public static final boolean PREF_AUTO_EDIT_DEFAULT_VALUE = false;
	
	/**
	 * @return the 是否自动进入编辑模式
	 */
	public boolean getAutoEdit() {
		return getBooleanPreference(PREF_AUTO_EDIT, PREF_AUTO_EDIT_DEFAULT_VALUE);
	}

	/**
	 * @param autoEdit the 是否自动进入编辑模式 to set
	 */
	public void setAutoEdit(boolean autoEdit) {
		setBooleanPreference(PREF_AUTO_EDIT, autoEdit);
	}
	
	public static final String PREF_SYNC_AUTO_DELETE_INBOX = "PREF_SYNC_AUTO_DELETE_INBOX";
	
	public static final boolean PREF_SYNC_AUTO_DELETE_INBOX_DEFAULT_VALUE = false;

	/**
	 * @return the pref_sync_auto_delete_inbox
	 */
	public boolean getSyncAutoDeleteInbox() {
		return getBooleanPreference(PREF_SYNC_AUTO_DELETE_INBOX, PREF_SYNC_AUTO_DELETE_INBOX_DEFAULT_VALUE);
	}

	/**
	 * @param syncAutoDeleteInbox the pref_sync_auto_delete_inbox to set
	 */
	public void setSyncAutoDeleteInbox(boolean syncAutoDeleteInbox) {
		setBooleanPreference(
				PREF_SYNC_AUTO_DELETE_INBOX, 
				syncAutoDeleteInbox
		);
	}
	
	public static final String PREF_PUB_RENDER_TEXT_SIZE = "PREF_PUB_RENDER_TEXT_SIZE";
	
	/**
	 * Text size codes are 0, 1 and 2 for small, medium and big. setPubRenderTextSize stores any
	 * int without checking this range.
	 */
	public static final int PREF_PUB_RENDER_TEXT_SIZE_VALUE_SMALL = 0;
	public static final int PREF_PUB_RENDER_TEXT_SIZE_VALUE_MEDIUM = 1;
	public static final int PREF_PUB_RENDER_TEXT_SIZE_VALUE_BIG = 2;
	
	public static final int PREF_PUB_RENDER_TEXT_SIZE_DEFAULT_VALUE = 0;
	
	/**
	 * 获取阅读期刊时的正文字体大小设置
	 * @return the pref_pub_render_text_size
	 */
	public int getPubRenderTextSize() {
		return getIntPreference(
				PREF_PUB_RENDER_TEXT_SIZE, 
				PREF_PUB_RENDER_TEXT_SIZE_DEFAULT_VALUE
		);
	}

	/**
	 * 设置阅读期刊时的正文字体大小
	 * @param pubRenderTextSize the pref_pub_render_text_size to set
	 */
	public void setPubRenderTextSize(int pubRenderTextSize) {
		setIntPreference(PREF_PUB_RENDER_TEXT_SIZE, pubRenderTextSize);
	}
	
	public static final String PREF_PERIOD_PUB_LIST_LAST_UPDATE_TIME 
		= "PREF_PERIOD_PUB_LIST_LAST_UPDATE_TIME";
	
	/**
	 * 先用int型的
	 */
	public static final String PREF_PUB_LIST_TYPE = "PREF_PUB_LIST_TYPE";
	
	/**
	 * List type codes stored under PREF_PUB_LIST_TYPE: 0 for the pub list and 1 for the category
	 * view, with 0 as the default.
	 */
	public static final int PREF_PUB_LIST_TYPE_VALUE_PUB_LIST = 0;  
	
	public static final int PREF_PUB_LIST_TYPE_VALUE_CATEGORY = 1;
    
	public static final int PREF_PUB_LIST_TYPE_DEFAULT_VALUE = PREF_PUB_LIST_TYPE_VALUE_PUB_LIST;
	
	public int getPubListType(){
		return getIntPreference(PREF_PUB_LIST_TYPE, PREF_PUB_LIST_TYPE_DEFAULT_VALUE);
	}
	
	public void setPubListType(int state){
		setIntPreference(PREF_PUB_LIST_TYPE, state);
	}
	
	public static final String PREF_PUB_ORDER_TYPE = "PREF_PUB_ORDER_TYPE";
	
	/**
	 * Sort codes come in descending/ascending pairs: date (0, 1), pub name (2, 3) and pub read (4,
	 * 5). The default 0 is date descending, and setPubOrderType stores any int unchecked.
	 */
	public static final int PREF_PUB_ORDER_TYPE_VALUE_DATE_DESC = 0;  
    public static final int PREF_PUB_ORDER_TYPE_VALUE_DATE_ASC = 1;  
    public static final int PREF_PUB_ORDER_TYPE_VALUE_PUB_NAME_DESC = 2;  
    public static final int PREF_PUB_ORDER_TYPE_VALUE_PUB_NAME_ASC = 3; 
    public static final int PREF_PUB_ORDER_TYPE_VALUE_PUB_READ_DESC = 4;  
    public static final int PREF_PUB_ORDER_TYPE_VALUE_PUB_READ_ASC = 5;    
    
	public static final int PREF_PUB_ORDER_TYPE_DEFAULT_VALUE = PREF_PUB_ORDER_TYPE_VALUE_DATE_DESC;
	
	public int getPubOrderType(){
		return getIntPreference(PREF_PUB_ORDER_TYPE, PREF_PUB_ORDER_TYPE_DEFAULT_VALUE);
	}
	
	public void setPubOrderType(int state){
		setIntPreference(PREF_PUB_ORDER_TYPE, state);
	}
	/**
	 * 该偏好值保存了
	 * 已下载过不在已下载列表中的期刊
	 * 已在下载排队中的期刊ID
	 */
	public static final String PREF_PERIOD_PUB_HAS_DOWNLOAD_LIST 
		= "PREF_PERIOD_PUB_HAS_DOWNLOAD_LIST";
	
	/**
	 * The stored key text is "PREF_IMAGE_FIT_SCREEN", not the constant's own name, and values
	 * already saved live under that text.
	 */
	public static final String PREF_IMAGE_WIDTH_FIT_SCREEN 
		= "PREF_IMAGE_FIT_SCREEN";
	
	public static final boolean PREF_IMAGE_WIDTH_FIT_SCREEN_DEFAULT_VALUE 
		= true;
	
	/**
	 * 是否要求正文中的图片宽度适应屏幕宽度
	 */
	public boolean isImageWidthFitScreen(){
		return getBooleanPreference(
				PREF_IMAGE_WIDTH_FIT_SCREEN, 
				PREF_IMAGE_WIDTH_FIT_SCREEN_DEFAULT_VALUE
		);
	}
	
	/**
	 * 设置是否要求正文中的图片宽度适应屏幕宽度
	 */
	public void setImageWidthFitScreen(boolean v){
		setBooleanPreference(
				PREF_IMAGE_WIDTH_FIT_SCREEN, 
				v
		);
	}
	
	public static final String PREF_NOTIFICATION_SOUND_ON_OFF = "PREF_NOTIFICATION_SOUND_ON_OFF";

	/**
	 * Makes isNotificationSoundOn return true when nothing is stored.
	 */
	public static final boolean PREF_NOTIFICATION_SOUND_ON = true;//默认打开声音提醒
	
	public boolean isNotificationSoundOn(){
		return getBooleanPreference(
				PREF_NOTIFICATION_SOUND_ON_OFF, 
				PREF_NOTIFICATION_SOUND_ON
		);
	}
	
	public void setNotificationSoundOn(boolean v){
		setBooleanPreference(
				PREF_NOTIFICATION_SOUND_ON_OFF, 
				v
		);
	}
	
	public static final String PREF_PERIOD_PUB_READ_REGIST_NUMBER 
		= "PREF_PERIOD_PUB_READ_REGIST_NUMBER";
	
	/**
	 * With a false default, a fresh install reads as not registered until setRegistOnServer(true)
	 * is called.
	 */
	public static final String PREF_IS_REGIST_ON_SERVER_KEY = "PREF_IS_REGIST_ON_SERVER_KEY";
	
	public static final boolean PREF_IS_REGIST_ON_SERVER_DEFAULT_VALUE = false;
	
	public static final String PREF_ORDER_INFO_LAST_UPDATE_TIME = "PREF_ORDER_INFO_LAST_UPDATE_TIME";

	public boolean isFloatPageButtonShow(){
		return getBooleanPreference(
				PREF_FLOAT_PAGE_BUTTON_SHOW_OR_NOT, 
				PREF_FLOAT_PAGE_BUTTON_SHOW
		);
	}
	
	public void setFloatPageButtonShow(boolean v){
		setBooleanPreference(
				PREF_FLOAT_PAGE_BUTTON_SHOW_OR_NOT, 
				v
		);
	}
	
	public boolean isFloatPageButtonShowRight(){
		return getBooleanPreference(
				PREF_FLOAT_PAGE_BUTTON_SHOW_RIGHT_OR_NOT, 
				PREF_FLOAT_PAGE_BUTTON_SHOW_RIGHT
		);
	}
	
	public void setFloatPageButtonShowPosition(boolean isRight){
		setBooleanPreference(
				PREF_FLOAT_PAGE_BUTTON_SHOW_RIGHT_OR_NOT, 
				isRight
		);
	}
	
	public boolean isRegistOnServer(){
		return getBooleanPreference(
				PREF_IS_REGIST_ON_SERVER_KEY, 
				PREF_IS_REGIST_ON_SERVER_DEFAULT_VALUE
		);
	}
	
	public void setRegistOnServer(boolean isRegist){
		setBooleanPreference(
				PREF_IS_REGIST_ON_SERVER_KEY, 
				isRegist
		);
	}
	
	/**
	 * 默认同步
	 */
	public static final String PREF_STARTUP_SYNC_MMS_COUNT = "PREF_STARTUP_SYNC_MMS_COUNT";
	
	/**
	 * Returned by getStartupSyncMMSCount when no count has been stored.
	 */
	public static final int PREF_STARTUP_SYNC_MMS_COUNT_DEFAULT_VALUE = 20;

	public int getStartupSyncMMSCount(){
		return getIntPreference(
				PREF_STARTUP_SYNC_MMS_COUNT, 
				PREF_STARTUP_SYNC_MMS_COUNT_DEFAULT_VALUE
		);
	}
	
	public void setStartupSyncMMSCount(int v){
		setIntPreference(
				PREF_STARTUP_SYNC_MMS_COUNT, 
				v
		);
	}

	public static final String PREF_DEVICE_MODEL_STORE = "PREF_DEVICE_MODEL_STORE";
	
	public void setDeviceModel(String deviceModel){
		setStringPreference(PREF_DEVICE_MODEL_STORE, deviceModel);
	}
	
	public String getDeviceModel(){
		// Returns an empty string, not null, when no model has been saved, unlike getPhoneNumber,
		// which returns null.
		return getStringPreference(PREF_DEVICE_MODEL_STORE, "");
	}
	
	/**
	 * 偏好文件名字
	 */
	private static String PREFERENCES_NAME = "Heliar_Preferences";
	
	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static Preferences preferences = null;

	private Context context;

	private Preferences(Context context) {
		this.context = context;
	}
	
	/**
	 * Only the first call's context is kept. Contexts passed later are ignored, so all callers
	 * share one instance whatever context they pass.
	 */
	public static Preferences getInstance(Context context){
		if (preferences == null) {
			preferences = new Preferences(context);
		}
		return preferences;
	}
	
	public String getStringPreference(String key, String defaultValue){
		// Every accessor opens the file named by PREFERENCES_NAME. Android caches the
		// SharedPreferences object per name within a process, so looking it up on every call
		// returns the same object.
		SharedPreferences preferences = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
		return preferences.getString(key, defaultValue);
	}

	public int getIntPreference(String key, int defaultValue){
		SharedPreferences preferences = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
		// Android's typed getters throw ClassCastException when a key holds a value of another
		// type, so each key must always be written and read with the same type.
		return preferences.getInt(key, defaultValue);
	}

	public boolean getBooleanPreference(String key, boolean defaultValue) {
		SharedPreferences preferences = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
		return preferences.getBoolean(key, defaultValue);
	}
	
	/**
	 * Returns defaultValue when the key is absent, as the other generic getters do.
	 */
	public long getLongPreferences(String key, long defaultValue) {
		SharedPreferences preferences = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
		return preferences.getLong(key, defaultValue);
	}

	public void setStringPreference(String key, String value) {
		SharedPreferences settings = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		// commit writes to disk synchronously on the calling thread and returns whether it
		// succeeded; each setter here discards that result.
		editor.commit();
	}

	public void setIntPreference(String key, int value) {
		SharedPreferences settings = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public void setBooleanPreference(String key, boolean value) {
		SharedPreferences settings = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(key, value);
		editor.commit();

	}

	public void setLongPreference(String key, long value) {
		SharedPreferences settings = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(key, value);
		editor.commit();
	}

}
