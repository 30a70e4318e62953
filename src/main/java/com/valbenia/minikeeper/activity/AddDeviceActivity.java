/*
 * Pairs a new Bluetooth LE sensor. After the user confirms a dialog, it scans and every five
 * seconds picks the strongest device whose MAC address is not yet stored in SimpleDB, then shows
 * it next to a grid of preset places. On done() the selected place's name, type and temperature
 * and humidity limits are copied onto the device. Devices flagged isMustRead are connected first
 * and saved only once the fff2 characteristic is read or the link drops. Other devices are saved
 * at once. The listener registered in onCreate and any pending rescan are both dropped in
 * onDestroy.
 */
package com.valbenia.minikeeper.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valbenia.minikeeper.R;
import com.valbenia.minikeeper.adapter.AddDevicePlaceAdapter;
import com.valbenia.minikeeper.base.BaseActivity;
import com.valbenia.minikeeper.bean.DeviceBean;
import com.valbenia.minikeeper.bean.PlaceBean;
import com.valbenia.minikeeper.utils.PlaceType;
import com.valbenia.minikeeper.utils.SimpleBluetoothManager;
import com.valbenia.minikeeper.utils.SimpleDB;
import com.valbenia.minikeeper.utils.SimpleTools;
import com.valbenia.minikeeper.widget.GridDividerItemDecoration;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * 添加设备 activity
 */
public class AddDeviceActivity extends BaseActivity implements SimpleBluetoothManager.BluetoothDataListener,
        AddDevicePlaceAdapter.PlaceCallBack {

    private LinearLayout contentLayout;
    private RelativeLayout searchLayout;
    private TextView placeText;
    private TextView tempText;
    private TextView humText;
    private TextView addressText;

    private RecyclerView recyclerView;
    /**
     * Built once by initPlaceBeans. Its order is the grid order, and the adapter's selected index
     * points into it.
     */
    private List<PlaceBean> placeBeans = new ArrayList<>();
    private AddDevicePlaceAdapter adapter;

    // 刷新ui 定时器
    private Handler mHandler = new Handler();

    // 选出信号最强且未添加过的设备，没有则重新搜索
    private Runnable mRunnable = () -> {
        // The values are copied into a new list so the removals below leave the manager's scan map
        // untouched.
        List<DeviceBean> deviceBeans = new ArrayList<>(SimpleBluetoothManager.getInstance().scanDevice.values());
        if (deviceBeans.size() != 0) {
            // Walking backwards means removing an item never shifts the entries still to be
            // checked.
            for (int i = deviceBeans.size() - 1; i >= 0; i--) {
                if (SimpleDB.isExistMacAddr(deviceBeans.get(i).getAddress())) {
                    deviceBeans.remove(i);
                }
            }
            if (deviceBeans.size() != 0) {
                // The comparator orders by RSSI, so max returns the strongest signal; for example,
                // -48 wins over -71. The pick is also kept in the deviceBean field for done() and
                // the BLE callbacks.
                DeviceBean deviceBean = this.deviceBean = Collections.max(deviceBeans, (o1, o2) -> o1.getRssi() - o2.getRssi());
                addressText.setText(deviceBean.getAddress());
                contentLayout.setVisibility(View.VISIBLE);
                searchLayout.setVisibility(View.GONE);
            } else {
                // Every device seen is already stored, so scan again. startOrRestartDiscovery
                // reposts this runnable, which makes a five-second retry loop until an unadded
                // device shows up.
                startOrRestartDiscovery();
            }
        } else {
            startOrRestartDiscovery();
        }
    };

    // 添加设备
    private DeviceBean deviceBean;

    /**
     * Created lazily by showProgressHUD and reused. It is shown only while waiting on a must-read
     * device.
     */
    private KProgressHUD hud_progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);
        initViews();
        // Registered here and removed in onDestroy. The connection and read callbacks below are
        // what save a must-read device.
        SimpleBluetoothManager.getInstance().registerBluetoothDataListener(this);
        // Scanning does not start until the user confirms this dialog.
        presentDialogForDiscovery();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgressHUD();
        // Cancels the pending rescan so the runnable never runs against a finished activity.
        mHandler.removeCallbacksAndMessages(null);
        SimpleBluetoothManager.getInstance().unRegisterBluetoothDataListener(this);
        // Also closes any connection that done() opened.
        SimpleBluetoothManager.getInstance().disconnectBLE();
    }

    private void initViews() {
        contentLayout = findViewById(R.id.layout_content);
        searchLayout = findViewById(R.id.layout_search);

        placeText = findViewById(R.id.tv_add_device_place_name);
        tempText = findViewById(R.id.tv_add_device_temp_value);
        humText = findViewById(R.id.tv_add_device_hum_value);
        addressText = findViewById(R.id.text_mac_addr);

        recyclerView = findViewById(R.id.rv_add_device_place);
        // Four columns for the ten presets.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        recyclerView.addItemDecoration(new GridDividerItemDecoration(this));

        initPlaceBeans();
        adapter = new AddDevicePlaceAdapter(this, placeBeans, this);
        recyclerView.setAdapter(adapter);
        // Fills the summary texts with the first preset. This needs placeBeans to be built and the
        // text views to be found first.
        clickPlace(placeBeans.get(0));
    }

    private void initPlaceBeans() {
        PlaceBean indoorPlace = new PlaceBean(PlaceType.INDOOR, getString(R.string.place_indoor), 18, 28, 30, 80);
        placeBeans.add(indoorPlace);
        PlaceBean outdoorPlace = new PlaceBean(PlaceType.OUTDOOR, getString(R.string.place_outdoor), 17, 25, 45, 75);
        placeBeans.add(outdoorPlace);
        PlaceBean childPlace = new PlaceBean(PlaceType.CHILD, getString(R.string.place_child), 18, 22, 45, 55);
        placeBeans.add(childPlace);
        PlaceBean carPlace = new PlaceBean(PlaceType.CAR, getString(R.string.place_car), 18, 25, 50, 80);
        placeBeans.add(carPlace);
        PlaceBean drugPlace = new PlaceBean(PlaceType.DRUG, getString(R.string.place_drug), 10, 20, 45, 75);
        placeBeans.add(drugPlace);
        PlaceBean clothesPlace = new PlaceBean(PlaceType.CLOTHES, getString(R.string.place_clothes), 10, 30, 30, 60);
        placeBeans.add(clothesPlace);
        PlaceBean winePlace = new PlaceBean(PlaceType.WINE, getString(R.string.place_wine), 10, 12, 60, 80);
        placeBeans.add(winePlace);
        PlaceBean petPlace = new PlaceBean(PlaceType.PET, getString(R.string.place_pet), 16, 28, 45, 80);
        placeBeans.add(petPlace);
        PlaceBean fruitPlace = new PlaceBean(PlaceType.FRUIT, getString(R.string.place_fruit), 5, 20, 60, 70);
        placeBeans.add(fruitPlace);
        PlaceBean otherPlace = new PlaceBean(PlaceType.OTHER, getString(R.string.place_other), 18, 28, 30, 80);
        placeBeans.add(otherPlace);
    }

    public void goBack(View view) {
        finish();
    }

    public void done(View view) {
        // If no device was found, the screen just closes without saving anything.
        if (deviceBean != null) {
            // Copies the selected preset's place and limits onto the device so they are stored
            // with it.
            PlaceBean placeBean = placeBeans.get(adapter.getSelectIndex());
            deviceBean.setPlaceName(placeBean.getName());
            deviceBean.setPlaceType(placeBean.getType());
            deviceBean.setLowTemp(placeBean.getLowTemp());
            deviceBean.setHighTemp(placeBean.getHighTemp());
            deviceBean.setLowHum(placeBean.getLowHum());
            deviceBean.setHighHum(placeBean.getHighHum());

            // These devices are saved from the BLE callbacks instead, and the HUD stays up until
            // then.
            if (deviceBean.isMustRead()) {
                showProgressHUD();
                SimpleBluetoothManager.getInstance().connectBLE(deviceBean.getAddress());
            } else {
                SimpleDB.saveDevice(deviceBean.getAddress(), deviceBean);
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    public void clickPlace(PlaceBean placeBean) {
        placeText.setText(placeBean.getName());
        // Limits are held in Celsius. In Fahrenheit mode each one is converted and rounded; for
        // example, 18 gives 18*1.8+32 = 64.4, shown as "64".
        if (SimpleTools.getTempUnit().equals("F")) {
            String lowTemp = String.format(Locale.ENGLISH, "%.0f", placeBean.getLowTemp() * 1.8f + 32);
            String highTemp = String.format(Locale.ENGLISH, "%.0f", placeBean.getHighTemp() * 1.8f + 32);
            tempText.setText(MessageFormat.format("{0}°F - {1}°F", lowTemp, highTemp));
        } else {
            // Any stored unit other than "F" is shown as Celsius.
            tempText.setText(MessageFormat.format("{0}°C - {1}°C", placeBean.getLowTemp(), placeBean.getHighTemp()));
        }
        humText.setText(MessageFormat.format("{0}% - {1}%", placeBean.getLowHum(), placeBean.getHighHum()));
    }

    /**
     * 弹窗提示用户
     * Dialog prompting user with information about scanning.
     */
    private void presentDialogForDiscovery() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(R.string.button_done, (dialogInterface, i) -> startOrRestartDiscovery());
        builder.setMessage(R.string.dialog_message_add_device);
        AlertDialog dialog = builder.create();
        // Neither the back key nor an outside tap closes the dialog, so the only way on is the
        // button that starts discovery.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    // 开启搜索
    private void startOrRestartDiscovery() {
        // The search view stays up until the runnable finds a candidate.
        contentLayout.setVisibility(View.GONE);
        searchLayout.setVisibility(View.VISIBLE);

        SimpleBluetoothManager.getInstance().startBLE(this);
        // Results are checked 5000 ms later by mRunnable.
        mHandler.postDelayed(mRunnable, 5000);
    }

    private void showProgressHUD() {
        if (hud_progress == null) {
            hud_progress = KProgressHUD.create(this);
        }
        hud_progress.show();
        hud_progress.setLabel(getString(R.string.device_adding));
    }

    private void dismissProgressHUD() {
        if (hud_progress != null) {
            hud_progress.dismiss();
        }
    }

    @Override
    public void onConnectedStatusChanged(String address, boolean isConnected) {
        // 连接成功或断开连接的回调
        if (address != null && address.equals(deviceBean.getAddress())) {
            if (isConnected) {
                // 连接成功, 读取实时数据
                SimpleBluetoothManager.getInstance().readRealTimeData();
            } else {
                // 断开连接
                SimpleDB.saveDevice(deviceBean.getAddress(), deviceBean);
                finish();
            }
        }
    }

    @Override
    public void onCharacteristicWrite(String address, String uuid, String value) {
    }

    @Override
    public void onCharacteristicRead(String address, String uuid, String value) {
        // 读到fff2数据后保存设备
        if (uuid.startsWith("0000fff2")) {
            SimpleDB.saveDevice(deviceBean.getAddress(), deviceBean);
            finish();
        }
    }

    @Override
    public void onLeScanDataUpdate() {

    }
}
