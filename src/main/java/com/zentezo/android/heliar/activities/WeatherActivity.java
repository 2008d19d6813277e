/*
 * Shows a weather forecast list for the first city in the stored weather data, one inflated row
 * per forecast date. Each resume parses the stored data through WeatherManager; expired data
 * starts a sync through HeliarService, while fresh data is drawn at once. refreshUIAndData, the
 * DataActivity callback, redraws from whatever data is stored by then. The syncing flag stops
 * repeated resumes from asking for a second sync while one is pending, and drawWeatherUI clears
 * it. The back key asks for confirmation, and the options menu offers a manual sync and the
 * preferences screen, with menu items restyled through a LayoutInflater factory.
 */
package com.zentezo.android.heliar.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentezo.android.heliar.R;
import com.zentezo.android.heliar.activities.service.DataActivity;
import com.zentezo.android.heliar.activities.service.HeliarService;
import com.zentezo.android.heliar.utils.DateUtils;
import com.zentezo.android.heliar.weather.Weather;
import com.zentezo.android.heliar.weather.WeatherCity;
import com.zentezo.android.heliar.weather.WeatherException;
import com.zentezo.android.heliar.weather.WeatherForecast;
import com.zentezo.android.heliar.weather.WeatherManager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

public class WeatherActivity extends Activity implements DataActivity {

    public static final String ACTION_REFRESH_WEATHER = "heliar.intent.action.REFRESH_WEATHER";

    /**
     * Menu ids Menu.FIRST and the one after it, matched in onOptionsItemSelected.
     */
    public static final int MENU_SYNC_WEATHER_DATA = Menu.FIRST;

    public static final int MENU_PREFERENCES = Menu.FIRST + 1;

    /**
     * Latest parsed data; parsed again both in onResume and in drawWeatherUI.
     */
    private Weather weather = null;

    /**
     * True from the moment a sync is requested until drawWeatherUI next runs.
     */
    private boolean syncing = false;

    /**
     * Icons are asset files named by image type, e.g. image type 3 loads weather_icons/3.png.
     */
    private static final String WEATHER_ICONS_PATH = "weather_icons/";

    private static final String PNG = ".png";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("Heliar-Log", "WeatherActivity onCreate");
        setContentView(R.layout.heliar_ui_weather);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("Heliar-Log", "WeatherActivity onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("Heliar-Log", "WeatherActivity onResume");
        // Only RuntimeException is caught, so a failure while parsing or requesting a sync is
        // logged and the rows already shown stay in place.
        try {
            weather = WeatherManager.parseWeather(this);
            // Expired data is not drawn here; the list keeps its previous rows until
            // refreshUIAndData runs, and a second resume before then does not request another
            // sync.
            if (WeatherManager.isExpired(this, weather)) {
                if (!syncing) {
                    HeliarService.getInstance(this).syncWeather();
                    syncing = true;
                }
            } else {
                drawWeatherUI();
            }
        } catch (RuntimeException e) {
            Log.e("Heliar-Log", e.getMessage(), e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("Heliar-Log", "WeatherActivity onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("Heliar-Log", "WeatherActivity onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("Heliar-Log", "WeatherActivity onDestory");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Once the dialog is shown the back event is reported as handled; only the yes button
        // finishes the activity.
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            final Dialog exitConfirmDialog = new Dialog(WeatherActivity.this, R.style.dialogStyle);
            exitConfirmDialog.setContentView(R.layout.heliar_ui_dialog_confirm_exit);
            exitConfirmDialog.setTitle(R.string.pub_list_activity_exit_confirm_title);
            Button buttonYes = (Button) exitConfirmDialog.findViewById(R.id.buttonYes);
            Button buttonNo = (Button) exitConfirmDialog.findViewById(R.id.buttonNo);
            buttonYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitConfirmDialog.cancel();
                    WeatherActivity.this.finish();
                }
            });
            buttonNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitConfirmDialog.cancel();
                }
            });
            exitConfirmDialog.show();
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds sync (order 0) and preferences (order 1), then installs the inflater factory so it
        // is in place when the menu item views are inflated.
        MenuItem syncItem = menu.add(0, MENU_SYNC_WEATHER_DATA, 0, R.string.weather_menu_sync_data);
        syncItem.setIcon(R.drawable.menu_icon_sync);

        MenuItem preferencesItem = menu.add(0, MENU_PREFERENCES, 1, R.string.weather_menu_sync_preferences);
        preferencesItem.setIcon(R.drawable.menu_icon_preferences);
        setMenuBackground();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
        case MENU_SYNC_WEATHER_DATA:
            // Sets syncing before requesting the sync, so a resume while it is pending won't
            // request another; the method returns false for every item.
            syncing = true;
            HeliarService.getInstance(this).syncWeather();
            break;
        case MENU_PREFERENCES:
            HeliarService.getInstance(this).preferences();
            break;
        default:
            break;
        }
        return false;
    }

    /**
     * Installs a LayoutInflater factory that intercepts only the framework's icon menu item view,
     * matched by class name; any other tag returns null so normal inflation proceeds. The
     * background and text colour are applied in a posted Runnable, which runs after the inflater
     * has finished with the new view. Inflation errors print the trace and also return null,
     * falling back to default inflation.
     */
    protected void setMenuBackground() {
        getLayoutInflater().setFactory(new LayoutInflater.Factory() {
            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs) {
                if (name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView")) {
                    try {
                        final View earlyView = getLayoutInflater().createView(name, null, attrs);
                        final View view = earlyView;
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                view.setBackgroundResource(R.drawable.menu_bg);
                                setTextColor(view, R.color.menu_text_color);
                            }
                        });
                        return earlyView;
                    } catch (InflateException e) {
                        e.printStackTrace();
                        return null;
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
                return null;
            }
        });

    }

    /**
     * Sets the text colour by reflection because the item view is known only by class name: it
     * looks up a public setTextColor(int) and passes the colour resolved from the resource. Any
     * lookup, resource or call failure is printed and leaves the view unchanged.
     */
    private void setTextColor(View view, int resColor) {

        try {
            Method method = view.getClass().getMethod("setTextColor", new Class[] { Integer.TYPE });
            method.invoke(view, new Object[] { Integer.valueOf(getResources().getColor(resColor)) });
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    private void drawWeatherUI() {
        // Clearing syncing here lets the next expired check in onResume request a new sync.
        syncing = false;
        weather = WeatherManager.parseWeather(this);
        // With no data or no city nothing is drawn and the old rows stay. Otherwise the list is
        // emptied first so a redraw does not append duplicates, and only the first city is used.
        if (weather != null && !weather.getWeatherCity().isEmpty()) {
            LinearLayout weatherForecastList = (LinearLayout) this.findViewById(R.id.weatherForecastList);
            weatherForecastList.removeAllViews();
            WeatherCity city = weather.getWeatherCity().get(0);
            Map<String, WeatherForecast> forecasts = city.getWeatherForecasts();
            Set<String> dates = forecasts.keySet();
            int i = 0;
            // Rows follow the key order of the forecasts map, and only the first row shows the
            // city name; three dates give one named row followed by two rows with the city button
            // hidden.
            for (String date : dates) {
                WeatherForecast forecast = forecasts.get(date);
                if (i == 0) {
                    drawForecast(city.getRegionName(), forecast, weatherForecastList);
                } else {
                    drawForecast("", forecast, weatherForecastList);
                }

                ++i;
            }
        }
    }

    /**
     * Inflates one forecast row and appends it to rootView. An empty cityName hides the city
     * button; otherwise the button shows the name and opens the preferences screen when tapped.
     */
    private void drawForecast(String cityName, WeatherForecast forecast, LinearLayout rootView) {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View forecastView = inflater.inflate(R.layout.heliar_ui_weather_forecast, null);

        Button weatherCity = (Button) forecastView.findViewById(R.id.weatherCityName);
        if (!cityName.equals("")) {
            weatherCity.setText(cityName);
            weatherCity.setOnClickListener(new Button.OnClickListener(){

                @Override
                public void onClick(View v) {
                    HeliarService.getInstance(WeatherActivity.this).preferences();
                }
                
            });
        } else {
            weatherCity.setVisibility(Button.GONE);
        }

        TextView weatherDate = (TextView) forecastView.findViewById(R.id.weatherDate);
        weatherDate.setText(DateUtils.getWeatherUIDate(forecast.getDate()));

        TextView weatherTemperature = (TextView) forecastView.findViewById(R.id.weatherTemperature);
        weatherTemperature.setText(forecast.getTemperatureDescription());

        TextView weatherDesc = (TextView) forecastView.findViewById(R.id.weatherDescription);
        // Weather and wind are joined with a comma, e.g. "Sunny" and "Light breeze" show as
        // "Sunny, Light breeze".
        weatherDesc.setText(forecast.getWeatherDescription() + ", " + forecast.getWindDescription());

        ImageView weatherIcon = (ImageView) forecastView.findViewById(R.id.weatherIcon);
        weatherIcon.setImageDrawable(getWeatherIcon(forecast.getImageType()));

        rootView.addView(forecastView);
    }

    /**
     * Returns null when the asset cannot be opened, which leaves the row's icon empty.
     */
    private BitmapDrawable getWeatherIcon(int weatherImageType) {
        BitmapDrawable bitmapDrawable = null;
        AssetManager assetManager = getAssets();
        InputStream iconStream;
        try {
            iconStream = assetManager.open(WEATHER_ICONS_PATH + weatherImageType + PNG);
            Bitmap bitmap = BitmapFactory.decodeStream(iconStream);
            iconStream.close();
            bitmapDrawable = new BitmapDrawable(bitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmapDrawable;
    }

    @Override
    public void refreshUIAndData() {
        // A WeatherException thrown while drawing is logged here rather than passed on to the
        // caller.
        try {
            this.drawWeatherUI();
        } catch (WeatherException e) {
            Log.e("Heliar-Log", e.getMessage(), e);
        }
    }
}
