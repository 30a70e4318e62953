/*
 * Holds the state of one sensor device: its settings (address, measurement interval, place, alarm
 * switches and high and low limits) plus values read from its broadcast (signal strength, battery,
 * which readings are present, temperature and humidity). setAdvData copies just those broadcast
 * values from another bean into this one, leaving settings, limits, versions, the mustRead flag
 * and both timestamps unchanged. Everything else is plain getters and setters with no validation.
 */
package com.valbenia.minikeeper.bean;

import com.valbenia.minikeeper.utils.PlaceType;

/**
 * 设备Bean
 */
public class DeviceBean {
    private String address; //设备地址
    private int interval;   //测量间隔
    /**
     * rssi, battery, the four have flags, temp and hum are the only fields setAdvData overwrites.
     */
    private int rssi;
    private int battery;
    private String placeName;
    /**
     * Stays null until set.
     */
    private PlaceType placeType;
    private boolean haveTemp;
    private boolean haveHum;
    private boolean haveExTemp;
    private boolean haveExHum;
    private boolean tempSwitch; //温度警报开关
    private boolean humSwitch;  //湿度警报开关
    private int temp;
    private int hum;
    /**
     * The high and low limits are stored as given; nothing here checks that low is below high.
     */
    private int highTemp;
    private int highHum;
    private int lowTemp;
    private int lowHum;
    /**
     * tempCa, humCa and externalCa are kept only through their setters; setAdvData never touches
     * them.
     */
    private int tempCa;
    private int humCa;
    private int externalCa;
    /**
     * version and versionStr are independent fields and nothing here derives one from the other.
     */
    private String version;
    private String versionStr;
    private boolean mustRead;   //广播强制读取历史记录
    private long addDateTime;   //添加到应用的时间
    /**
     * Not updated by setAdvData.
     */
    private long advDateTime;   //最后一次扫描到的广播时间


    /**
     * Copies eight primitive values one by one, so later changes to bean do not affect this
     * object; bean must not be null or a NullPointerException is thrown.
     */
    public void setAdvData(DeviceBean bean){
        this.rssi = bean.getRssi();
        this.battery = bean.getBattery();
        this.haveTemp = bean.isHaveTemp();
        this.haveHum = bean.isHaveHum();
        this.haveExTemp = bean.isHaveExTemp();
        this.haveExHum = bean.isHaveExHum();
        this.temp = bean.getTemp();
        this.hum = bean.getHum();
    }
    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public String getPlaceName() {
        return placeName;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    public PlaceType getPlaceType() {
        return placeType;
    }

    public void setPlaceType(PlaceType placeType) {
        this.placeType = placeType;
    }

    public boolean isHaveTemp() {
        return haveTemp;
    }

    public void setHaveTemp(boolean haveTemp) {
        this.haveTemp = haveTemp;
    }

    public boolean isHaveHum() {
        return haveHum;
    }

    public void setHaveHum(boolean haveHum) {
        this.haveHum = haveHum;
    }

    public boolean isHaveExTemp() {
        return haveExTemp;
    }

    public void setHaveExTemp(boolean haveExTemp) {
        this.haveExTemp = haveExTemp;
    }

    public boolean isHaveExHum() {
        return haveExHum;
    }

    public void setHaveExHum(boolean haveExHum) {
        this.haveExHum = haveExHum;
    }

    public int getTemp() {
        return temp;
    }

    public void setTemp(int temp) {
        this.temp = temp;
    }

    public int getHum() {
        return hum;
    }

    public void setHum(int hum) {
        this.hum = hum;
    }

    public int getHighTemp() {
        return highTemp;
    }

    public void setHighTemp(int highTemp) {
        this.highTemp = highTemp;
    }

    public int getHighHum() {
        return highHum;
    }

    public void setHighHum(int highHum) {
        this.highHum = highHum;
    }

    public int getLowTemp() {
        return lowTemp;
    }

    public void setLowTemp(int lowTemp) {
        this.lowTemp = lowTemp;
    }

    public int getLowHum() {
        return lowHum;
    }

    public void setLowHum(int lowHum) {
        this.lowHum = lowHum;
    }

    public int getTempCa() {
        return tempCa;
    }

    public void setTempCa(int tempCa) {
        this.tempCa = tempCa;
    }

    public int getHumCa() {
        return humCa;
    }

    public void setHumCa(int humCa) {
        this.humCa = humCa;
    }

    public boolean isMustRead() {
        return mustRead;
    }

    public void setMustRead(boolean mustRead) {
        this.mustRead = mustRead;
    }

    public int getExternalCa() {
        return externalCa;
    }

    public void setExternalCa(int externalCa) {
        this.externalCa = externalCa;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isTempSwitch() {
        return tempSwitch;
    }

    public void setTempSwitch(boolean tempSwitch) {
        this.tempSwitch = tempSwitch;
    }

    public boolean isHumSwitch() {
        return humSwitch;
    }

    public void setHumSwitch(boolean humSwitch) {
        this.humSwitch = humSwitch;
    }

    public String getVersionStr() {
        return versionStr;
    }

    public void setVersionStr(String versionStr) {
        this.versionStr = versionStr;
    }

    public long getAddDateTime() {
        return addDateTime;
    }

    public void setAddDateTime(long addDateTime) {
        this.addDateTime = addDateTime;
    }

    public long getAdvDateTime() {
        return advDateTime;
    }

    /**
     * Since setAdvData skips this field, the last-seen time has to be set separately whenever
     * broadcast data is merged.
     */
    public void setAdvDateTime(long advDateTime) {
        this.advDateTime = advDateTime;
    }
}
