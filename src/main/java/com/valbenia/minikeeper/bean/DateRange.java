/*
 * Holds a begin and an end date, both public and set together by the constructor.
 */
package com.valbenia.minikeeper.bean;

import java.util.Date;

public class DateRange {
    public Date  dateBegin = null;
    public Date  dateEnd   = null;
    public DateRange(Date dateBegin, Date dateEnd){
        this.dateBegin = dateBegin;
        this.dateEnd = dateEnd;
    }
}
