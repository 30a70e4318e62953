/*
 * Gson model for one entry of the upload response, mapping the keys Index, Result,
 * Informational_Message and Failure_Message onto fields. Result is kept as a plain string; no set
 * of allowed values is checked here.
 */
package com.valbenia.minikeeper.retrofit;

import com.google.gson.annotations.SerializedName;

public class ResultBean {
    @SerializedName("Index")
    private int index;
    @SerializedName("Result")
    private String result;
    @SerializedName("Informational_Message")
    private String informational_Message;
    @SerializedName("Failure_Message")
    private String failure_Message;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getInformational_Message() {
        return informational_Message;
    }

    public void setInformational_Message(String informational_Message) {
        this.informational_Message = informational_Message;
    }

    public String getFailure_Message() {
        return failure_Message;
    }

    public void setFailure_Message(String failure_Message) {
        this.failure_Message = failure_Message;
    }

    /**
     * Builds a single line with the string fields in single quotes; a null field prints as the
     * word null, so it is printed inside quotes as 'null'.
     */
    @Override
    public String toString() {
        return "{" +
                "index=" + index +
                ", result='" + result + '\'' +
                ", informational_Message='" + informational_Message + '\'' +
                ", failure_Message='" + failure_Message + '\'' +
                '}';
    }
}
