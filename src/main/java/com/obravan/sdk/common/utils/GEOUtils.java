package com.obravan.sdk.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class GEOUtils {
    private static final String TAG = "ENJOY_GAME";
    static final int TIMEOUT_CONN = 3000;
    static final int TIMEOUT_SO = 6000;
    static final String IP_QUERY_URL = "https://api.map.baidu.com/location/ip";
    static final String LOCATION_QUERY_URL = "https://api.map.baidu.com/geocoder/v2/?output=json&pois=0";

    private static final String dtFormat = "yyyy-MM-dd HH:mm:ss";
    public static final int DEFAULT_LOCATION_UPDATE_INTERVAL = 7;
    private static int LOCATION_UPDATE_INTERVAL = DEFAULT_LOCATION_UPDATE_INTERVAL;

    private static LocationListener locationListener;
    private static volatile int LOCATION_QUERY_STATE = 0;

    private static volatile GEOInfo _latestGEOInfo;

    /**
     * 缓存读取GEO信息
     */
    public static GEOInfo getLatestLocation(Context context) {
        if(_latestGEOInfo == null) {
            _latestGEOInfo = loadLatestLocation(context);
        }

        return _latestGEOInfo;
    }

    private static GEOInfo loadLatestLocation(Context context) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("geo_info", Context.MODE_PRIVATE);
            int cityCode = Integer.parseInt(sharedPreferences.getString("citycode", "-1"));

            if(cityCode < 0) {
                Log.d(TAG, "No local Location info");
                return null;
            }

            GEOInfo geoInfo = new GEOInfo(sharedPreferences.getInt("geotype", 2));

            geoInfo.setLatitude(Double.parseDouble( sharedPreferences.getString("latitude", "0")));
            geoInfo.setLongitude(Double.parseDouble(sharedPreferences.getString("longitude", "0")));
            geoInfo.setCityCode(cityCode);
            geoInfo.setCityName(sharedPreferences.getString("cityname", ""));
            geoInfo.setProvinceName(sharedPreferences.getString("province", ""));
            geoInfo.setDistrictName(sharedPreferences.getString("district", ""));
            geoInfo.setStreetName(sharedPreferences.getString("street", ""));
            geoInfo.setStreetNumber(sharedPreferences.getString("streetnumber", ""));
            geoInfo.setAddress(sharedPreferences.getString("address", ""));
            geoInfo.setUpdateTime(getDateTimeFromStr(sharedPreferences.getString("updatetime", "")));

            Log.d(TAG, "Latest Location => " + geoInfo.toString());
            return geoInfo;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 缓存存储GEO信息
     */
    private static void saveLatestLocation(Context context, GEOInfo geoInfo) {
        if(context == null || geoInfo == null) {
            return;
        }

        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("geo_info", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putInt("geotype", geoInfo.getGEOType());

            editor.putString("latitude", String.valueOf(geoInfo.getLatitude()));
            editor.putString("longitude", String.valueOf(geoInfo.getLongitude()));

            editor.putString("citycode", String.valueOf(geoInfo.getCityCode()));
            editor.putString("cityname", getEmptyStringWhenNull(geoInfo.getCityName()));

            editor.putString("province", getEmptyStringWhenNull(geoInfo.getProvinceName()));
            editor.putString("district", getEmptyStringWhenNull(geoInfo.getDistrictName()));

            editor.putString("street", getEmptyStringWhenNull(geoInfo.getStreetName()));
            editor.putString("streetnumber", getEmptyStringWhenNull(geoInfo.getStreetNumber()));
            editor.putString("address", getEmptyStringWhenNull(geoInfo.getAddress()));

            editor.putString("updatetime", getDateTimeStr(new Date()));

            editor.commit();

            _latestGEOInfo = geoInfo;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据经纬度信息查询GEO信息
     */
    private static GEOInfo queryGEOInfoByLocation(String appKey, double latitude, double longitude) {
        String queryURL = LOCATION_QUERY_URL + "&ak=" + appKey + "&location=" + latitude + "," + longitude;
        try {
            String result = httpGet(queryURL);
            Log.d(TAG, "Baidu Location GEO Query Response  ======== " + result);

            if (result == null || "".equals(result)) {
                return null;
            }

            JSONObject jsonObject = new JSONObject(result);
            int errCode = jsonObject.getInt("status");
            if (errCode != 0) {
                return null;
            }

            jsonObject = jsonObject.getJSONObject("result");
            int cityCode = jsonObject.optInt("cityCode", -1);
            if (cityCode < 0) {
                return null;
            }

            String address = jsonObject.optString("formatted_address", "");

            GEOInfo geoInfo = new GEOInfo(2);
            geoInfo.setCityCode(cityCode);
            geoInfo.setAddress(address);
            geoInfo.setLatitude(latitude);
            geoInfo.setLongitude(longitude);

            jsonObject = jsonObject.optJSONObject("addressComponent");
            if (jsonObject == null) {
                return geoInfo;
            }

            geoInfo.setCityName(jsonObject.optString("city", ""));
            geoInfo.setDistrictName(jsonObject.optString("district", ""));

            geoInfo.setProvinceName(jsonObject.optString("province", ""));

            geoInfo.setStreetName(jsonObject.optString("street", ""));
            geoInfo.setStreetNumber(jsonObject.optString("street_number", ""));

            Log.d(TAG, "Baidu Location GEO Query Result  ======== " + geoInfo.toJSONStr());
            return geoInfo;
        } catch (Throwable e) {
            Log.e(TAG, "Query GEOINFO by Location fail => " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 根据IP信息查询GEO信息
     */
    private static GEOInfo queryGEOInfoByIP(String appKey) {
        String queryURL = IP_QUERY_URL + "?ak=" + appKey + "&coor=bd09ll";
        try {
            String result = httpGet(queryURL);
            Log.d(TAG, "Baidu IP GEO Query Response  ======== " + result);

            if (result == null || "".equals(result)) {
                return null;
            }

            JSONObject jsonObject = new JSONObject(result);
            int errCode = jsonObject.getInt("status");
            if (errCode != 0) {
                return null;
            }

            JSONObject contentObject = jsonObject.getJSONObject("content");
            JSONObject addrDetail = contentObject.getJSONObject("address_detail");

            int cityCode = addrDetail.optInt("city_code", -1);
            if (cityCode < 0) {
                return null;
            }

            GEOInfo geoInfo = new GEOInfo(1);
            geoInfo.setCityCode(cityCode);
            geoInfo.setCityName(addrDetail.optString("city", ""));

            geoInfo.setDistrictName(addrDetail.optString("district", ""));

            geoInfo.setProvinceName(addrDetail.optString("province", ""));

            geoInfo.setStreetName(addrDetail.optString("street", ""));
            geoInfo.setStreetNumber(addrDetail.optString("street_number", ""));

            geoInfo.setAddress(jsonObject.optString("address", ""));

            JSONObject point = contentObject.optJSONObject("point");

            if (point != null) {
                double latitude = 0.0;
                double longitude = 0.0;

                try {
                    longitude = Double.parseDouble(point.optString("x", "0"));
                    latitude = Double.parseDouble(point.optString("y", "0"));
                } catch (Throwable e) {
                    Log.e(TAG, "Point Data Format Error!");
                    e.printStackTrace();
                }

                geoInfo.setLatitude(latitude);
                geoInfo.setLongitude(longitude);
            }

            Log.d(TAG, "Baidu IP GEO Query Result  ======== " + geoInfo.toJSONStr());
            return geoInfo;
        } catch (Exception e) {
            Log.e(TAG, "Query GEOINFO by IP fail => " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 根据经纬度信息，发起线程去查询地理位置信息，查询成功后，会将地理位置信息自动保存到本地缓存
     */
    private static void queryGEOInfo(final Context context, final String appKey, Location location) {
        if (context == null || location == null) {
            return;
        }

        final double longitude = location.getLongitude();
        final double latitude = location.getLatitude();

        Log.d(TAG, "Location: Query for Location : " + longitude + "," + latitude);

        new Thread(new Runnable() {
            @Override
            public void run() {
                GEOInfo geoInfo = queryGEOInfoByLocation(appKey, latitude, longitude);
                saveLatestLocation(context, geoInfo);
            }
        }).start();
    }

    /**
     * 计算两个时间间隔的天数
     */
    private static int getIntervalDays(Date dtOld, Date dtNew) {
        if (dtOld == null || dtNew == null) {
            return 0;
        }

        return (int) ((dtNew.getTime() - dtOld.getTime()) / (24 * 3600 * 1000));
    }

    /**
     * 发起Location查询的条件判断
     * @return 0-距上次更新未超过间隔，不发起查询 1-将发起Location查询 2-不发起Location查询 3-已发起经纬度查询
     */
    public static int updateCurrentLocation(Context context, String appKey) {
        LOCATION_QUERY_STATE = 0;

        GEOInfo geoInfo = getLatestLocation(context);

        if (geoInfo == null || geoInfo.getCityCode() <= 0 || geoInfo.getUpdateTime() == null) {
        } else {
            int intervalDays = Math.abs(getIntervalDays(geoInfo.getUpdateTime(), new Date()));
            Log.d(TAG, "Last Update : " + getDateTimeStr(geoInfo.getUpdateTime()) + " [ " + intervalDays + " days before ]");

            if (intervalDays < LOCATION_UPDATE_INTERVAL) {
                Log.d(TAG, "Ignore Location Update, Interval < " + LOCATION_UPDATE_INTERVAL);
                return LOCATION_QUERY_STATE;
            }
        }

        LOCATION_QUERY_STATE = 1;

        if (locationListener != null) {
            return LOCATION_QUERY_STATE;
        }

        try {
            LocationManager locationManager = (LocationManager)
                    context.getSystemService(Context.LOCATION_SERVICE);

            if (locationManager == null) {
                Log.d(TAG, "Location: LocationManager Not Available.");
                LOCATION_QUERY_STATE = 2;
                return LOCATION_QUERY_STATE;
            }

            Location location = getLastKnownLocation(locationManager);
            if (location != null) {
                Log.d(TAG, "Location: Using LastKnownLocation.");

                queryGEOInfo(context, appKey, location);
                LOCATION_QUERY_STATE = 3;
                return LOCATION_QUERY_STATE;
            }

            Log.d(TAG, "Location: LastKnownLocation Not Found.");

            String provider = locationManager.getBestProvider(new Criteria(), true);

            if (TextUtils.isEmpty(provider)) {
                Log.d(TAG, "Location: No available provider.");
                LOCATION_QUERY_STATE = 2;
                return LOCATION_QUERY_STATE;
            }

            if (!locationManager.isProviderEnabled(provider)) {
                Log.d(TAG, "Location: Provider disabled : " + provider);
                LOCATION_QUERY_STATE = 2;
                return LOCATION_QUERY_STATE;
            }

            Log.d(TAG, "Location: Start Location Listener with Provider = " + provider);

            locationManager.requestLocationUpdates(provider, 100, 0f,
                    locationListener = new LocationListener() {

                        @Override
                        public void onStatusChanged(String provider, int status, Bundle extras) {
                            Log.d(TAG, "Location: Status Changed : " + provider + " => " + status);
                        }

                        @Override
                        public void onProviderEnabled(String provider) {
                            Log.d(TAG, "Location: Provider enabled : " + provider);
                        }

                        @Override
                        public void onProviderDisabled(String provider) {
                            Log.d(TAG, "Location: Provider disabled : " + provider);

                            locationManager.removeUpdates(this);
                            locationListener = null;

                            LOCATION_QUERY_STATE = 2;
                        }

                        @Override
                        public void onLocationChanged(Location location) {
                            if (location != null) {

                                Log.d(TAG, "Location: Location Changed");

                                queryGEOInfo(context, appKey, location);

                                locationManager.removeUpdates(this);
                                locationListener = null;

                                LOCATION_QUERY_STATE = 3;
                            }
                        }
                    });

        } catch (Throwable e) {
            LOCATION_QUERY_STATE = 2;
        }
        return LOCATION_QUERY_STATE;
    }

    private static Location getLastKnownLocation(LocationManager locationManager) {
        Location lastKnownLocation = null;

        if (locationManager == null)
            return null;

        try {
            List<String> providers = locationManager.getProviders(true);

            if (providers == null || providers.isEmpty()) {
                return lastKnownLocation;
            }

            // 取所有可用提供者中精度最高的位置
            for (String provider : providers) {
                Location location = locationManager.getLastKnownLocation(provider);

                if (location == null)
                    continue;

                if (lastKnownLocation == null || location.getAccuracy() < lastKnownLocation.getAccuracy()) {
                    lastKnownLocation = location;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }

        return lastKnownLocation;
    }


    /**
     * 根据IP信息发起线程去查询地理位置信息，查询成功后，会将地理位置信息自动保存到本地缓存
     * 只有Location查询状态不为0或3时，才会发起IP地址查询
     */
    public static void updateCurrentLocationWithIP(final Context context, final String appKey) {
        if(LOCATION_QUERY_STATE == 0 || LOCATION_QUERY_STATE == 3) {
            Log.d(TAG, "Location Query Ignored : " + LOCATION_QUERY_STATE);
            return;
        }

        if(locationListener != null) {
            LocationManager locationManager = (LocationManager)
                    context.getSystemService(Context.LOCATION_SERVICE);
            if(locationManager != null) {
                locationManager.removeUpdates(locationListener);
                locationListener = null;
            }
        }

        LOCATION_QUERY_STATE = 1;

        new Thread(new Runnable() {
            @Override
            public void run() {
                GEOInfo geoInfo = queryGEOInfoByIP(appKey);
                LOCATION_QUERY_STATE =  (geoInfo == null ? 2 : 3);
                saveLatestLocation(context, geoInfo);
            }
        }).start();
    }

    private static String getDateTimeStr(Date dateTime) {
        if (dateTime == null) {
            return null;
        }

        try {
            SimpleDateFormat sdf = new SimpleDateFormat(dtFormat);
            return sdf.format(dateTime);
        } catch (Exception e) {
            return null;
        }
    }

    private static Date getDateTimeFromStr(String strDateTime) {
        if (TextUtils.isEmpty(strDateTime)) {
            return null;
        }

        try {
            SimpleDateFormat sdf = new SimpleDateFormat(dtFormat);
            return sdf.parse(strDateTime);
        } catch (Exception e) {
            return null;
        }
    }

    private static String httpGet(String url) {
        String result = "";
        HttpURLConnection conn = null;

        InputStreamReader in = null;
        BufferedReader buffer = null;
        try {
            URL realUrl = new URL(url);

            conn = (HttpURLConnection) realUrl.openConnection();

            conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1)");
            conn.setRequestProperty("Content-type", "text/html");
            conn.setRequestProperty("Connection", "close");

            conn.setUseCaches(false);
            conn.setConnectTimeout(TIMEOUT_CONN);
            conn.setReadTimeout(TIMEOUT_SO);
            conn.setDoOutput(true);
            conn.setDoInput(true);

            in = new InputStreamReader(conn.getInputStream());
            buffer = new BufferedReader(in);
            String inputLine = null;
            while ((inputLine = buffer.readLine()) != null) {
                result += inputLine + "\n";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ex) {
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        return result;
    }

    public static void setUpdateInterval(int days) {
        LOCATION_UPDATE_INTERVAL = days;
    }

    private static String getEmptyStringWhenNull(String value) {
        return value == null ? "" : value;
    }
}
