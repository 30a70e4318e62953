/*
 * Home screen that lists the saved sensor devices, keeps their readings current from Bluetooth LE
 * scan advertisements, and raises a sound-and-dialog alarm when a reading leaves its limits. When
 * automatic upload is on, a loop run through mHandler visits the devices one at a time by list
 * position: it connects, reads the configuration, pulls the temperature history and then any
 * humidity history, and uploads the readings with Retrofit. It then disconnects and moves on. One
 * device is polled at a time, and that device's progress is held in shared fields (connectPos,
 * historyDataLen, dataCount, beginTime, isGetTemp, tempBeans, humBeans). Those fields are reset at
 * the start of each turn and advanced only by the order of characteristic reads that arrive.
 */
package com.valbenia.minikeeper.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.valbenia.minikeeper.R;
import com.valbenia.minikeeper.adapter.HomeDevicesAdapter;
import com.valbenia.minikeeper.base.BaseActivity;
import com.valbenia.minikeeper.bean.DeviceBean;
import com.valbenia.minikeeper.bean.HistoryValueBean;
import com.valbenia.minikeeper.retrofit.DataBean;
import com.valbenia.minikeeper.retrofit.HomeApi;
import com.valbenia.minikeeper.retrofit.ResultBean;
import com.valbenia.minikeeper.retrofit.RetrofitUtils;
import com.valbenia.minikeeper.utils.BluetoothDataParser;
import com.valbenia.minikeeper.utils.SimpleBluetoothManager;
import com.valbenia.minikeeper.utils.SimpleDB;
import com.valbenia.minikeeper.utils.SimpleTools;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Serves as the click handler for the toolbar icons, the listener for scan and GATT events from
 * the SimpleBluetoothManager singleton, and the callback for row actions in HomeDevicesAdapter.
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener, SimpleBluetoothManager.BluetoothDataListener, HomeDevicesAdapter.HomeDeviceCallBack {

    private TextView statusText;//底部状态
    private ImageView settingImage;//设置按钮
    private ImageView addImage;//添加设备

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView recyclerView;
    private HomeDevicesAdapter adapter;//保存设备适配器

    private List<DeviceBean> deviceBeans = new ArrayList<>(); //设备数据列表
    /**
     * Used as a set of device addresses that have already alarmed; the values are always null. An
     * address stays in it until a device-settings screen returns RESULT_OK, so each device alarms
     * at most once until then.
     */
    private Map<String, String> isAlertDeviceMap = new HashMap<>();

    /**
     * Request codes that tell onActivityResult which screen returned; the value 18 is matched in
     * onRequestPermissionsResult.
     */
    private final int INTENT_RESULT_APP_SETTINGS = 8;
    private final int REQUEST_LOCATION = 18;

    private final int INTENT_RESULT_DEVICE_SETTINGS = 28;

    /**
     * Message codes for mHandler: stop the refresh spinner, start the next device's poll, and drop
     * the Bluetooth connection.
     */
    private static final int REFRESH_DEVICE_LIST = 1;
    private static final int CONNECT_GET_HISTORY = 2;
    private static final int DISCONNECT_BLE_DEVICE = 3;

    private List<HistoryValueBean> tempBeans;
    private List<HistoryValueBean> humBeans;
    private boolean isGetTemp;
    /**
     * Zero means the next history read is the header that carries the reading count. It is set
     * from that header and put back to zero once the list is full, so the following read is not
     * taken as data.
     */
    private int historyDataLen;//获取记录的个数
    /**
     * Counts down the history packets still to come. restoreData reads a value of zero as meaning
     * the current packet is the last one.
     */
    private int dataCount;//记录多少包数据
    /**
     * Timestamp, in ms, given to the first history reading; reading n is stamped beginTime + n ×
     * interval seconds.
     */
    private long beginTime;//记录开始时间
    /**
     * Last known position, read only when permission is granted; while it is null, uploads carry
     * no latitude or longitude.
     */
    private Location location;

    private boolean upload;//是否自动上传

    /**
     * Index into deviceBeans of the device whose history is being pulled; -1 until the first poll.
     */
    private int connectPos;//正在获取数据的设备

    /**
     * Created on the main thread with no explicit Looper, so all three messages run on the UI
     * thread, in the same queue as the Bluetooth callbacks that post them.
     */
    private Handler mHandler = new Handler(msg -> {
        switch (msg.what){
            case REFRESH_DEVICE_LIST:
                mSwipeRefreshLayout.setRefreshing(false);
                break;
            case CONNECT_GET_HISTORY:
                connectToGetHistory();
                break;
            case DISCONNECT_BLE_DEVICE:
                SimpleBluetoothManager.getInstance().disconnectBLE();
                break;
        }
        return false;
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        tempBeans = new ArrayList<>();
        humBeans = new ArrayList<>();

        // Starting at -1 makes the first increment in connectToGetHistory select position 0.
        connectPos = -1;
        initView();
        setListener();
        initPresenter();
    }

    public void initView() {
        statusText = findViewById(R.id.text_status);
        settingImage = findViewById(R.id.image_setting);
        addImage = findViewById(R.id.image_add);

        mSwipeRefreshLayout = findViewById(R.id.swipe_container);

        recyclerView = findViewById(R.id.list_device);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            // Scanning restarts only when saved devices exist, since scan results are matched only
            // against this list.
            if (deviceBeans.size() > 0){
                SimpleBluetoothManager.getInstance().startBLE(this);
            }
            // The spinner is cleared after 500 ms. It is not tied to scan results.
            mHandler.sendEmptyMessageDelayed(REFRESH_DEVICE_LIST, 500);

        });

    }

    public void setListener() {
        settingImage.setOnClickListener(this);
        addImage.setOnClickListener(this);
    }

    /**
     * The listener is registered before the adapter exists; onLeScanDataUpdate checks adapter for
     * null to cover a scan event in that gap.
     */
    public void initPresenter() {
        SimpleBluetoothManager.getInstance().registerBluetoothDataListener(this);

        checkBluetoothAndLocationPermission();

        adapter = new HomeDevicesAdapter(this, this, deviceBeans);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Visibility of statusText records whether polling is running. Because onResume calls this
     * every time, the check keeps a second poll loop from being queued; switching upload off hides
     * the bar and ends any transfer under way.
     */
    private void initUpload(){
        if (upload){
            if (statusText.getVisibility() != View.VISIBLE){
                statusText.setVisibility(View.VISIBLE);
                mHandler.sendEmptyMessageDelayed(CONNECT_GET_HISTORY, 1000);
            }
        } else {
            if (statusText.getVisibility() == View.VISIBLE){
                statusText.setVisibility(View.GONE);
                checkCrcAndDisconnect();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list is reloaded from SimpleDB on each resume, so devices added, edited or removed
        // on other screens appear here.
        initDataList();

        if (deviceBeans.size() > 0 ){
            // startBLE is skipped while a scan is already running.
            if (!SimpleBluetoothManager.getInstance().mScanning){
                SimpleBluetoothManager.getInstance().startBLE(this);
            }
        }

        if (adapter != null){
            adapter.notifyDataSetChanged();
        }

        // The upload setting is reread on each resume, so a change made elsewhere starts or stops
        // polling here.
        upload = SimpleTools.getUploadState();
        initUpload();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each device is saved, including the advertisement data and parsed configuration set on
        // it while on screen, and then scanning stops.
        for (int i = 0; i < deviceBeans.size(); i++){
            SimpleDB.saveDevice(deviceBeans.get(i).getAddress(), deviceBeans.get(i));
        }

        SimpleBluetoothManager.getInstance().stopBLE();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SimpleBluetoothManager.getInstance().unRegisterBluetoothDataListener(this);
        // Polling ends with the screen: a queued poll or a later upload reply connects nothing.
        upload = false;

        checkCrcAndDisconnect();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results change nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == INTENT_RESULT_APP_SETTINGS){
                upload = SimpleTools.getUploadState();
                initUpload();
            } else if (requestCode == INTENT_RESULT_DEVICE_SETTINGS){
                // Clearing the map lets every device alarm again against its possibly changed
                // limits.
                isAlertDeviceMap.clear();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // After the activity finishes, the whole process is ended, so nothing held by the
        // singletons survives leaving by Back.
        super.onBackPressed();
        //退出
        System.exit(0);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.image_setting){
            startActivityForResult(new Intent(this, AppSettingsActivity.class), INTENT_RESULT_APP_SETTINGS);
        } else if (view.getId() == R.id.image_add){
            startActivity(new Intent(this, AddDeviceActivity.class));
        }
    }

    @Override
    public void addDevice() {
        startActivity(new Intent(this, AddDeviceActivity.class));
    }

    @Override
    public void removeDevice(String address) {
        showDeleteDeviceDialog(address);
    }

    /**
     * Started for a result so that a RESULT_OK return resets the alarm record in onActivityResult.
     */
    @Override
    public void settingDevice(String address) {
        Intent intent = new Intent(this, DeviceSettingsActivity.class);
        intent.putExtra("address", address);
        startActivityForResult(intent, INTENT_RESULT_DEVICE_SETTINGS);
    }

    @Override
    public void chartDevice(String address) {
        Intent intent = new Intent(this, HistoryActivity.class);
        intent.putExtra("address", address);
        startActivity(intent);
    }

    /**
     * 动态权限
     */
    private void checkBluetoothAndLocationPermission(){
        // All six permissions must be granted before the location is read. If any one is missing,
        // a dialog explains the request and its confirm button asks for all six.
        boolean  isHaveLocationPermission =
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (!isHaveLocationPermission){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton(getString(R.string.btn_confirm), (dialogInterface, i) -> ActivityCompat.requestPermissions(this, new String[]
                            {Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.BLUETOOTH,
                                    Manifest.permission.BLUETOOTH_ADMIN,
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }
                    ,REQUEST_LOCATION));

            builder.setMessage(R.string.dialog_message_permission);
            AlertDialog ad = builder.create();
            ad.show();
        } else {
            location = SimpleTools.getLastKnownLocation(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_LOCATION: {
                // Only the first result, coarse location, is checked before the last known
                // location is read.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    Log.i(TAG, "onRequestPermissionsResult: 用户接受定位权限");

                    location = SimpleTools.getLastKnownLocation(this);

                } else {
                    // permission denied
                    Log.i(TAG, "onRequestPermissionsResult: 用户拒绝定位权限");
                }
            }
        }
    }

    /**
     * The list is cleared and refilled in place because the adapter holds this same list object.
     */
    private void initDataList(){
        deviceBeans.clear();
        deviceBeans.addAll(SimpleDB.getDeviceList());
    }

    /**
     * Bottom sheet that confirms removal. On confirm, the device is deleted from SimpleDB and the
     * list and adapter are refreshed from it.
     */
    private void showDeleteDeviceDialog(String address){
        Dialog mDialog = new Dialog(this, R.style.NormalDialog);
        View contentView = View.inflate(this, R.layout.dialog_delete_device, null);
        mDialog.setContentView(contentView);

        Window window = mDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);// 此处可以设置dialog显示的位置
        window.setWindowAnimations(R.style.BottomDialogStyle); // 添加动画
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        mDialog.show();

        // 确定
        mDialog.findViewById(R.id.close_account_confirm_layout).setOnClickListener(view -> {
            mDialog.dismiss();
            SimpleDB.deleteDevice(address);
            initDataList();
            adapter.notifyDataSetChanged();
            if (upload) {
                // Polling goes by list position, so a transfer under way ends and the cycle goes
                // on over the shorter list.
                checkCrcAndDisconnect();
                // Any queued poll is dropped before a new one is posted, so this path leaves one
                // pending poll and not two loops.
                mHandler.removeMessages(CONNECT_GET_HISTORY);
                mHandler.sendEmptyMessageDelayed(CONNECT_GET_HISTORY, 1000);
            }
        });
        // 取消
        mDialog.findViewById(R.id.close_account_cancel_layout).setOnClickListener(view -> mDialog.dismiss());
    }

    /**
     * The alarm tone loops until the dialog closes, and it plays only while the app is in the
     * foreground. The dialog can't be cancelled by Back or an outside touch, so OK is the only way
     * out, and the dismiss listener stops and releases the player.
     */
    private void showAlert(String title, String message) {
        MediaPlayer player = null;
        if (SimpleTools.isAppForeground(this, getPackageName())) { // 当前app在前台,才播放报警音
            try {
                player = MediaPlayer.create(this, R.raw.alarm_sound);
                player.start();
                player.setLooping(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(R.string.button_ok, (dialogInterface, which) -> dialogInterface.dismiss());
        builder.setTitle(title);
        builder.setMessage(message);
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);//对话框是否可以取消
        dialog.setCanceledOnTouchOutside(false);// 点击外部不消失
        dialog.show();
        MediaPlayer finalPlayer = player;
        dialog.setOnDismissListener(dialog1 -> {
            if (finalPlayer != null) {
                try {
                    if (finalPlayer.isPlaying()) {
                        finalPlayer.stop();
                    }
                    finalPlayer.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 显示警告并播放警告声音
     * @param deviceBean 设备类
     */
    private void checkAlertTempAndHum(DeviceBean deviceBean){
        // A device already in isAlertDeviceMap is skipped, so repeated scans don't stack dialogs
        // for it.
        if (isAlertDeviceMap.containsKey(deviceBean.getAddress())){
            return;
        }

        boolean isAlertTemp = false; // 默认不警告
        if (deviceBean.isTempSwitch()){ // 因为温度打开，才报警
            // Readings and calibrations are in hundredths: getTemp 2350 with ca -50 gives 23.00,
            // which alarms only if it is above getHighTemp or below getLowTemp.
            int ca = deviceBean.isHaveExTemp()? deviceBean.getExternalCa(): deviceBean.getTempCa(); // 如果是外接，需使用外接矫准温度，否则为内接
            float temp = ((float) (deviceBean.getTemp() + ca) / 100f); //矫准后的温度
            isAlertTemp = temp > deviceBean.getHighTemp() || temp < deviceBean.getLowTemp(); //如果高于或低于，说明警告为true
        }

        boolean isAlertHum = false;
        // Humidity is checked for internal or external sensors alike, and getHumCa is used for
        // both.
        if (deviceBean.isHaveHum() || deviceBean.isHaveExHum()){ //如果有湿度
            if (deviceBean.isHumSwitch()){ //打开湿度开关，才报警湿度
                int ca = deviceBean.getHumCa();
                float hum = (float) (deviceBean.getHum() + ca) / 100f;
                isAlertHum = hum > deviceBean.getHighHum() || hum < deviceBean.getLowHum();
            }
        }

        String alertTitle = "";
        String alertMessage = "";
        if (isAlertTemp && isAlertHum){ // 如果温湿度都报警
            alertTitle = getString(R.string.alert_title_temp_hum);
            alertMessage = deviceBean.getPlaceName() + " " + getString(R.string.alert_is_unsuitable_temp_hum);
        } else if (isAlertTemp){ // 如果只有温度报警
            alertTitle = getString(R.string.alert_title_temperature);
            alertMessage = deviceBean.getPlaceName() + " " + getString(R.string.alert_is_unsuitable_temperature);
        } else if (isAlertHum){ // 如果只有湿度报警
            alertTitle = getString(R.string.alert_title_humidity);
            alertMessage = deviceBean.getPlaceName() + " " + getString(R.string.alert_is_unsuitable_humidity);
        }

        // The address is recorded before the dialog shows, so scans that arrive while it is open
        // are ignored for this device.
        if (isAlertTemp || isAlertHum){ // 报警界面是否展示MessageDialog
            isAlertDeviceMap.put(deviceBean.getAddress(), null);
            showAlert(alertTitle, alertMessage);
        }

    }

    /**
     * Copies the latest advertisement for each saved device present in scanDevice onto that
     * device, runs the alarm check on it, and then redraws the list.
     */
    @Override
    public void onLeScanDataUpdate() {
        //更新设备列表
        for (int i = 0; i < deviceBeans.size(); i++){
            if (SimpleBluetoothManager.getInstance().scanDevice.containsKey(deviceBeans.get(i).getAddress())){
                deviceBeans.get(i).setAdvData(SimpleBluetoothManager.getInstance().scanDevice.get(deviceBeans.get(i).getAddress()));

                checkAlertTempAndHum(deviceBeans.get(i)); // 刷新一次扫描就检查一次报警
            }
        }
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Moves to the next device, wrapping at the end: with 3 devices, connectPos 2 becomes 3 and
     * then 0. The wrap also catches an index left past the end after a delete. When upload is off
     * or the list is empty nothing is posted, and the loop stops.
     */
    private void connectToGetHistory(){
        if (upload && deviceBeans.size() > 0){
            connectPos++;
            if (connectPos >= deviceBeans.size()){
                connectPos = 0;
            }

            //重置
            historyDataLen = 0;
            // The per-turn state is cleared before connecting, because the connect and read
            // callbacks depend on historyDataLen being 0 and on isGetTemp being true.
            tempBeans.clear();
            humBeans.clear();
            isGetTemp = true;//配置是获取温度数据
            SimpleBluetoothManager.getInstance().connectBLE(deviceBeans.get(connectPos).getAddress());

            statusText.setText(getString(R.string.device_settings_connecting_status) + " " + deviceBeans.get(connectPos).getPlaceName());
            statusText.setBackgroundColor(getResources().getColor(R.color.statusConnecting));
        }
    }

    /**
     * For i = 0x2A01A8C0, the bytes from low to high are C0, A8, 01 and 2A, giving 192.168.1.42.
     */
    public String intToIp(int i) {
        // WifiInfo gives the address low byte first, so 192.168.1.42 is printed from the low byte up.
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
    }

    /**
     * Builds one DataBean per temperature reading, pairs it by index with the humidity reading
     * when there is one, converts hundredths to units and formats timestamps in a fixed zone. It
     * posts the list with a SHA-256 of its JSON, and every result schedules the disconnect and the
     * next device.
     */
    private void uploadHistory(){
        statusText.setText("uploading...");
        statusText.setBackgroundColor(getResources().getColor(R.color.statusConnected));

        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ipaddress = wifiManager.getConnectionInfo().getIpAddress();
        String wifiIP = intToIp(ipaddress);

        List<DataBean> beans = new ArrayList<>();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+9:00"));
        for (int i = 0 ; i < tempBeans.size(); i++){
            DataBean dataBean =new DataBean();
            dataBean.setIndex(i);
            dataBean.setDevice_ID(deviceBeans.get(connectPos).getAddress());
            dataBean.setDevice_IP_Address(wifiIP);
            dataBean.setSensed_At(formatter.format(tempBeans.get(i).getDateline()));
            if (location != null){
                dataBean.setLatitude(String.format(Locale.ENGLISH, "%.6f", location.getLatitude()));
                dataBean.setLongitude(String.format(Locale.ENGLISH, "%.6f", location.getLongitude()));
            }
            dataBean.setBattery_Percentage(deviceBeans.get(connectPos).getBattery());
            dataBean.setCelsius((double)tempBeans.get(i).getValue() / 100);
            dataBean.setSave_Async(1);

            // Devices without humidity leave humBeans empty, so those records go out with no
            // humidity value.
            if (i < humBeans.size()) {
                dataBean.setHumidity((double)humBeans.get(i).getValue() / 100);
            }

            beans.add(dataBean);
        }

        // The server address can be overridden by a JVM system property; otherwise the built-in
        // default is used.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(System.getProperty("minikeeper.upload.url", "https://upload-server.example/"))
                .addConverterFactory(GsonConverterFactory.create())
                .client(RetrofitUtils.getOkHttpClient())
                .build();

        HomeApi homeApi = retrofit.create(HomeApi.class);

        Call<List<ResultBean>> call = homeApi.uploadData(getSHA256(beans), beans);
        call.enqueue(new Callback<List<ResultBean>>() {
            @Override
            public void onResponse(Call<List<ResultBean>> call, Response<List<ResultBean>> response) {
                // A non-null body counts as success, and only then is the device's stored history
                // reset through resetHistoryData.
                if (response.body() != null){
                    statusText.setText("Successfully");

                    SimpleBluetoothManager.getInstance().resetHistoryData();
                }
                // Disconnect at 500 ms and move to the next device at 1000 ms, after an error
                // reply too. The disconnect is ordered before the next connect.
                mHandler.sendEmptyMessageDelayed(DISCONNECT_BLE_DEVICE, 500);
                mHandler.sendEmptyMessageDelayed(CONNECT_GET_HISTORY, 1000);
            }

            @Override
            public void onFailure(Call<List<ResultBean>> call, Throwable t) {
                mHandler.sendEmptyMessageDelayed(DISCONNECT_BLE_DEVICE, 500);
                mHandler.sendEmptyMessageDelayed(CONNECT_GET_HISTORY, 1000);

            }
        });
    }

    /**
     * Returns the lowercase hex SHA-256 of the UTC date as yyyyMMdd followed by the Gson JSON of
     * the list, which is 64 characters. It returns "1" if hashing throws.
     */
    private String getSHA256(List<DataBean> dataBeans){
        String json = new Gson().toJson(dataBeans);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String time = formatter.format(System.currentTimeMillis());
        //json数据需要和time字符串拼接
        String strCode = time + json;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] hash = messageDigest.digest(strCode.getBytes(StandardCharsets.UTF_8));

            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                // %02x formats a Byte as unsigned, so -1 becomes "ff" and each byte adds exactly
                // two characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "1";
    }

    /**
     * Decodes one history packet, given as hex, into readings appended to beans. The last short
     * packet carries 10 single 16-bit values. Every other packet carries 5 pairs that insertData
     * expands to 10 values each. Values are little-endian, so "3409" is read as 0x0934 = 2356
     * (23.56), and shortValue keeps the sign, so "38FF" gives -200.
     */
    private void restoreData(List<HistoryValueBean> beans, String value){
        StringBuilder stringBuilder = new StringBuilder(value);
        // Example: with 123 readings, 123 % 50 % 10 = 3. The packet that drops dataCount to 0 is
        // therefore read as single values.
        if (dataCount == 0 && historyDataLen % 50  % 10 > 0){
            for (int i = 0; i < 10; i++){
                String hex = stringBuilder.substring(i * 4, (i + 1) * 4);
                // A zero word is treated as empty and skipped, and it takes no time slot.
                if (!hex.equals("0000")){

                    int tempV = Integer.valueOf(hex.substring(2, 4) + hex.substring(0 ,2), 16).shortValue();
                    // The timestamp comes from how many readings are already in the list, so each
                    // value lands on its own slot after beginTime.
                    long nowTime = beginTime + beans.size() * deviceBeans.get(connectPos).getInterval() * 1000L;

                    HistoryValueBean bean = new HistoryValueBean();
                    bean.setValue(tempV);
                    bean.setDateline(nowTime);
                    beans.add(bean);

                }
            }
        } else {
            for (int i = 0; i < 5; i++){
                String pre = stringBuilder.substring(i * 8, (i * 8) + 4);
                String last = stringBuilder.substring((i * 8) + 4, (i * 8) + 8);
                // A pair is used only if both halves are non-zero.
                if (!pre.equals("0000") && !last.equals("0000")){
                    int preV = Integer.valueOf(pre.substring(2, 4) + pre.substring(0 ,2), 16).shortValue();
                    int lastV = Integer.valueOf(last.substring(2, 4) + last.substring(0 ,2), 16).shortValue();
                    long nowTime = beginTime + beans.size() * deviceBeans.get(connectPos).getInterval() * 1000L;
                    insertData(beans, preV, lastV, nowTime);//添加数据
                }
            }
        }
    }

    /**
     * Fills 10 readings from min to max at one interval apart, using the integer step (max - min)
     * / 9, with the first and last set exactly. For example, min 2000 and max 2090 give a step of
     * 10 and 2000, 2010 … 2080, 2090; max 2005 gives a step of 0, so the eight middle values all
     * equal 2000.
     */
    private void insertData(List<HistoryValueBean> beans, int min, int max, long time){
        int s = (max - min) / 9;//插入数据

        for (int i = 0; i < 10; i++){
            HistoryValueBean bean = new HistoryValueBean();
            bean.setDateline(time + deviceBeans.get(connectPos).getInterval() * i * 1000L);
            if (i == 0){
                bean.setValue(min);
            } else if (i == 9){
                bean.setValue(max);
            } else {
                bean.setValue(min + i * s);
            }
            beans.add(bean);

        }

    }

    /**
     * 如果在获取历史记录的过程中断开
     */
    private void checkCrcAndDisconnect(){
        // Connected with a non-zero historyDataLen means a transfer is in progress. The matching
        // CRC is written first, and the disconnect is delayed 500 ms to give it time to go out.
        if (SimpleBluetoothManager.getInstance().getBleStatus() == SimpleBluetoothManager.BLE_STATUS_CONNECTED
                && historyDataLen != 0){//已连接并且开始拉取数据
            // The CRC sent matches the phase in progress, temperature or humidity.
            if (isGetTemp){
                SimpleBluetoothManager.getInstance().writeGetTempCrc();
            } else {
                SimpleBluetoothManager.getInstance().writeGetHumCrc();
            }
            mHandler.sendEmptyMessageDelayed(DISCONNECT_BLE_DEVICE, 500);
        } else {
            // With no transfer running, the disconnect is posted to run on the next pass of the
            // message queue.
            mHandler.sendEmptyMessage(DISCONNECT_BLE_DEVICE);
        }
    }

    /**
     * For example, 49.593 is shown as the loading label followed by "49.59%".
     */
    private void showHistoryProgress(double value){
        statusText.setText(String.format(getString(R.string.device_settings_loading_status) + " %.2f%%", value));
    }

    @Override
    public void onConnectedStatusChanged(String address, boolean isConnected) {
        // Events for any device other than the one being polled are ignored. connectPos of −1
        // means no polling has started; after a delete it may be past the end of the list.
        if (connectPos >= 0 && connectPos < deviceBeans.size() && deviceBeans.get(connectPos).getAddress().equals(address)){
            if (isConnected){
                // The configuration is read only on a fresh turn; connectToGetHistory always
                // zeroes historyDataLen before connecting.
                if (historyDataLen == 0){//尚未拉取记录时先读取配置
                    statusText.setText(getString(R.string.device_settings_connected_status));
                    statusText.setBackgroundColor(getResources().getColor(R.color.statusConnected));
                    SimpleBluetoothManager.getInstance().readCfgData();
                }
            } else {
                statusText.setText(R.string.device_settings_disconnected_status);
                statusText.setBackgroundColor(getResources().getColor(R.color.statusDisconnected));

                // Any disconnect of the polled device, requested or not, schedules another poll 1
                // s later.
                mHandler.sendEmptyMessageDelayed(CONNECT_GET_HISTORY, 1000);
            }
        }
    }

    @Override
    public void onCharacteristicRead(String address, String uuid, String valueHex) {
        if (connectPos >= 0 && connectPos < deviceBeans.size() && deviceBeans.get(connectPos).getAddress().equals(address)){

            // The configuration reply is parsed onto the device and saved, and then the
            // temperature header request starts the history pull.
            if (uuid.startsWith("0000fff1")){// 成功获取设备配置信息
                statusText.setText(R.string.device_settings_loading_status);
                statusText.setBackgroundColor(getResources().getColor(R.color.statusConnecting));

                deviceBeans.set(connectPos,
                        BluetoothDataParser.parseFcToDeviceData(deviceBeans.get(connectPos), valueHex));
                SimpleDB.saveDevice(address, deviceBeans.get(connectPos));

                isGetTemp = true;
                SimpleBluetoothManager.getInstance().writeGetTempHeader();
            } else if (uuid.startsWith("0000fff6")){ // 历史记录数据
                if (historyDataLen == 0){//说明还没获取到总数
                    // The count is the first 4 bytes, little-endian: "7B000000" is reordered to
                    // "0000007B" = 123.
                    String lenHex = valueHex.substring(6, 8) +
                            valueHex.substring(4, 6) +
                            valueHex.substring(2, 4) +
                            valueHex.substring(0, 2);
                    historyDataLen = Integer.valueOf(lenHex, 16);
                    if (historyDataLen > 0){
                        // Example: 123 readings give 123 / 50 = 2. The remainder is f = 23; f / 10
                        // = 2 adds 1 and f % 10 = 3 adds 1, so dataCount is 4.
                        dataCount = historyDataLen / 50; // 总包数 = 总数 / 一个包几个数

                        int f = historyDataLen % 50;
                        if (f / 10 > 0){
                            dataCount++;
                        }
                        if (f % 10 > 0){
                            dataCount++;
                        }
                        long nt = System.currentTimeMillis();
                        // With an interval of 60 s and now at 10,000,045,000 ms, nt rounds down to
                        // 10,000,020,000. For 123 readings, beginTime is nt − 122 × 60,000 =
                        // 9,992,700,000, so the newest reading falls on nt.
                        nt = nt - nt % (deviceBeans.get(connectPos).getInterval() * 1000L);//对齐到记录间隔
                        beginTime = nt - (historyDataLen - 1) * deviceBeans.get(connectPos).getInterval() * 1000L;//算出开始计时的时间， 也就是第一次数据

                        if (isGetTemp){
                            SimpleBluetoothManager.getInstance().writeGetTempContent();
                        } else {
                            SimpleBluetoothManager.getInstance().writeGetHumContent();
                        }
                    } else {
                        // No readings: this device's turn ends as a failed upload does.
                        mHandler.sendEmptyMessageDelayed(DISCONNECT_BLE_DEVICE, 500);
                        mHandler.sendEmptyMessageDelayed(CONNECT_GET_HISTORY, 1000);
                    }
                } else { // 已经获取到了数据
                    if (isGetTemp){ // 获取温度
                        // A read that arrives after the list has filled and the CRC has been
                        // written closes the temperature phase.
                        if (tempBeans.size() == historyDataLen){ // 获取完记录，执行下一个
                            historyDataLen = 0;

                            // Devices with no humidity sensor upload straight after the
                            // temperature pull.
                            if (!deviceBeans.get(connectPos).isHaveHum() && !deviceBeans.get(connectPos).isHaveExHum()){
                                uploadHistory();
                            } else {
                                isGetTemp = false;
                                SimpleBluetoothManager.getInstance().writeGetHumHeader();
                            }
                        } else {
                            // The count is lowered before decoding, so the last packet is handled
                            // while dataCount is 0.
                            dataCount--;
                            restoreData(tempBeans, valueHex);
                            if (!deviceBeans.get(connectPos).isHaveHum() && !deviceBeans.get(connectPos).isHaveExHum()) {
                                // Temperature fills the whole bar when there is no humidity, and
                                // only the first half otherwise. For example, 61 of 123 readings
                                // shows 49.59% or 24.80%.
                                showHistoryProgress(tempBeans.size() * 100.0 / historyDataLen);
                            } else {
                                showHistoryProgress(tempBeans.size() * 50.0 / historyDataLen);
                            }


                            if (tempBeans.size() == historyDataLen){
                                // 按协议，获取完所有数据之后需要发送crc校验
                                SimpleBluetoothManager.getInstance().writeGetTempCrc();
                            }
                        }
                    } else { // 获取湿度
                        // After the humidity CRC, the next read sends both lists to the server.
                        if (humBeans.size() == historyDataLen){ // 获取完记录，执行下一个
                            historyDataLen = 0;

                            uploadHistory();
                        } else {
                            dataCount--;
                            restoreData(humBeans, valueHex);

                            // Humidity fills the second half: 61 of 123 shows 74.80%.
                            showHistoryProgress(50 + humBeans.size() * 50.0 / historyDataLen);

                            if (humBeans.size() == historyDataLen){
                                SimpleBluetoothManager.getInstance().writeGetHumCrc();
                            }
                        }
                    }
                }

            }
        }

    }

    /**
     * Writes need no follow-up here; each step of the pull moves forward on the read that answers
     * it.
     */
    @Override
    public void onCharacteristicWrite(String address, String uuid, String value) {

    }
}
