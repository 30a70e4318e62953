package com.valbenia.minikeeper.bean;

/**
 * One history reading: the value in hundredths (2350 is 23.50) and its time in milliseconds.
 */
public class HistoryValueBean {
    private int value;
    /**
     * Epoch milliseconds; SimpleDB keys remarks by this time.
     */
    private long dateline;

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public long getDateline() {
        return dateline;
    }

    public void setDateline(long dateline) {
        this.dateline = dateline;
    }
}
