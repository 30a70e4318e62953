/*
 * Shows and edits one sensor device's settings: a place name, a reporting interval, temperature
 * and humidity calibration offsets, alert ranges and alert switches, plus a history reset.
 * onCreate loads the stored DeviceBean for the "address" extra, draws it, and connects over BLE
 * only if the device was seen in the scan with enough signal. The connection callback requests the
 * configuration, and a configuration read enables the device-bound controls. Edits to the offsets
 * or the interval write the configuration to the device, and each write acknowledgement triggers a
 * real-time read that refreshes the shown values. The name, alert ranges and switches are saved
 * only to SimpleDB, so they stay editable while disconnected.
 */
package com.valbenia.minikeeper.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.valbenia.minikeeper.R;
import com.valbenia.minikeeper.base.BaseActivity;
import com.valbenia.minikeeper.bean.DeviceBean;
import com.valbenia.minikeeper.utils.BluetoothDataParser;
import com.valbenia.minikeeper.utils.SimpleBluetoothManager;
import com.valbenia.minikeeper.utils.SimpleDB;
import com.valbenia.minikeeper.utils.SimpleTools;
import com.jaygoo.widget.OnRangeChangedListener;
import com.jaygoo.widget.RangeSeekBar;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * Registered as the Bluetooth data listener from initData until onDestroy, so all BLE results for
 * this screen arrive through the callbacks at the bottom of the class.
 */
public class DeviceSettingsActivity extends BaseActivity implements SimpleBluetoothManager.BluetoothDataListener {

    private RelativeLayout nameLayout, intervalLayout, resetLayout;
    private TextView nameText, versionText, statusText, intervalText;
    private TextView tempText, humText;
    private TextView lowTempText, highTempText;
    private TextView lowHumText, highHumText;
    private EditText humCaText, tempCaText;
    private RangeSeekBar tempSeekBar, humSeekBar;
    private Switch tempSwitch, humSwitch;
    /**
     * address is the key for both SimpleDB and the Bluetooth manager; unit is the temperature unit
     * code, where "F" switches every temperature conversion in this class.
     */
    private String address, unit, tempUnitString;
    /**
     * Single mutable copy of the device state that every listener and callback changes in place
     * before saving or writing it.
     */
    private DeviceBean deviceBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_settings);
        unit = SimpleTools.getTempUnit();
        tempUnitString = SimpleTools.getTemperatureUnitString(unit);

        // Views must exist before they are disabled, given listeners, and filled by initData.
        initViews();
        setViewEnable(false);
        initListener();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters first so that no callback reaches this finishing activity while the link is
        // torn down.
        SimpleBluetoothManager.getInstance().unRegisterBluetoothDataListener(this);
        SimpleBluetoothManager.getInstance().disconnectBLE();
    }

    private void initViews() {
        nameLayout = (RelativeLayout) findViewById(R.id.rl_item_name);
        intervalLayout = (RelativeLayout) findViewById(R.id.rl_item_interval);
        resetLayout = (RelativeLayout) findViewById(R.id.rl_item_reset);
        statusText = (TextView) findViewById(R.id.text_status);
        nameText = (TextView) findViewById(R.id.text_name_value);
        intervalText = (TextView) findViewById(R.id.text_interval_value);
        versionText = (TextView) findViewById(R.id.text_version_value);

        tempText = (TextView) findViewById(R.id.text_value_realtime_temp);
        tempCaText = (EditText) findViewById(R.id.text_input_calibration_temp);
        humText = (TextView) findViewById(R.id.text_value_realtime_hum);
        humCaText = (EditText) findViewById(R.id.text_input_calibration_hum);

        lowTempText = (TextView) findViewById(R.id.text_seek_min_value_temp);
        highTempText = (TextView) findViewById(R.id.text_seek_max_value_temp);
        lowHumText = (TextView) findViewById(R.id.text_seek_min_value_hum);
        highHumText = (TextView) findViewById(R.id.text_seek_max_value_hum);

        tempSeekBar = (RangeSeekBar) findViewById(R.id.seekBar_temp);
        humSeekBar = (RangeSeekBar) findViewById(R.id.seekBar_hum);

        tempSwitch = (Switch) findViewById(R.id.switch_alert_temp);
        humSwitch = (Switch) findViewById(R.id.switch_alert_hum);
    }

    private void initListener() {
        nameLayout.setOnClickListener((v) -> showSetPlaceNameDialog());
        intervalLayout.setOnClickListener((v) -> showSetIntervalDialog());
        resetLayout.setOnClickListener((v) -> showClearHistoryDialog());

        // Commits the temperature offset when the keyboard's done, next or previous action fires;
        // other actions return false so the default handling still runs.
        tempCaText.setOnEditorActionListener((v, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_PREVIOUS) {
                float tempCa = 0.0f;
                // Text that is not numeric counts as 0, which clears the offset if one was stored.
                if (SimpleTools.isNumeric(v.getText().toString())) {
                    tempCa = Float.parseFloat(v.getText().toString());
                }

                // The offset is typed in the shown unit but stored in Celsius, and a difference
                // needs no 32 shift: 9 °F becomes 5 °C.
                if (unit.equals("F")) {
                    tempCa = tempCa / 1.8f;
                }

                // The clamp is in Celsius after the conversion, so in Fahrenheit the allowed input
                // is ±90.
                if (tempCa > 50.0f) {
                    tempCa = 50.0f;
                } else if (tempCa < -50.0f) {
                    tempCa = -50.0f;
                }

                // Stored in hundredths and cut toward zero: 1.234 becomes 123 and -1.239 becomes
                // -123.
                int temp = (int) (tempCa * 100);

                // A device with an external temperature probe keeps a separate offset for it, and
                // updateTempAndHum shows that offset instead of the internal one.
                if (deviceBean.isHaveExTemp()) {
                    // A write goes out only when the value changed; the answer comes back through
                    // onCharacteristicWrite.
                    if (temp != deviceBean.getExternalCa()) {
                        deviceBean.setExternalCa(temp);
                        SimpleBluetoothManager.getInstance().writeCfgData(deviceBean);
                    }
                } else {
                    if (temp != deviceBean.getTempCa()) {
                        deviceBean.setTempCa(temp);
                        SimpleBluetoothManager.getInstance().writeCfgData(deviceBean);
                    }
                }

                hideKeyboard();
                return true;
            }
            return false;
        });

        humCaText.setOnEditorActionListener((v, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_PREVIOUS) {
                float humCa = 0.0f;
                if (SimpleTools.isNumeric(v.getText().toString())) {
                    humCa = Float.parseFloat(v.getText().toString());
                }

                // The humidity offset is limited to ±50 percentage points and then kept in
                // hundredths, as with temperature.
                if (humCa > 50.0f) {
                    humCa = 50.0f;
                } else if (humCa < -50.0f) {
                    humCa = -50.0f;
                }

                int hum = (int) (humCa * 100);
                if (hum != deviceBean.getHumCa()) {
                    deviceBean.setHumCa(hum);
                    SimpleBluetoothManager.getInstance().writeCfgData(deviceBean);
                }

                hideKeyboard();
                return true;
            }
            return false;
        });

        // The seek bar works in whole Celsius degrees; only the labels are converted, so -30..125
        // °C reads as -22..257 °F.
        tempSeekBar.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float min, float max, boolean isFromUser) {
                if (unit.equals("F")) {
                    lowTempText.setText(String.format(Locale.ENGLISH, "%s:%.0f%s", getString(R.string.range_min), 1.8 * min + 32, tempUnitString));
                    highTempText.setText(String.format(Locale.ENGLISH, "%s:%.0f%s", getString(R.string.range_max), 1.8 * max + 32, tempUnitString));
                } else {
                    lowTempText.setText(String.format(Locale.ENGLISH, "%s:%.0f%s", getString(R.string.range_min), min, tempUnitString));
                    highTempText.setText(String.format(Locale.ENGLISH, "%s:%.0f%s", getString(R.string.range_max), max, tempUnitString));
                }
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {
                // The progress is rounded by the %.0f format before parsing, so 24.6 becomes 25;
                // the ranges are saved locally and not written to the device.
                deviceBean.setLowTemp(Integer.parseInt(String.format(Locale.ENGLISH, "%.0f", view.getLeftSeekBar().getProgress())));
                deviceBean.setHighTemp(Integer.parseInt(String.format(Locale.ENGLISH, "%.0f", view.getRightSeekBar().getProgress())));
                SimpleDB.saveDevice(address, deviceBean);
            }
        });

        humSeekBar.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float min, float max, boolean isFromUser) {
                lowHumText.setText(String.format(Locale.ENGLISH, "%s:%.0f%%", getString(R.string.range_min), min));
                highHumText.setText(String.format(Locale.ENGLISH, "%s:%.0f%%", getString(R.string.range_max), max));
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {
                deviceBean.setLowHum(Integer.parseInt(String.format(Locale.ENGLISH, "%.0f", view.getLeftSeekBar().getProgress())));
                deviceBean.setHighHum(Integer.parseInt(String.format(Locale.ENGLISH, "%.0f", view.getRightSeekBar().getProgress())));
                SimpleDB.saveDevice(address, deviceBean);
            }
        });

        // Alert switches change only the stored copy; no Bluetooth write follows.
        tempSwitch.setOnCheckedChangeListener((v, isCheck) -> {
            deviceBean.setTempSwitch(isCheck);
            SimpleDB.saveDevice(address, deviceBean);
        });

        humSwitch.setOnCheckedChangeListener((v, isCheck) -> {
            deviceBean.setHumSwitch(isCheck);
            SimpleDB.saveDevice(address, deviceBean);
        });
    }

    private void initData() {
        Intent intent = getIntent();
        address = intent.getStringExtra("address");
        deviceBean = SimpleDB.getDevice(address);

        SimpleBluetoothManager.getInstance().registerBluetoothDataListener(this);
        if (SimpleBluetoothManager.getInstance().scanDevice.containsKey(address)) {
            // RSSI is in dBm: a device at -80 gets a connection attempt, while one at -90, or one
            // missing from the scan map, only gets a status message.
            if (SimpleBluetoothManager.getInstance().scanDevice.get(address).getRssi() >= -85) {
                SimpleBluetoothManager.getInstance().connectBLE(address);
                statusText.setText(getString(R.string.device_settings_connecting_status));
                statusText.setBackgroundColor(getResources().getColor(R.color.statusConnecting));
            } else {
                statusText.setText(getString(R.string.device_settings_rssi_low_status));
                statusText.setBackgroundColor(getResources().getColor(R.color.statusNotfound));
            }
        } else {
            statusText.setText(getString(R.string.device_settings_notfound_status));
            statusText.setBackgroundColor(getResources().getColor(R.color.statusNotfound));
        }

        // Draws the stored values at once, so the screen is filled before any Bluetooth data
        // arrives.
        setDataView();
    }

    /**
     * Covers only the controls whose changes go to the device; the name, seek bars and switches
     * stay usable at all times.
     */
    private void setViewEnable(boolean bool) {
        intervalLayout.setEnabled(bool);
        resetLayout.setEnabled(bool);
        tempCaText.setEnabled(bool);
        humCaText.setEnabled(bool);
    }

    private void setDataView() {
        nameText.setText(deviceBean.getPlaceName());
        // The interval is in seconds: 300 shows as 5 with the minute label, while 90 stays 90 with
        // the seconds label.
        if (deviceBean.getInterval() % 60 == 0) {
            intervalText.setText(MessageFormat.format("{0}{1}", deviceBean.getInterval() / 60, getString(R.string.device_setting_interval_min)));
        } else {
            intervalText.setText(MessageFormat.format("{0}{1}", deviceBean.getInterval(), getString(R.string.device_setting_interval_s)));
        }

        if (deviceBean.getVersion() != null) {
            versionText.setText(deviceBean.getVersion());
        }

        tempSwitch.setChecked(deviceBean.isTempSwitch());
        humSwitch.setChecked(deviceBean.isHumSwitch());

        // The range must be set before setProgress so that the stored thresholds fall within it.
        tempSeekBar.setRange(-30, 125);
        tempSeekBar.setProgress(deviceBean.getLowTemp(), deviceBean.getHighTemp());
        if (unit.equals("F")) {
            lowTempText.setText(String.format(Locale.ENGLISH, "%s:%.0f%s", getString(R.string.range_min), 1.8 * deviceBean.getLowTemp() + 32.0, tempUnitString));
            highTempText.setText(String.format(Locale.ENGLISH, "%s:%.0f%s", getString(R.string.range_max), 1.8 * deviceBean.getHighTemp() + 32.0, tempUnitString));
        } else {
            // In Celsius the integer thresholds are printed as they are, giving the same text the
            // seek bar listener produces with %.0f.
            lowTempText.setText(String.format(Locale.ENGLISH, "%s:%s%s", getString(R.string.range_min), deviceBean.getLowTemp(), tempUnitString));
            highTempText.setText(String.format(Locale.ENGLISH, "%s:%s%s", getString(R.string.range_max), deviceBean.getHighTemp(), tempUnitString));
        }

        humSeekBar.setRange(0, 100);
        humSeekBar.setProgress(deviceBean.getLowHum(), deviceBean.getHighHum());
        lowHumText.setText(String.format("%s:%s%%", getString(R.string.range_min), deviceBean.getLowHum()));
        highHumText.setText(String.format("%s:%s%%", getString(R.string.range_max), deviceBean.getHighHum()));

        // Called from here, so every setDataView call also refreshes the live readings and offset
        // fields.
        updateTempAndHum();
    }

    private void updateTempAndHum() {
        // Readings and offsets are kept in hundredths: a temp of 2350 with tempCa 150 shows 25.00
        // °C, or 77.00 °F.
        float temp = deviceBean.getTemp() / 100.0f;
        float hum = deviceBean.getHum() / 100.0f;

        float tempCa = deviceBean.getTempCa() / 100.0f;
        float humCa = deviceBean.getHumCa() / 100.0f;
        float exTempCa = deviceBean.getExternalCa() / 100.0f;

        // With an external probe its offset replaces the internal one, matching how the
        // temperature listener stores it.
        if (deviceBean.isHaveExTemp()) {
            tempCa = exTempCa;
        }

        temp += tempCa;
        hum += humCa;

        // The conversion runs after the offset is added, so the offset stays in Celsius until
        // then.
        if (unit.equals("F")) {
            temp = temp * 1.8f + 32.0f;
        }

        tempText.setText(String.format(Locale.ENGLISH, "%.2f%s", temp, tempUnitString));
        humText.setText(String.format(Locale.ENGLISH, "%.2f%%", hum));

        // Refilling the fields here overwrites any unsaved text after each device read. The
        // temperature offset is shown in the chosen unit, as it is typed.
        tempCaText.setText(String.format(Locale.ENGLISH, "%.2f", unit.equals("F") ? tempCa * 1.8f : tempCa));
        humCaText.setText(String.format(Locale.ENGLISH, "%.2f", humCa));
    }

    public void goBack(View view) {
        // Both exits return RESULT_OK without data, whether or not anything changed.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }

    private void showSetPlaceNameDialog() {
        @SuppressLint("InflateParams") View view = View.inflate(this, R.layout.dialog_setting_place_name, null);
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(view);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();

        EditText editText = (EditText) dialog.findViewById(R.id.et_setting_place_name);
        // Starts from the shown name and puts the cursor at its end.
        editText.setText(nameText.getText());
        editText.setSelection(editText.getText().length());
        View cancelText = dialog.findViewById(R.id.tv_setting_place_name_cancel);
        cancelText.setOnClickListener((v) -> dialog.dismiss());
        View confirmText = dialog.findViewById(R.id.tv_setting_place_name_confirm);
        confirmText.setOnClickListener((v) -> {
            // Empty names and unchanged names are ignored; the new name is stored locally and
            // shown, with no Bluetooth write.
            if (!TextUtils.isEmpty(editText.getText().toString()) && !editText.getText().toString().equals(deviceBean.getPlaceName())) {
                deviceBean.setPlaceName(editText.getText().toString());
                SimpleDB.saveDevice(address, deviceBean);
                nameText.setText(editText.getText().toString());
            }
            dialog.dismiss();
        });
    }

    private void showSetIntervalDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The interval is picked on a separate screen; its result is handled in onActivityResult.
        builder.setPositiveButton(R.string.btn_confirm, (dialog, which) -> {
            Intent intent = new Intent(this, DeviceSetIntervalActivity.class);
            intent.putExtra("interval", deviceBean.getInterval());
            startActivityForResult(intent, 0);
        });
        builder.setNegativeButton(R.string.btn_cancel, (dialog, which) -> {
            dialog.dismiss();
        });
        builder.setMessage(R.string.dialog_message_change_interval);
        builder.create().show();
    }

    private void showClearHistoryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Confirming only asks the device to reset; the local history is deleted later, when
        // onCharacteristicWrite sees the device's answer.
        builder.setPositiveButton(R.string.btn_confirm, ((dialog, which) -> {
            SimpleBluetoothManager.getInstance().resetHistoryData();
        }));
        builder.setNegativeButton(R.string.btn_cancel, ((dialog, which) -> {
            dialog.dismiss();
        }));
        builder.setTitle(getString(R.string.history_btn_clear_all));
        builder.setMessage(getString(R.string.history_btn_clear_all_dialog));
        AlertDialog dialog = builder.create();
        // Back presses and outside taps cannot close this dialog, so it ends only with one of its
        // two buttons.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getCurrentFocus();
        // Without a focused view, a new unattached view stands in so that the getWindowToken call
        // still has an object to run on.
        if (v == null)
            v = new View(this);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        // Clearing focus as well ends editing, so the field no longer looks active.
        if (getCurrentFocus() instanceof EditText) {
            ((EditText) getCurrentFocus()).clearFocus();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request code is not checked because only the interval screen is started for a
        // result; a missing extra falls back to 60 seconds.
        if (resultCode == RESULT_OK && data != null) {
            int interval = data.getIntExtra("interval", 60);
            deviceBean.setInterval(interval);
            // The new interval reaches the screen only after the device's write answer is parsed
            // in onCharacteristicWrite.
            SimpleBluetoothManager.getInstance().writeCfgData(deviceBean);
        }
    }

    @Override
    public void onLeScanDataUpdate() {

    }

    @Override
    public void onConnectedStatusChanged(String address, boolean isConnected) {
        // Events for other devices are ignored because the manager sends them to every registered
        // listener.
        if (address != null && address.equals(this.address)) {
            if (isConnected) {
                statusText.setText(getString(R.string.device_settings_connected_status));
                statusText.setBackgroundColor(getResources().getColor(R.color.statusConnected));
                // Reading the configuration is what enables the controls, in onCharacteristicRead.
                SimpleBluetoothManager.getInstance().readCfgData();
            } else {
                // Disables the device-bound controls again so that no edits are written to a lost
                // connection.
                setViewEnable(false);
                statusText.setText(R.string.device_settings_disconnected_status);
                statusText.setBackgroundColor(getResources().getColor(R.color.statusDisconnected));
            }
        }
    }

    @Override
    public void onCharacteristicRead(String address, String uid, String hexData) {
        // Characteristic UUID prefixes choose the parser: fff1 carries the configuration and fff2
        // the real-time readings.
        if (uid.startsWith("0000fff1")) {
            // Controls are enabled only once the configuration has been read, so offsets and the
            // interval are never edited before the device values are known.
            setViewEnable(true);
            statusText.setText(R.string.device_settings_readed_status);
            statusText.setBackgroundColor(getResources().getColor(R.color.statusConnected));
            BluetoothDataParser.parseFcToDeviceData(deviceBean, hexData);
            SimpleDB.saveDevice(this.address, deviceBean);
            setDataView();
        } else if (uid.startsWith("0000fff2")) {
            // Real-time readings update the shown values but are not saved to SimpleDB.
            BluetoothDataParser.parseRealDeviceData(deviceBean, hexData);
            setDataView();
        }
    }

    @Override
    public void onCharacteristicWrite(String address, String uid, String hexData) {
        if (uid.startsWith("0000fff1")) {
            // The written configuration is parsed back into the bean and saved, then a real-time
            // read refreshes the shown readings with the new offsets.
            BluetoothDataParser.parseFcToDeviceData(deviceBean, hexData);
            SimpleDB.saveDevice(this.address, deviceBean);
            SimpleBluetoothManager.getInstance().readRealTimeData();
            setDataView();
        } else if (uid.startsWith("0000fff9") && hexData.equals("01")) {
            SimpleDB.deleteDeviceHistory(address);
        }
    }
}
