/*
 * Loads the province and city catalogue from the bundled cities.xml asset, downloads weather data
 * from a configured sync URL into weather.xml in the home directory, and parses that file into
 * Weather, WeatherCity and WeatherForecast objects. downloadWeatherDataFile first sends a setup
 * request. When the cached file holds fewer than three bytes, that request saves province and
 * region codes in Preferences. A second request is then signed with an MD5 token built from those
 * codes, and its response overwrites the file. parseWeather reads the file back, and isExpired
 * checks its date and first city against today and the stored codes.
 */
package com.zentezo.android.heliar.weather;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.util.Log;

import com.zentezo.android.heliar.preferences.Preferences;
import com.zentezo.android.heliar.pub.ServiceManager;
import com.zentezo.android.heliar.utils.Configuration;
import com.zentezo.android.heliar.utils.Crypt;
import com.zentezo.android.heliar.utils.DateUtils;
import com.zentezo.android.heliar.utils.HeliarUtils;
import com.zentezo.android.heliar.utils.XMLUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class WeatherManager {

	/**
	 * Tag names looked up with getElementsByTagName while walking cities.xml and weather.xml;
	 * because that call searches all descendants, nesting depth does not matter.
	 */
	public static final String	NODE_AREA									= "area";
	public static final String	NODE_DESCRIPTION							= "description";
	public static final String	NODE_FORECAST								= "fcdata";
	public static final String	NODE_TEMPERATURE							= "temperature";
	public static final String	NODE_WEATHER								= "weather";
	public static final String	NODE_WEATHER_CITY							= "city";
	public static final String	NODE_WEATHER_CITY_PROVINCE_NUMBER			= "province_number";
	public static final String	NODE_WEATHER_CITY_PROVINCE_NAME				= "province_name";
	public static final String	NODE_WEATHER_CITY_REGION_NUMBER				= "region_number";
	/**
	 * Charset used both to decode HTTP response bodies and to encode the text written to
	 * weather.xml.
	 */
	private static final String	RESPONSE_ENCODE								= "UTF-8";
	public static final String	NODE_WEATHER_CITY_REGION_NAME				= "region_name";
	public static final String	NODE_WEATHER_DATA							= "weather_data";
	public static final String	NODE_WIND									= "wind";

	/**
	 * Format of the date sent in the sync URL and mixed into the token; isExpired compares against
	 * DateUtils.weatherUIDateFormat instead.
	 */
	public static final String	PATTERN_DATE								= "yyyyMMdd";

	/**
	 * Lazily filled catalogue keyed by province number in file order; only getWeatherCities
	 * assigns it, and parseWeatherCities builds a separate map each call.
	 */
	public static Map<String, WeatherProvince>	weatherCities		= null;

	public static final String	FILENAME_WEATHER		= "weather.xml";
	public static final String	FILENAME_WEATHER_CITIES		= "cities.xml";

	/**
	 * date and update_time sit on the weather.xml root, city_name, region_number and
	 * province_number on each area, date on each fcdata, and img_type on weather; province_number
	 * and region_number also name the fields of the setup JSON.
	 */
	public static final String	ATTR_IMAGE_TYPE				= "img_type";
	public static final String	ATTR_DATE					= "date";
	public static final String	ATTR_UPDATE_TIME			= "update_time";
	public static final String	ATTR_CITY_NAME				= "city_name";
	public static final String	ATTR_REGION_NUMBER			= "region_number";
	public static final String	ATTR_PROVINCE_NUMBER		= "province_number";
	public static final String	ATTR_MAX					= "max";
	public static final String	ATTR_MIN					= "min";
	public static final String	ATTR_TYPE					= "type";
	public static final String	ATTR_BWD					= "bwd";
	public static final String	ATTR_BWEA					= "bwea";
	public static final String	ATTR_BWS					= "bws";
	public static final String	ATTR_EWD					= "ewd";
	public static final String	ATTR_EWEA					= "ewea";
	public static final String	ATTR_EWS					= "ews";
	
	public final static String HEADER_SYNC_STATUS = "";
	public final static String HEADER_STATUS_OK = "";
	public final static String HEADER_STATUS_FAILURE = "";
	
	/**
	 * Keys looked up in Configuration for the sync endpoint and for the key mixed into the token.
	 */
	public final static String CONFIG_WEATHER_SYNC_URL = "weather.sync.url";
	public final static String CONFIG_SCRET_KEY = "weather.sync.scretKey";
	
	
	public final static String DEFAULT_VERSION_NUM="1.0";
	
	public static final String WEATHER_FILE_ENCODING = "UTF-8";
	
	/**
	 * Both limits are in milliseconds and apply to the setup request and the sync request alike.
	 */
	private static final int CONFIG_TIMEOUT_CONNECTION = 5000;
	private static final int CONFIG_TIMEOUT_SOCKET = 5000;
	private static final int HTTP_STATUS_OK = 200;
	
	/**
	 * The asset is parsed again whenever the cache is null or empty, so an empty catalogue is
	 * re-read on every call; a WeatherException from parsing propagates and leaves the cache as it
	 * was.
	 */
	public static Map<String, WeatherProvince> getWeatherCities(Context context){
		if(weatherCities==null || weatherCities.isEmpty()){
			weatherCities = parseWeatherCities(context);
		}
		return weatherCities;
	}
	
	
	/**
	 * IO and XML failures are logged and rethrown as WeatherException with the original cause
	 * attached.
	 */
	public static Map<String, WeatherProvince> parseWeatherCities(Context context) throws WeatherException{
		Map<String, WeatherProvince> results = new LinkedHashMap<String, WeatherProvince>();
		try {
			Element root = getWeatherProvinceRootElement(context);
			parseWeatherProvices(results, root);
			return results;
		} catch (IOException e) {
			Log.e("Heliar-Log", e.getMessage());
			throw new WeatherException(e);
		} catch (ParserConfigurationException e) {
			Log.e("Heliar-Log", e.getMessage());
			throw new WeatherException(e);
		} catch (SAXException e) {
			Log.e("Heliar-Log", e.getMessage());
			throw new WeatherException(e);
		}
	}
	
	/**
	 * Cities are grouped by scanning in document order, and a province is stored only when the
	 * next city's province number differs. For numbers A, A, B, the first two cities join province
	 * A, which is put when B appears; B is put after the loop. Cities of one province must
	 * therefore be contiguous, since a number that comes back later starts a new province that
	 * replaces the earlier entry. With no city elements, the final put stores null under the empty
	 * starting key.
	 */
	private static void parseWeatherProvices(Map<String, WeatherProvince> results , Element root){
		NodeList cityElements = root.getElementsByTagName(NODE_WEATHER_CITY);
		String currentProviceNumber = "";
		WeatherProvince province = null;
		for(int i = 0 ; i < cityElements.getLength() ; i++){
			Element city = (Element)cityElements.item(i);
			// Values are trimmed so that whitespace around the XML text does not split one
			// province into two or change a key.
			String proviceNumber = XMLUtils.getNodeValue(city.getElementsByTagName(NODE_WEATHER_CITY_PROVINCE_NUMBER).item(0)).trim();
			String provinceName = XMLUtils.getNodeValue(city.getElementsByTagName(NODE_WEATHER_CITY_PROVINCE_NAME).item(0)).trim();
			if(!proviceNumber.equals(currentProviceNumber)){
				if(province!=null){
					results.put(currentProviceNumber, province);
				}
				province = new WeatherProvince();
				province.setProvinceName(provinceName);
				province.setProvinceNumber(proviceNumber);
				currentProviceNumber = proviceNumber;
			}
			String regionNumber = XMLUtils.getNodeValue(city.getElementsByTagName(NODE_WEATHER_CITY_REGION_NUMBER).item(0)).trim();
			String regionName = XMLUtils.getNodeValue(city.getElementsByTagName(NODE_WEATHER_CITY_REGION_NAME).item(0)).trim();
			WeatherCity weatherCity = new WeatherCity();
			weatherCity.setRegionName(regionName);
			weatherCity.setRegionNumber(regionNumber);
			// Each city keeps a reference to its province; addCity keys it by region number, so a
			// repeated region number within one province replaces the earlier city.
			weatherCity.setWeatherProvince(province);
			province.addCity(weatherCity);
		}
		results.put(currentProviceNumber, province);
	}
	
	/**
	 * Opens cities.xml from the app's assets with a default DOM parser and returns its root
	 * element.
	 */
	private static Element getWeatherProvinceRootElement(Context context) throws IOException, ParserConfigurationException, SAXException{
		AssetManager assetManager = context.getAssets();
			
		DocumentBuilderFactory factory=
			DocumentBuilderFactory.newInstance();
			
	    InputStream citiesInputStream = assetManager.open(FILENAME_WEATHER_CITIES);
	    DocumentBuilder builder = factory.newDocumentBuilder();	
	    Document dom = builder.parse(citiesInputStream);	
	    Element root = dom.getDocumentElement();
	    return root;
	}
	
	
	/**
	 * Returns null, not an exception, when weather.xml has not been downloaded yet. Every parse
	 * failure is logged and wrapped in WeatherException, including runtime ones such as a
	 * non-numeric img_type.
	 */
	public static Weather parseWeather(Context context) throws WeatherException{
		try {
			File weatherXMLFile = getWeatherDataCache(null);
			if (weatherXMLFile == null) return null;
			Element weatherDataElement = getWeatherDataElement(weatherXMLFile);
			return parseWeather(weatherDataElement);
		} catch (FileNotFoundException e) {
			Log.e("Heliar-Log", e.getMessage(), e);
			throw new WeatherException(e);
		} catch (ParserConfigurationException e) {
			Log.e("Heliar-Log", e.getMessage(), e);
			throw new WeatherException(e);
		} catch (SAXException e) {
			Log.e("Heliar-Log", e.getMessage(), e);
			throw new WeatherException(e);
		} catch (IOException e) {
			Log.e("Heliar-Log", e.getMessage(), e);
			throw new WeatherException(e);			
		} catch (RuntimeException e){
			Log.e("Heliar-Log", e.getMessage(), e);
			throw new WeatherException(e);
		}
	}
	
	private static Element getWeatherDataElement(File weatherXMLFile) throws FileNotFoundException, ParserConfigurationException, SAXException, IOException{
			
		DocumentBuilderFactory factory=
			DocumentBuilderFactory.newInstance();
			
	    InputStream in = new FileInputStream(weatherXMLFile);
	    DocumentBuilder builder = factory.newDocumentBuilder();	
	    Document dom = builder.parse(in);	
	    
	    Element weatherDataElement = dom.getDocumentElement();
	    return weatherDataElement;
	}
	
	/**
	 * Hands back the file only if it exists; otherwise it logs the expected path and returns null.
	 */
	private static File getWeatherDataCache(Weather weather){
		File weatherXMLFile =getWeatherDataFile();
		
		if (!weatherXMLFile.exists() ){
			Log.d("Heliar-Log", weatherXMLFile.getAbsolutePath());
			weatherXMLFile = null;
		}
		return weatherXMLFile;
	}
	
	/**
	 * DOM getAttribute yields an empty string, never null, for a missing date or update_time.
	 */
	private static Weather parseWeather(Element weatherDataElement){
		Weather weather = new Weather();
		weather.setDate(weatherDataElement.getAttribute(ATTR_DATE));
		weather.setUpdateTime(weatherDataElement.getAttribute(ATTR_UPDATE_TIME));
		parseWeatherCities(weather, weatherDataElement);
		return weather;
	}
	
	/**
	 * Each area element becomes one WeatherCity, added in document order, so the first area is the
	 * city that getCurrentWeatherForecast and isExpired inspect.
	 */
	private static void parseWeatherCities(Weather weather,	Element weatherDataElement) {
		NodeList areaNodes = weatherDataElement.getElementsByTagName(NODE_AREA);
		for(int i = 0 ; i < areaNodes.getLength() ; i++){
			Element areaElement = (Element)areaNodes.item(i);
			WeatherCity city = parseWeatherCity(areaElement);
			weather.addWeatherCity(city);
		}
		
	}

	/**
	 * province_number is copied from the area so that isExpired can compare it with the stored
	 * preference.
	 */
	private static WeatherCity parseWeatherCity(Element areaElement) {
		WeatherCity city = new WeatherCity();
		city.setRegionName(areaElement.getAttribute(ATTR_CITY_NAME));
		city.setRegionNumber(areaElement.getAttribute(ATTR_REGION_NUMBER));
		city.setProvinceNumber(areaElement.getAttribute(ATTR_PROVINCE_NUMBER));
		parseWeatherForecasts(areaElement, city);
		return city;
	}

	/**
	 * Forecasts are added keyed by their date attribute; the search runs only under this area, so
	 * fcdata elements of other areas are not mixed in.
	 */
	private static void parseWeatherForecasts(Element areaElement,
			WeatherCity city) {
		NodeList forecastNodes = areaElement.getElementsByTagName(NODE_FORECAST);
		for(int j = 0 ; j < forecastNodes.getLength() ; j++){
			Element fcElement = (Element)forecastNodes.item(j);
			WeatherForecast forecast = parseWeatherForecast(fcElement);
			city.addWeatherForecast(forecast.getDate(), forecast);
		}
	}

	/**
	 * Each fcdata needs a weather child with an integer img_type; a missing child or a non-numeric
	 * value raises a runtime exception, which parseWeather wraps. Only the first weather,
	 * temperature and wind child of each fcdata is read.
	 */
	private static WeatherForecast parseWeatherForecast(
			Element fcElement) {
		WeatherForecast forecast = new WeatherForecast();
		forecast.setDate(fcElement.getAttribute(ATTR_DATE));
		Element weatherElement = (Element)fcElement.getElementsByTagName(NODE_WEATHER).item(0);
		forecast.setWeatherDescription(XMLUtils.getNodeValue(weatherElement).trim());
		forecast.setImageType(Integer.parseInt(weatherElement.getAttribute(ATTR_IMAGE_TYPE)));
		Node temperatureElement = fcElement.getElementsByTagName(NODE_TEMPERATURE).item(0);
		forecast.setTemperatureDescription(XMLUtils.getNodeValue(temperatureElement).trim());
		Node windElement = fcElement.getElementsByTagName(NODE_WIND).item(0);
		forecast.setWindDescription(XMLUtils.getNodeValue(windElement).trim());
		return forecast;
	}

	
	/**
	 * The one location of weather.xml, under the home directory from the file storage service;
	 * writeFile overwrites it, and parseWeather and the setup check read it.
	 */
	public static File getWeatherDataFile(){
		File weatherXMLFile=new File(ServiceManager.getInstance().getFileStorageService().getHeliarHomeDirectory(),FILENAME_WEATHER);
		return weatherXMLFile;
	}
	
	
	private static String md5(String cryptString){
		return Crypt.getMD5Str(cryptString);
	}
	
	/**
	 * 密钥+日期+手机号码+省份编码+城市编码 拼接后取MD5
	 * @param provinceNumber
	 * @param regionNumber
	 * @param phoneNumber
	 * @param date
	 * @return token
	 */
	public static String getToken(String provinceNumber,String regionNumber,String phoneNumber,String date){
		// downloadWeatherDataFile passes the same date and codes that it puts in the query string,
		// so the token covers exactly those values.
		String key = Configuration.getInstance().getConfiguration(CONFIG_SCRET_KEY);
		return md5(key+date+phoneNumber+provinceNumber+regionNumber);
	}
	
	/**
	 * 获取版本号
	 * @param context
	 * @return  appVer
	 */
	public static String getAppVer(Context context){
		String versionName;
		try{
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}catch(PackageManager.NameNotFoundException e){
			e.printStackTrace();
			versionName=DEFAULT_VERSION_NUM;
		}
		return versionName;
	}
	
	/**
	 * 得到时间
	 * @return date
	 */
	private static String getDate(){
		// Uses the device's default time zone and locale, so the date sent and hashed follows the
		// phone's clock.
		SimpleDateFormat dateformat = new SimpleDateFormat(PATTERN_DATE);
		return dateformat.format(new Date());
	}
	
	/**
	 * 得到省份编号
	 * @return province_number
	 */
	private static String getProvinceNumber(Context context){
		// Reads the code that the setup step of downloadWeatherDataFile saved, or one saved
		// earlier.
		return Preferences.getInstance(context).getProvinceNumber();
	}
	
	/**
	 *得到城市序号
	 * @return region_number
	 */
	private static String getRegionNumber(Context context){
		return Preferences.getInstance(context).getRegionNumber();
	}
	
	
	/**
	 * Truncates and replaces the whole of weather.xml, creating it if absent, with the content
	 * encoded as UTF-8.
	 */
	private static void writeFile(String content) throws IOException{
		File weatherXMLFile =getWeatherDataFile();
        Writer writer;
        writer = new OutputStreamWriter(new FileOutputStream(weatherXMLFile),
        		RESPONSE_ENCODE);
        BufferedWriter fout = new BufferedWriter(writer);
        fout.write(content);
        fout.close();
	}

	public static void downloadWeatherDataFile(Context context)
			throws WeatherException {
		String url = Configuration.getInstance().getConfiguration(
				CONFIG_WEATHER_SYNC_URL);
		String phoneNumber = HeliarUtils.getPhoneNumber(context);
		
		Configuration config = Configuration.getInstance();
		String initUrl = config.getConfiguration(CONFIG_WEATHER_SYNC_URL);
		
		// The setup request asks the same endpoint for JSON and sends the phone number in the
		// x-up-calling-line-id header, but not the channel header.
		initUrl = initUrl + "?type=json";
		HttpGet initRequest = new HttpGet(initUrl);
		HttpParams initHttpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(initHttpParams,
				CONFIG_TIMEOUT_CONNECTION);
		HttpConnectionParams.setSoTimeout(initHttpParams,
				CONFIG_TIMEOUT_SOCKET);
		initRequest.addHeader("x-up-calling-line-id", phoneNumber);

		String provinceNumber;
		String regionNumber;
		try {
			// The setup request is sent on every call, but its body is used only when weather.xml
			// holds fewer than three bytes; File.length returns 0 for a missing file, so a first
			// run always takes this branch.
			HttpResponse initResponse = new DefaultHttpClient(initHttpParams).execute(initRequest);
			if (initResponse.getStatusLine().getStatusCode() == HTTP_STATUS_OK) {

				if (getWeatherDataFile().length() < 3) {
					String content = EntityUtils.toString(
							initResponse.getEntity(), RESPONSE_ENCODE);
					// The Response field is itself a JSON string, so it is parsed a second time to
					// reach province_number and region_number.
					content = new JSONObject(content).getString("Response");
					
					JSONObject result = new JSONObject(content);
					provinceNumber = result.getString(ATTR_PROVINCE_NUMBER);
					regionNumber = result.getString(ATTR_REGION_NUMBER);

					//初始化时候的处理
					if (provinceNumber.equals("") || regionNumber.equals("")) {
						// 编码为空时使用默认代码
						provinceNumber = "100";
						regionNumber = "100";
					}

					
					// Writing the setup JSON makes weather.xml at least three bytes long, so later
					// calls skip this branch; a successful sync below overwrites it.
					writeFile(content);
					Preferences.getInstance(context).setProvinceNumber(provinceNumber);
					Preferences.getInstance(context).setRegionNumber(regionNumber);
				}
			}
		} catch (Exception e) {
		}

		// 重新读取省份和城市编号
		provinceNumber = getProvinceNumber(context);
		// Any exception in the setup step is ignored, and the codes come from Preferences either
		// way: the ones just saved, or ones from an earlier run.
		regionNumber = getRegionNumber(context);

		String channel = HeliarUtils.getChannel();
		String date = getDate();

		String token = getToken(provinceNumber, regionNumber, phoneNumber, date);

		// Parameters are appended after '?' as they are, so the configured base URL carries no
		// query of its own and the values are sent unencoded.
		url = url 
				+ "?clientVer="+HeliarUtils.getVersion() 
				+ "&phone=" + phoneNumber 
				+ "&province=" + provinceNumber 
				+ "&region=" + regionNumber 
				+ "&date=" + date 
				+ "&token=" + token;
		
		// token不写入日志
		Log.d("Heliar-Log", "Synce Weather URL:" + url.substring(0, url.lastIndexOf("&token=")));

		// Unlike the setup request, this one also sends the channel header.
		HttpGet request = new HttpGet(url);
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams,
				CONFIG_TIMEOUT_CONNECTION);
		HttpConnectionParams.setSoTimeout(httpParams, CONFIG_TIMEOUT_SOCKET);
		request.addHeader("x-up-calling-line-id", phoneNumber);
		request.addHeader("channel", channel);
		try {
			HttpResponse response = new DefaultHttpClient(httpParams)
					.execute(request);
			// Only status 200 rewrites weather.xml; any other status leaves the previous file in
			// place and raises WeatherException.
			if (response.getStatusLine().getStatusCode() == HTTP_STATUS_OK) {
				writeFile(EntityUtils.toString(response.getEntity(),
						RESPONSE_ENCODE));
			} else {
				throw new WeatherException();
			}
		} catch (SocketTimeoutException e) {
			throw new WeatherTimeoutException(e);
		} catch (ConnectTimeoutException e) {
			throw new WeatherTimeoutException(e);
		} catch (ClientProtocolException e) {
			throw new WeatherException(e);
		} catch (UnknownHostException e) {
			throw new WeatherException(e);
		} catch (IOException e) {
			throw new WeatherException(e);
		} catch (RuntimeException e) {
			throw new WeatherException(e);
		}

	}
	
	/**
	 * Returns the forecast under the first key in the iteration order of the first city's
	 * getWeatherForecasts, or null when that city has none. isExpired returns true for a weather
	 * with no cities, so once it has returned false there is a city at index 0.
	 */
	public static WeatherForecast getCurrentWeatherForecast(Weather weather){
		//目前展示用当前城市 1天
		WeatherCity weatherCity = weather.getWeatherCity().get(0);
		return (weatherCity.getWeatherForecasts().keySet().iterator().hasNext())?weatherCity.getWeatherForecasts().get(weatherCity.getWeatherForecasts().keySet().iterator().next()):null;
	}
	
	/**
	 * Checking null first keeps getDate from being called on null. Matching province and region
	 * numbers are the only way to get false, so changing the chosen city forces a new download
	 * even on the same day.
	 */
	public static boolean isExpired(Context context, Weather weather){
		String currectDate = DateUtils.weatherUIDateFormat.format(new Date());
		if(weather==null || !currectDate.equals(weather.getDate()) || weather.getWeatherCity().isEmpty()){
			return true;
		}
		WeatherCity weatherCity = weather.getWeatherCity().get(0);
		if(weatherCity.getProvinceNumber().equals(Preferences.getInstance(context).getProvinceNumber()) && weatherCity.getRegionNumber().equals(Preferences.getInstance(context).getRegionNumber())){
			return false;
		}
		return true;
	}
}
