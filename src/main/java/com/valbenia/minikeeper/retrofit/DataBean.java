/*
 * Gson model for one reading sent through HomeApi, where each @SerializedName gives the JSON key
 * written for that field, so a Java field can be renamed freely but changing an annotation changes
 * the request body. Time, latitude and longitude go out as strings, battery, temperature and
 * humidity as doubles, and Index and Save_Async as ints. No field is checked or converted here.
 */
package com.valbenia.minikeeper.retrofit;

import com.google.gson.annotations.SerializedName;

public class DataBean {
    /**
     * ResultBean carries a key with the same name, "Index".
     */
    @SerializedName("Index")
    private int index;
    @SerializedName("ID")
    private String device_ID;
    @SerializedName("IP")
    private String device_IP_Address;
    /**
     * Sent exactly as stored; no date format is applied in this class.
     */
    @SerializedName("Time")
    private String sensed_At;
    @SerializedName("Lat")
    private String latitude;
    @SerializedName("Lon")
    private String longitude;
    /**
     * A double with no range check, so any value set is sent unchanged.
     */
    @SerializedName("Battery")
    private double battery_Percentage;
    @SerializedName("Celsius")
    private double celsius;
    @SerializedName("Humidity")
    private double humidity;
    @SerializedName("Save_Async")
    private int save_Async;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getDevice_ID() {
        return device_ID;
    }

    public void setDevice_ID(String device_ID) {
        this.device_ID = device_ID;
    }

    public String getDevice_IP_Address() {
        return device_IP_Address;
    }

    public void setDevice_IP_Address(String device_IP_Address) {
        this.device_IP_Address = device_IP_Address;
    }

    public String getSensed_At() {
        return sensed_At;
    }

    public void setSensed_At(String sensed_At) {
        this.sensed_At = sensed_At;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public double getBattery_Percentage() {
        return battery_Percentage;
    }

    public void setBattery_Percentage(double battery_Percentage) {
        this.battery_Percentage = battery_Percentage;
    }

    public double getCelsius() {
        return celsius;
    }

    public void setCelsius(double celsius) {
        this.celsius = celsius;
    }

    public double getHumidity() {
        return humidity;
    }

    public void setHumidity(double humidity) {
        this.humidity = humidity;
    }

    public int getSave_Async() {
        return save_Async;
    }

    public void setSave_Async(int save_Async) {
        this.save_Async = save_Async;
    }
}
