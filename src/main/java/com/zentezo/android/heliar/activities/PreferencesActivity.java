/*
 * Shows a scrollable list of preference editors, each backed by the shared Preferences store, and
 * writes their values back when the screen is paused. On every resume initPreferences rebuilds the
 * list of PreferenceView rows in a fixed order and drawView puts them into the root layout, so
 * each visit re-reads the stored values; onPause then calls savePreference on each row. Two static
 * fields let other code learn whether the publication order changed during the last save. An
 * unregistration row, built only when the account is registered on the server, posts to a
 * configured URL on a worker thread and reports back through a main-thread Handler that toasts the
 * result and drops the row on success.
 */
package com.zentezo.android.heliar.activities;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zentezo.android.heliar.Heliar;
import com.zentezo.android.heliar.R;
import com.zentezo.android.heliar.preferences.Preferences;
import com.zentezo.android.heliar.ui.BooleanPreferenceView;
import com.zentezo.android.heliar.ui.ComplexPreferenceView;
import com.zentezo.android.heliar.ui.LabelPreferenceView;
import com.zentezo.android.heliar.ui.PreferenceView;
import com.zentezo.android.heliar.ui.widget.FloatMenu;
import com.zentezo.android.heliar.ui.widget.FloatMenuItem;
import com.zentezo.android.heliar.utils.Configuration;
import com.zentezo.android.heliar.utils.ContextFactory;
import com.zentezo.android.heliar.utils.HeliarUtils;
import com.zentezo.android.heliar.utils.HttpUtils;
import com.zentezo.android.heliar.weather.WeatherCity;
import com.zentezo.android.heliar.weather.WeatherManager;
import com.zentezo.android.heliar.weather.WeatherProvince;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;

public class PreferencesActivity extends Activity {

	public static final String INTENT_EXTRA_WEATHER_REFRESH = "INTENT_EXTRA_WEATHER_REFRESH";

	/**
	 * Set on each save of the order-type row by comparing the checked radio id against checkedId.
	 * Being static, it outlives this activity instance until restoreOrderTypeState clears it.
	 */
	private static boolean isOrderTypeCheckChanged = false;

	/**
	 * Radio id that matched the stored order type when the order row was last initialised. It
	 * stays -1 until then, and keeps its previous value if the stored type matches no case.
	 */
	private static int checkedId = -1;

	/**
	 * the preference view list which will display on screen.
	 */
	private List<PreferenceView> preferenceViews = new LinkedList<PreferenceView>();

	private BooleanPreferenceView imageFitScreenPreference;
	private BooleanPreferenceView syncDeleteInboxPreference;
	private BooleanPreferenceView autoEditPreference;
	private BooleanPreferenceView notificationSoundOnPreference;
	private ComplexPreferenceView fontSizePreference;
	private ComplexPreferenceView deviceModelPreference;
	private ComplexPreferenceView weatherPreference;
	private ComplexPreferenceView pubOrderTypePreference;
	private ComplexPreferenceView floatPageButtonPreference;
	/**
	 * Each row is also kept in its own field; the handler uses labelPreferenceView to find the
	 * unregistration row in preferenceViews and remove it.
	 */
	private LabelPreferenceView labelPreferenceView;
	/**
	 * Message codes the worker thread sends to mHandler; handleMessage ignores any other code.
	 */
	private static final int UN_REG_SUCCESS = 100;
	private static final int UN_REG_FAILED = 101;
	/**
	 * Written by the worker thread running unRegistTel and read there right after the post; it is
	 * reset to null before each request.
	 */
	private HttpResponse mResponse;
	/**
	 * Looked up from Configuration only while still empty, so the first non-empty value is kept
	 * for the life of the activity.
	 */
	private String mUnRegistUrl;
	/**
	 * Created while the activity is constructed on the main thread, so its messages are handled
	 * there; this lets the worker thread trigger toasts and view redraws, which must run on that
	 * thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case UN_REG_SUCCESS:
				Toast.makeText(PreferencesActivity.this, R.string.un_reg_success, Toast.LENGTH_SHORT).show();
				PeriodReadActivity.clearCache();
				// The row exists only if registration held when initPreferences last ran; after
				// removal drawView rebuilds the layout from the shorter list.
				if ((labelPreferenceView != null) && preferenceViews.contains(labelPreferenceView)) {
					preferenceViews.remove(labelPreferenceView);
					drawView();
				}
				break;
			case UN_REG_FAILED:
				Toast.makeText(PreferencesActivity.this, R.string.un_reg_failed, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Keeps the unregister row from starting overlapping requests: set before the post, cleared
	 * once doPost returns or throws, and read on the main thread by the row's click listener.
	 */
	private boolean isUnReg = false;
	/**
	 * Runs on a thread started from the confirm dialog. It does nothing unless a registration
	 * phone number is stored, and posts only when mUnRegistUrl is non-empty.
	 */
	private Runnable unRegistTel = new Runnable() {
		@Override
		public void run() {
			String phoneNumber = Preferences.getInstance(ContextFactory.getInstance()).getStringPreference(
					"PREF_PERIOD_PUB_READ_REGIST_NUMBER", "");
			if (!TextUtils.isEmpty(phoneNumber)) {
				isUnReg = true;
				if (!TextUtils.isEmpty(mUnRegistUrl)) {
					Map<String, Object> header = new HashMap<String, Object>();
					// Headers carry the platform release, client version and channel, plus the
					// stored phone number and the device IMEI; the request body is null.
					header.put("user-agent", "android " + Build.VERSION.RELEASE);
					header.put("clientVer", HeliarUtils.getVersion());
					header.put("channel", HeliarUtils.getChannel());
					header.put("x-up-calling-line-id", phoneNumber);
					header.put("x-uid", Heliar.deviceIMEI);
					// A failed request leaves no response, which the switch below reports once.
					mResponse = null;
					try {
						mResponse = HttpUtils.doPost(mUnRegistUrl, header, null);
					} catch (ClientProtocolException e) {
						// Network and protocol errors are only logged; mResponse then stays null
						// and the request counts as failed below.
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					isUnReg = false;
					Log.d("ResponseEntity", "ResponseEntity(UnReg):" + mResponse);
					// -1 stands for no response and falls to the default branch. Only HTTP 200
					// counts as success: a 201 or a 404, for example, sends UN_REG_FAILED.
					int statusCode = -1;
					if (mResponse != null) {
						statusCode = mResponse.getStatusLine().getStatusCode();
					}
					switch (statusCode) {
					case HttpStatus.SC_OK:
						// The result goes out as a message instead of being shown here, because
						// this code runs off the main thread.
						Message msg = mHandler.obtainMessage(UN_REG_SUCCESS);
						mHandler.sendMessage(msg);
						break;
					default:
						msg = mHandler.obtainMessage(UN_REG_FAILED);
						mHandler.sendMessage(msg);
						break;
					}
				}
			}
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since window features cannot be requested once content
		// has been set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Rows are not built here; onResume builds and draws them so stored values are re-read
		// every time the screen returns.
		this.setContentView(R.layout.heliar_ui_preferences);
	}

	/**
	 * Initialization prefereces ,every preference will be displayed in UI.
	 */
	private void initPreferences() {
		if (TextUtils.isEmpty(mUnRegistUrl)) {
			mUnRegistUrl = Configuration.getInstance().getConfiguration("period.server.account.unregist");
		}
		// Clearing first keeps repeated resumes from stacking duplicate rows; every row object is
		// recreated below.
		preferenceViews.clear();
		// device model
		String deviceModel = Preferences.getInstance(this).getDeviceModel();
		// Falls back to the model HeliarUtils reports when nothing has been stored yet.
		if(TextUtils.isEmpty(deviceModel))
			deviceModel = HeliarUtils.getDeviceModel();
		deviceModelPreference = new ComplexPreferenceView(this, ContextFactory.getInstance().getString(R.string.device_model), deviceModel) {

			@Override
			public int getPreferenceContentLayoutId() {
				return R.layout.heliar_ui_preference_device_model;
			}

			@Override
			public void initPreference() {
				View contentView = this.getContentView();
				final TextView deviceModelDesc = (TextView) contentView.findViewById(R.id.device_model_desc);
				deviceModelDesc.setText(this.resPreDescription);
				final EditText userInputDeviceModel = (EditText) contentView.findViewById(R.id.user_input_device_model);
				userInputDeviceModel.setHint(resPreDescription);
				Button setDeviceModelOnServer = (Button) contentView.findViewById(R.id.set_device_model_on_server);
				setDeviceModelOnServer.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// An empty entry leaves the shown and stored model unchanged; the toast
						// appears either way.
						String model = userInputDeviceModel.getText().toString();
						if (!TextUtils.isEmpty(model)) {
							deviceModelDesc.setText(model);
							setResPreStringDescription(model);
							// The model is stored at click time, so this row's savePreference has
							// nothing to write.
							Preferences.getInstance(PreferencesActivity.this).setDeviceModel(model);
						}
						Toast.makeText(PreferencesActivity.this, R.string.device_model_has_upload, Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void savePreference() {
			}

		};
		preferenceViews.add(deviceModelPreference);

		// image fit screen
		imageFitScreenPreference = new BooleanPreferenceView(this, R.string.preference_item_title_image_fit_screen,
				R.string.preference_item_desc_image_fit_screen) {

			@Override
			public void initPreference() {
				// Checkbox mirrors the stored fit-to-width flag on init and writes it back on
				// pause.
				CheckBox imageFitScreenPreferenceView = this.getBooleanPreferenceValueView();
				imageFitScreenPreferenceView.setChecked(Preferences.getInstance(PreferencesActivity.this).isImageWidthFitScreen());
			}

			@Override
			public void savePreference() {
				Preferences.getInstance(PreferencesActivity.this).setImageWidthFitScreen(this.getBooleanPreferenceValueView().isChecked());
			}

		};
		preferenceViews.add(imageFitScreenPreference);

		// font size.
		fontSizePreference = new ComplexPreferenceView(this, R.string.preference_item_title_pub_render_font_size,
				R.string.preference_item_desc_pub_render_font_size) {

			@Override
			public int getPreferenceContentLayoutId() {
				return R.layout.heliar_ui_preference_item_font_size;
			}

			@Override
			public void initPreference() {
				View contentView = this.getContentView();
				// Medium is the starting choice, so a stored size matching none of the three
				// constants still checks the medium button.
				RadioButton fontRadioButton = (RadioButton) contentView.findViewById(R.id.preference_item_font_size_medium);
				int fontSize = Preferences.getInstance(PreferencesActivity.this).getPubRenderTextSize();
				switch (fontSize) {
				case Preferences.PREF_PUB_RENDER_TEXT_SIZE_VALUE_SMALL:
					fontRadioButton = (RadioButton) contentView.findViewById(R.id.preference_item_font_size_small);
					break;
				case Preferences.PREF_PUB_RENDER_TEXT_SIZE_VALUE_MEDIUM:
					break;
				case Preferences.PREF_PUB_RENDER_TEXT_SIZE_VALUE_BIG:
					fontRadioButton = (RadioButton) contentView.findViewById(R.id.preference_item_font_size_big);
					break;
				default:
					break;
				}
				fontRadioButton.setChecked(true);
			}

			@Override
			public void savePreference() {
				View contentView = this.getContentView();
				RadioGroup radioGroup = (RadioGroup) contentView.findViewById(R.id.preferece_item_font_size);
				// With no button checked the id is -1, which matches no case and leaves the stored
				// size as it was.
				int radioButtonId = radioGroup.getCheckedRadioButtonId();
				switch (radioButtonId) {
				case R.id.preference_item_font_size_small:
					Preferences.getInstance(PreferencesActivity.this).setPubRenderTextSize(Preferences.PREF_PUB_RENDER_TEXT_SIZE_VALUE_SMALL);
					break;
				case R.id.preference_item_font_size_medium:
					Preferences.getInstance(PreferencesActivity.this).setPubRenderTextSize(Preferences.PREF_PUB_RENDER_TEXT_SIZE_VALUE_MEDIUM);
					break;
				case R.id.preference_item_font_size_big:
					Preferences.getInstance(PreferencesActivity.this).setPubRenderTextSize(Preferences.PREF_PUB_RENDER_TEXT_SIZE_VALUE_BIG);
					break;
				default:
					break;
				}
			}

		};
		preferenceViews.add(fontSizePreference);
		// auto sync delete inbox to server.
		syncDeleteInboxPreference = new BooleanPreferenceView(this, R.string.preference_item_title_sync_delete_inbox,
				R.string.preference_item_desc_sync_delete_inbox) {

			@Override
			public void initPreference() {
				CheckBox syncDeleteInboxPreferenceView = this.getBooleanPreferenceValueView();
				syncDeleteInboxPreferenceView.setChecked(Preferences.getInstance(PreferencesActivity.this).getSyncAutoDeleteInbox());
			}

			@Override
			public void savePreference() {
				Preferences.getInstance(PreferencesActivity.this).setSyncAutoDeleteInbox(this.getBooleanPreferenceValueView().isChecked());
			}

		};
		preferenceViews.add(syncDeleteInboxPreference);
		// Weather
		weatherPreference = new ComplexPreferenceView(this, R.string.preference_item_title_weather, R.string.preference_item_desc_weather) {

			// Weather row: the user picks a province, then a city in it. These fields hold the
			// loaded map and the current choice between initPreference and savePreference;
			// provinceNumber and regionNumber start from the stored keys and change with each menu
			// pick.
			Map<String, WeatherProvince> weatherProvinces;
			String provinceNumber;
			String regionNumber;
			Button provinceButton;
			Button regionButton;

			@Override
			public int getPreferenceContentLayoutId() {
				return R.layout.heliar_ui_preference_item_weather;
			}

			@Override
			public void initPreference() {
				weatherProvinces = WeatherManager.getWeatherCities(PreferencesActivity.this);
				provinceNumber = Preferences.getInstance(PreferencesActivity.this).getProvinceNumber();
				regionNumber = Preferences.getInstance(PreferencesActivity.this).getRegionNumber();
				provinceButton = (Button) this.getContentView().findViewById(R.id.weatherProvince);
				regionButton = (Button) this.getContentView().findViewById(R.id.weatherRegion);
				// Precondition: the stored province key must exist in the loaded map and its city
				// map must hold the stored region key.
				provinceButton.setText(weatherProvinces.get(provinceNumber).getProvinceName());
				regionButton.setText(weatherProvinces.get(provinceNumber).getWeatherCity(regionNumber).getRegionName());
				provinceButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						FloatMenu provinceListMenu = new FloatMenu(PreferencesActivity.this, R.style.dialogStyle);
						provinceListMenu.setTitle(R.string.preference_item_weather_province);
						// Menu items are added in keySet iteration order, and the click handler
						// maps a position back to a key through keySet().toArray() of the same
						// map, so the two line up only while the map is unchanged in between.
						// Example: tapping the third item selects toArray()[2].
						Set<String> provinceNumbers = weatherProvinces.keySet();
						for (String provinceNumber : provinceNumbers) {
							WeatherProvince province = weatherProvinces.get(provinceNumber);
							provinceListMenu.addMenuItem(new FloatMenuItem(province.getProvinceName()));
						}
						provinceListMenu.setClickListener(new FloatMenu.FloatMenuItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
								Set<String> provinceNumbers = weatherProvinces.keySet();
								// Assigns the row's provinceNumber field, not the loop variable of
								// the same name used to build the menu.
								provinceNumber = (String) provinceNumbers.toArray()[position];
								WeatherProvince province = weatherProvinces.get(provinceNumber);
								provinceButton.setText(province.getProvinceName());
								// Changing province resets the city to the first key of that
								// province's city map, so a city from the old province is never
								// saved with the new one.
								regionNumber = (String) province.getCities().keySet().toArray()[0];
								regionButton.setText(province.getWeatherCity(regionNumber).getRegionName());
							}
						});
						provinceListMenu.show();
					}
				});
				regionButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						FloatMenu regionListMenu = new FloatMenu(PreferencesActivity.this, R.style.dialogStyle);
						regionListMenu.setTitle(R.string.preference_item_weather_region);
						// Lists the cities of the currently selected province, which a province
						// pick may have changed since init.
						Map<String, WeatherCity> weatherCitis = weatherProvinces.get(provinceNumber).getCities();
						Set<String> regionNumbers = weatherCitis.keySet();
						for (String regionNumber : regionNumbers) {
							regionListMenu.addMenuItem(new FloatMenuItem(weatherCitis.get(regionNumber).getRegionName()));
						}
						regionListMenu.setClickListener(new FloatMenu.FloatMenuItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
								Map<String, WeatherCity> weatherCitis = weatherProvinces.get(provinceNumber).getCities();
								Set<String> regionNumbers = weatherCitis.keySet();
								// Same position-to-key mapping as for provinces, over the selected
								// province's city map.
								regionNumber = (String) regionNumbers.toArray()[position];
								regionButton.setText(weatherCitis.get(regionNumber).getRegionName());
							}
						});
						regionListMenu.show();
					}
				});
			}

			@Override
			public void savePreference() {
				// Both numbers are written on every pause, even when the user picked nothing.
				Preferences.getInstance(PreferencesActivity.this).setProvinceNumber(provinceNumber);
				Preferences.getInstance(PreferencesActivity.this).setRegionNumber(regionNumber);
			}

		};
		preferenceViews.add(weatherPreference);
		// Auto Edit
		autoEditPreference = new BooleanPreferenceView(this, R.string.preference_item_title_auto_edit,
				R.string.preference_item_desc_auto_edit) {

			@Override
			public void initPreference() {
				// Checkbox mirrors the stored auto-edit flag on init and writes it back on pause.
				CheckBox syncDeleteInboxPreferenceView = this.getBooleanPreferenceValueView();
				syncDeleteInboxPreferenceView.setChecked(Preferences.getInstance(PreferencesActivity.this).getAutoEdit());
			}

			@Override
			public void savePreference() {
				Preferences.getInstance(PreferencesActivity.this).setAutoEdit(this.getBooleanPreferenceValueView().isChecked());
			}

		};
		preferenceViews.add(autoEditPreference);
		// notification sound on.
		int notificationDesc = R.string.preference_item_notification_sound_on;
		if (!Preferences.getInstance(this).isNotificationSoundOn()) {
			notificationDesc = R.string.preference_item_notification_sound_off;
		}
		notificationSoundOnPreference = new BooleanPreferenceView(this, R.string.preference_item_title_notification_sound, notificationDesc) {

			@Override
			public void savePreference() {
				Preferences.getInstance(PreferencesActivity.this).setNotificationSoundOn(this.getBooleanPreferenceValueView().isChecked());
			}

			@Override
			public void initPreference() {
				// The listener is attached before setChecked, so loading the stored value also
				// updates the description whenever it changes the box's state.
				this.getBooleanPreferenceValueView().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							setResPreferenceDescription(R.string.preference_item_notification_sound_on);
						} else {
							setResPreferenceDescription(R.string.preference_item_notification_sound_off);

						}
					}

				});
				this.getBooleanPreferenceValueView().setChecked(Preferences.getInstance(PreferencesActivity.this).isNotificationSoundOn());
			}

		};
		preferenceViews.add(notificationSoundOnPreference);

		// pub order type
		pubOrderTypePreference = new ComplexPreferenceView(this, R.string.preference_item_title_pub_order_type,
				R.string.preference_item_desc_pub_order_type) {

			@Override
			public int getPreferenceContentLayoutId() {
				return R.layout.heliar_ui_preference_item_order_type;
			}

			@Override
			public void initPreference() {
				View orderTypeView = this.getContentView();
				// Date ascending is the starting choice, used when the stored type matches no
				// case; checkedId is then left as it was.
				RadioButton radioButton = (RadioButton) orderTypeView.findViewById(R.id.preference_item_pub_list);
				int preferenceOrderType = Preferences.getInstance(PreferencesActivity.this).getPubOrderType();
				switch (preferenceOrderType) {
				case Preferences.PREF_PUB_ORDER_TYPE_VALUE_DATE_ASC:
					radioButton = (RadioButton) orderTypeView.findViewById(R.id.preference_item_pub_list);
					// Recording the id gives savePreference a baseline: if the stored type is date
					// descending, checkedId becomes pub_list_desc, and if the user then checks
					// category_list, the next save sets isOrderTypeCheckChanged to true.
					checkedId = R.id.preference_item_pub_list;
					break;
				case Preferences.PREF_PUB_ORDER_TYPE_VALUE_DATE_DESC:
					radioButton = (RadioButton) orderTypeView.findViewById(R.id.preference_item_pub_list_desc);
					checkedId = R.id.preference_item_pub_list_desc;
					break;
				case Preferences.PREF_PUB_ORDER_TYPE_VALUE_PUB_NAME_ASC:
					radioButton = (RadioButton) orderTypeView.findViewById(R.id.preference_item_category_list);
					checkedId = R.id.preference_item_category_list;
					break;
				case Preferences.PREF_PUB_ORDER_TYPE_VALUE_PUB_NAME_DESC:
					radioButton = (RadioButton) orderTypeView.findViewById(R.id.preference_item_category_list_desc);
					checkedId = R.id.preference_item_category_list_desc;
					break;
				case Preferences.PREF_PUB_ORDER_TYPE_VALUE_PUB_READ_ASC:
					radioButton = (RadioButton) orderTypeView.findViewById(R.id.preference_item_readflag_list);
					checkedId = R.id.preference_item_readflag_list;
					break;
				case Preferences.PREF_PUB_ORDER_TYPE_VALUE_PUB_READ_DESC:
					radioButton = (RadioButton) orderTypeView.findViewById(R.id.preference_item_readflag_list_desc);
					checkedId = R.id.preference_item_readflag_list_desc;
					break;
				default:
					break;
				}
				radioButton.setChecked(true);
			}

			@Override
			public void savePreference() {
				View contentView = this.getContentView();
				RadioGroup radioGroup = (RadioGroup) contentView.findViewById(R.id.preferece_item_order_type);
				int checkId = radioGroup.getCheckedRadioButtonId();
				Log.i("Heliar-Log", "checkedId:" + checkedId + ", checkId:" + checkId);
				// Equal ids give false, which overwrites a true left by an earlier save that
				// nobody has cleared yet.
				isOrderTypeCheckChanged = checkedId != checkId;
				// Radio id to stored code: pub_list=1, pub_list_desc=0, category_list=3,
				// category_list_desc=2, readflag_list=5, readflag_list_desc=4, as initPreference
				// maps them back. For any other stored code it checks pub_list and leaves checkedId
				// unchanged.
				switch (checkId) {
				case R.id.preference_item_pub_list:
					Preferences.getInstance(PreferencesActivity.this).setPubOrderType(Preferences.PREF_PUB_ORDER_TYPE_VALUE_DATE_ASC);
					break;
				case R.id.preference_item_pub_list_desc:
					Preferences.getInstance(PreferencesActivity.this).setPubOrderType(Preferences.PREF_PUB_ORDER_TYPE_VALUE_DATE_DESC);
					break;
				case R.id.preference_item_category_list:
					Preferences.getInstance(PreferencesActivity.this).setPubOrderType(Preferences.PREF_PUB_ORDER_TYPE_VALUE_PUB_NAME_ASC);
					break;
				case R.id.preference_item_category_list_desc:
					Preferences.getInstance(PreferencesActivity.this).setPubOrderType(Preferences.PREF_PUB_ORDER_TYPE_VALUE_PUB_NAME_DESC);
					break;
				case R.id.preference_item_readflag_list:
					Preferences.getInstance(PreferencesActivity.this).setPubOrderType(Preferences.PREF_PUB_ORDER_TYPE_VALUE_PUB_READ_ASC);
					break;
				case R.id.preference_item_readflag_list_desc:
					Preferences.getInstance(PreferencesActivity.this).setPubOrderType(Preferences.PREF_PUB_ORDER_TYPE_VALUE_PUB_READ_DESC);
					break;

				default:
					// An unchecked group (-1) or an unexpected id only logs and keeps the stored
					// type; isOrderTypeCheckChanged has already been set above.
					Log.e("Heliar-Log", "------>Unknow checkId (" + checkId + ")," + "please check the orderTypeView checkBox.");
					break;
				}
			}
		};
		preferenceViews.add(pubOrderTypePreference);
		//float page button
		this.floatPageButtonPreference = new ComplexPreferenceView(this, R.string.preference_item_float_page_button_setting,
				R.string.preference_item_float_page_button_setting_desc) {

			@Override
			public int getPreferenceContentLayoutId() {
				return R.layout.heliar_ui_preference_item_float_page_button;
			}

			@Override
			public void initPreference() {
				// Float page button row: visibility is stored on pause, while the left or right
				// position is written as soon as it changes.
				View contentView = this.getContentView();
				final TextView floatPageButtonShowTitle = (TextView) contentView.findViewById(R.id.floatPageButtonShowTitle);
				int floatPageButtonShowDesc = R.string.preference_item_float_page_button_show;
				if (!Preferences.getInstance(PreferencesActivity.this).isFloatPageButtonShow()) {
					floatPageButtonShowDesc = R.string.preference_item_float_page_button_hiden;
				}
				floatPageButtonShowTitle.setText(floatPageButtonShowDesc);
				RadioGroup floatPageButtonShowPosition = (RadioGroup) contentView.findViewById(R.id.floatPageButtonShowPosition);
				int radioCheckedId = R.id.floatPageButtonShowRight;
				if (!Preferences.getInstance(PreferencesActivity.this).isFloatPageButtonShowRight()) {
					radioCheckedId = R.id.floatPageButtonShowLeft;
				}
				// Attached before check() below, so the initial check can fire it and write the
				// stored position back unchanged. Inside this listener checkedId is the parameter,
				// not the static field used by the order row.
				floatPageButtonShowPosition.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
						case R.id.floatPageButtonShowRight:
							Preferences.getInstance(PreferencesActivity.this).setFloatPageButtonShowPosition(true);
							break;
						case R.id.floatPageButtonShowLeft:
							Preferences.getInstance(PreferencesActivity.this).setFloatPageButtonShowPosition(false);
							break;
						}
					}
				});
				floatPageButtonShowPosition.check(radioCheckedId);
				CheckBox floatPageButtonShow = (CheckBox) contentView.findViewById(R.id.floatPageButtonShow);
				// The title follows the box live; the visibility flag itself is stored only in
				// savePreference.
				floatPageButtonShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(isChecked){
							floatPageButtonShowTitle.setText(R.string.preference_item_float_page_button_show);
						}else{
							floatPageButtonShowTitle.setText(R.string.preference_item_float_page_button_hiden);
						}
					}
				});
				floatPageButtonShow.setChecked(Preferences.getInstance(PreferencesActivity.this).isFloatPageButtonShow());
			}

			@Override
			public void savePreference() {
				CheckBox floatPageButtonShow = (CheckBox) this.getContentView().findViewById(R.id.floatPageButtonShow);
				Preferences.getInstance(PreferencesActivity.this).setFloatPageButtonShow(floatPageButtonShow.isChecked());
			}
		};
		preferenceViews.add(floatPageButtonPreference);
		// un regist
		if (Preferences.getInstance(this).isRegistOnServer()) {
			// Built only when the account is registered on the server; its savePreference has
			// nothing to store.
			labelPreferenceView = new LabelPreferenceView(this, R.string.un_regist, R.string.un_regist_desc) {

				@Override
				public void savePreference() {

				}

				@Override
				public void initPreference() {
					getLabelPreferenceView().setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// While a request is running the tap only shows a toast, so no second
							// worker thread is started.
							if (!isUnReg) {
								showConfirmDialog(PreferencesActivity.this.getParent());
							} else {
								Toast.makeText(ContextFactory.getInstance(), R.string.un_registing, Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			};
			preferenceViews.add(labelPreferenceView);
		}
	}

	private void drawView() {
		// Old row views are removed first, otherwise a redraw after a resume or an unregister
		// would show every row twice.
		LinearLayout rootView = (LinearLayout) this.findViewById(R.id.preferencesScrollerRootView);
		rootView.removeAllViews();
		for (PreferenceView preferenceView : preferenceViews) {
			rootView.addView(preferenceView.drawView());
		}
	}

	private void saveAllPreference() {
		// Each row writes its own current state; rows that already store on click or change have
		// empty or partial savePreference bodies.
		for (PreferenceView preferenceView : preferenceViews) {
			preferenceView.savePreference();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Values are stored whenever the screen leaves the foreground, before the next onResume
		// re-reads them.
		this.saveAllPreference();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Order matters: the list must be rebuilt before drawView walks it.
		initPreferences();
		this.drawView();
	}

	/**
	 * The value reflects the last order-row save and stays set until restoreOrderTypeState resets
	 * it.
	 */
	public static boolean isOrderTypeCheckChanged() {
		return isOrderTypeCheckChanged;
	}

	/**
	 * Resets the flag so a later check reports only changes made by newer saves.
	 */
	public static void restoreOrderTypeState() {
		isOrderTypeCheckChanged = false;
	}

	/**
	 * The dialog belongs to this activity; confirming cancels it and starts unRegistTel on a new
	 * thread, while declining only cancels it.
	 */
	private void showConfirmDialog(Activity activity) {
		final Dialog exitConfirmDialog = new Dialog(PreferencesActivity.this, R.style.dialogStyle);
		exitConfirmDialog.setContentView(R.layout.heliar_ui_dialog_confirm_unreg);
		exitConfirmDialog.setTitle(R.string.un_regist);
		Button buttonYes = (Button) exitConfirmDialog.findViewById(R.id.buttonYes);
		buttonYes.setText(R.string.heliar_ok);
		Button buttonNo = (Button) exitConfirmDialog.findViewById(R.id.buttonNo);
		buttonNo.setText(R.string.heliar_cancel);
		buttonYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				exitConfirmDialog.cancel();
				// Each confirmation starts a new thread; once the worker sets isUnReg, the row's
				// click check stops further ones.
				new Thread(unRegistTel).start();
			}
		});
		buttonNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				exitConfirmDialog.cancel();
			}
		});
		exitConfirmDialog.show();
	}
	
}
