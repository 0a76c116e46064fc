package com.obravan.sdk.common.utils;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * 地理位置信息
 * GEOType: 1-IP定位 2-经纬度定位
 */
public class GEOInfo {
    private static final String TAG = "ENJOY_GAME";
    private static final String dtFormat = "yyyy-MM-dd HH:mm:ss";

    private final int geoType;
    private double latitude;
    private double longitude;
    private int cityCode = -1;
    private String cityName;
    private String provinceName;
    private String districtName;
    private String streetName;
    private String streetNumber;
    private String address;
    private Date updateTime;

    public GEOInfo(int geoType) {
        this.geoType = geoType;
    }

    public int getGEOType() {
        return geoType;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getCityCode() {
        return cityCode;
    }

    public void setCityCode(int cityCode) {
        this.cityCode = cityCode;
    }

    /**
     * 根据城市代码得到省份代码, 未知时为-1
     */
    public int getProvinceCode() {
        return RegionUtils.getProvinceByCity(cityCode);
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public void setProvinceName(String provinceName) {
        this.provinceName = provinceName;
    }

    public String getDistrictName() {
        return districtName;
    }

    public void setDistrictName(String districtName) {
        this.districtName = districtName;
    }

    public String getStreetName() {
        return streetName;
    }

    public void setStreetName(String streetName) {
        this.streetName = streetName;
    }

    public String getStreetNumber() {
        return streetNumber;
    }

    public void setStreetNumber(String streetNumber) {
        this.streetNumber = streetNumber;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * JSON格式的位置信息, 出错时返回null
     */
    public String toJSONStr() {
        try {
            JSONObject json = new JSONObject();
            json.put("geotype", geoType);
            json.put("latitude", latitude);
            json.put("longitude", longitude);
            json.put("citycode", cityCode);
            json.put("provincecode", getProvinceCode());
            json.put("cityname", cityName == null ? "" : cityName);
            json.put("province", provinceName == null ? "" : provinceName);
            json.put("district", districtName == null ? "" : districtName);
            json.put("street", streetName == null ? "" : streetName);
            json.put("streetnumber", streetNumber == null ? "" : streetNumber);
            json.put("address", address == null ? "" : address);
            json.put("updatetime", updateTime == null ? "" : new SimpleDateFormat(dtFormat).format(updateTime));
            return json.toString();
        } catch (Exception e) {
            Log.e(TAG, "GEOInfo toJSONStr Error => " + e.getMessage());
            return null;
        }
    }

    @Override
    public String toString() {
        return "GEOInfo[type=" + geoType + ", lat=" + latitude + ", lng=" + longitude + ", cityCode=" + cityCode
                + ", city=" + cityName + ", province=" + provinceName + ", district=" + districtName
                + ", street=" + streetName + " " + streetNumber + ", address=" + address
                + ", updateTime=" + updateTime + "]";
    }
}
