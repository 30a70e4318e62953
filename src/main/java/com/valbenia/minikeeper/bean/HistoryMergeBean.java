/*
 * One record pairing a temperature value and a humidity value under a single time and a remark,
 * with plain getters and setters.
 */
package com.valbenia.minikeeper.bean;

public class HistoryMergeBean {
    private int tempValue;
    private int humValue;
    private long dateline; //时间
    private String remark; //备注;

    public int getTempValue() {
        return tempValue;
    }

    public void setTempValue(int tempValue) {
        this.tempValue = tempValue;
    }

    public int getHumValue() {
        return humValue;
    }

    public void setHumValue(int humValue) {
        this.humValue = humValue;
    }

    public long getDateline() {
        return dateline;
    }

    public void setDateline(long dateline) {
        this.dateline = dateline;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
