/*
 * Keeps temperature and humidity history as two separate lists of HistoryValueBean plus a save
 * time. Both lists start empty, not null, but the setters accept any list and the getters hand
 * back the stored list itself.
 */
package com.valbenia.minikeeper.bean;

import java.util.ArrayList;
import java.util.List;

public class HistoryBean {
    private List<HistoryValueBean> tempBeans = new ArrayList<>();
    private List<HistoryValueBean> humBeans = new ArrayList<>();
    private long saveTime;

    public List<HistoryValueBean> getTempBeans() {
        return tempBeans;
    }

    public void setTempBeans(List<HistoryValueBean> tempBeans) {
        this.tempBeans = tempBeans;
    }

    public List<HistoryValueBean> getHumBeans() {
        return humBeans;
    }

    public void setHumBeans(List<HistoryValueBean> humBeans) {
        this.humBeans = humBeans;
    }

    public long getSaveTime() {
        return saveTime;
    }

    public void setSaveTime(long saveTime) {
        this.saveTime = saveTime;
    }
}
