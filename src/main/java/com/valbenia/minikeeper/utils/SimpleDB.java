package com.valbenia.minikeeper.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valbenia.minikeeper.bean.DeviceBean;
import com.valbenia.minikeeper.bean.HistoryBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Local store: the saved devices (one entry per address, in the order added), and per address the
 * downloaded history and the remarks of the history log, each kept as JSON in the preferences.
 */
public class SimpleDB {
    private static final String KEY_DEVICES = "devices";
    /**
     * Each prefix is joined with the address, so every device's history and remarks sit under
     * their own key.
     */
    private static final String KEY_HISTORY = "history_";
    private static final String KEY_MARKS = "marks_";
    private static final Gson gson = new Gson();

    public static List<DeviceBean> getDeviceList() {
        // Gson gives null for missing JSON, so an empty, modifiable list is returned instead.
        List<DeviceBean> list = gson.fromJson(SimpleSharedPreferences.getString(KEY_DEVICES, null),
                new TypeToken<List<DeviceBean>>() {}.getType());
        return list == null ? new ArrayList<>() : list;
    }

    public static DeviceBean getDevice(String address) {
        for (DeviceBean bean : getDeviceList()) {
            // Exact match, case included.
            if (bean.getAddress().equals(address)) {
                return bean;
            }
        }
        return null;
    }

    public static boolean isExistMacAddr(String address) {
        return getDevice(address) != null;
    }

    /**
     * Replaces the device saved under the same address in place, or adds it at the end.
     */
    public static void saveDevice(String address, DeviceBean deviceBean) {
        List<DeviceBean> list = getDeviceList();
        // The address argument overrides any address already in the bean, so the entry and its key
        // always agree.
        deviceBean.setAddress(address);
        int index = indexOf(list, address);
        if (index >= 0) {
            list.set(index, deviceBean);
        } else {
            list.add(deviceBean);
        }
        // The whole list is rewritten each time. apply() changes the in-memory value at once, so
        // an immediate getDeviceList() sees it.
        SimpleSharedPreferences.putString(KEY_DEVICES, gson.toJson(list));
    }

    public static void deleteDevice(String address) {
        List<DeviceBean> list = getDeviceList();
        int index = indexOf(list, address);
        if (index >= 0) {
            // Only the device entry goes; its history and remarks stay under their own keys.
            list.remove(index);
            SimpleSharedPreferences.putString(KEY_DEVICES, gson.toJson(list));
        }
    }

    private static int indexOf(List<DeviceBean> list, String address) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getAddress().equals(address)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Never null: a device without saved history gets an empty HistoryBean.
     */
    public static HistoryBean getDeviceHistory(String address) {
        HistoryBean bean = gson.fromJson(SimpleSharedPreferences.getString(KEY_HISTORY + address, null), HistoryBean.class);
        return bean == null ? new HistoryBean() : bean;
    }

    public static void saveDeviceHistory(String address, HistoryBean historyBean) {
        SimpleSharedPreferences.putString(KEY_HISTORY + address, gson.toJson(historyBean));
    }

    public static void deleteDeviceHistory(String address) {
        // Removing the key makes the next getDeviceHistory return an empty HistoryBean.
        SimpleSharedPreferences.getPreferences().edit().remove(KEY_HISTORY + address).apply();
    }

    /**
     * Remarks keyed by the reading's time in ms; null when none were saved.
     */
    public static Map<String, String> getHistoryMarkData(String address) {
        // Unlike the other getters, this makes no empty default, so callers must handle null.
        return gson.fromJson(SimpleSharedPreferences.getString(KEY_MARKS + address, null),
                new TypeToken<Map<String, String>>() {}.getType());
    }

    public static void saveHistoryMarkData(String address, Map<String, String> markData) {
        SimpleSharedPreferences.putString(KEY_MARKS + address, gson.toJson(markData));
    }
}
