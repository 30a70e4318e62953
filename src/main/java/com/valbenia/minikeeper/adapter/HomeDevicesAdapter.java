/*
 * Builds the home screen list with one card per DeviceBean, or a single add-device card when the
 * list is empty. Each card shows the place icon and name, the address, the battery level, and the
 * calibrated temperature and humidity with range lines. The temperature or humidity block is
 * hidden when the device reports neither an internal nor an external sensor for it. Reading text
 * turns black when SimpleBluetoothManager's scanDevice map holds the device address and grey
 * otherwise. Taps are forwarded through HomeDeviceCallBack, keyed by device address, so the host
 * decides what add, remove, settings and chart do.
 */
package com.valbenia.minikeeper.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valbenia.minikeeper.R;
import com.valbenia.minikeeper.bean.DeviceBean;
import com.valbenia.minikeeper.utils.PlaceType;
import com.valbenia.minikeeper.utils.SimpleBluetoothManager;
import com.valbenia.minikeeper.utils.SimpleTools;
import com.valbenia.minikeeper.widget.ViewRangeLine;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;

/**
 * 首页设备列表适配器
 */
public class HomeDevicesAdapter extends RecyclerView.Adapter {

    private Context context;

    private HomeDeviceCallBack callBack;

    private List<DeviceBean> list;

    private static final int DEVICE_EMPTY_TYPE = 0;
    private static final int DEVICE_TYPE = 1;

    /**
     * 构造方法
     *
     * @param context
     * @param callBack
     */
    public HomeDevicesAdapter(Context context, HomeDeviceCallBack callBack, List<DeviceBean> list) {
        this.context = context;
        this.callBack = callBack;
        this.list = list;
    }

    /**
     * 获取itemviewtype
     *
     * @param position
     * @return
     */
    @Override
    public int getItemViewType(int position) {
        // Uses the same empty rule as getItemCount: size 0 means position 0 is the add-device
        // placeholder.
        if (this.list.size() == 0) {
            return DEVICE_EMPTY_TYPE;
        }
        return DEVICE_TYPE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == DEVICE_EMPTY_TYPE) {
            View emptyView = LayoutInflater.from(context).inflate(R.layout.item_home_empty, parent, false);
            return new EmptyViewHolder(emptyView);
        }
        View deviceView = LayoutInflater.from(context).inflate(R.layout.item_home_device, parent, false);
        return new DeviceViewHolder(deviceView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The placeholder only wires its add button, which calls callBack.addDevice when tapped.
        if (holder instanceof EmptyViewHolder) {
            //添加设备
            ((EmptyViewHolder) holder).addBtn.setOnClickListener(view -> {
                this.callBack.addDevice();
            });
        } else {
            // Device cards index list directly. This holds because the empty type is used only
            // when the list has no entries.
            DeviceBean device = this.list.get(position);
            //图标和名称
            ((DeviceViewHolder) holder).placeImage.setImageResource(getPlaceImageResId(device.getPlaceType()));
            ((DeviceViewHolder) holder).placeText.setText(device.getPlaceName());
            //地址
            ((DeviceViewHolder) holder).addressText.setText(device.getAddress());
            //电池图标和文字
            ((DeviceViewHolder) holder).batteryImage.setImageResource(getBatteryImageResId(device.getBattery()));
            ((DeviceViewHolder) holder).batteryText.setText(MessageFormat.format("{0}%", device.getBattery()));
            //温度和湿度
            float temp = ((float) device.getTemp()) / 100;
            // Readings and calibration offsets are stored in hundredths. Each is divided by 100 as
            // a float so fractions survive, e.g. 4567 becomes 45.67.
            float hum = (float) device.getHum() / 100;
            float tempCa = (float) device.getTempCa() / 100;
            float humCa = (float) device.getHumCa() / 100;
            float exTempCa = (float) device.getExternalCa() / 100;
            // A device with an external probe is corrected with the external offset instead of the
            // internal one, never both. Example: raw 2350 with external offset -50 gives 23.50 -
            // 0.50 = 23.00.
            float finalTempValue = temp;
            if (device.isHaveExTemp()) {
                finalTempValue += exTempCa;
            } else {
                finalTempValue += tempCa;
            }
            // Humidity always uses the humidity offset, e.g. 5520 with 80 gives 55.20 + 0.80 =
            // 56.00.
            float finalHumValue = hum + humCa;
            // finalTempValue keeps the Celsius value and only this copy is converted, so 23.00 C
            // is shown as 23.00 * 1.8 + 32 = 73.40 F.
            float finalTempValueUnit = finalTempValue;
            String temperatureUnit = SimpleTools.getTempUnit();
            if (temperatureUnit.equals("F")) {
                //华氏度换算
                finalTempValueUnit = finalTempValueUnit * 1.8f + 32;
            }
            // The block is shown when either internal or external temperature exists. exTempText
            // is made visible only when the external probe supplies the reading.
            if (device.isHaveTemp() || device.isHaveExTemp()) {
                //有温度
                ((DeviceViewHolder) holder).tempLayout.setVisibility(View.VISIBLE);
                if (device.isHaveExTemp()) {
                    //有外置探头
                    ((DeviceViewHolder) holder).exTempText.setVisibility(View.VISIBLE);
                } else {
                    //无外置探头
                    ((DeviceViewHolder) holder).exTempText.setVisibility(View.GONE);
                }
                ((DeviceViewHolder) holder).tempText.setText(String.format(Locale.ENGLISH, "%.2f%s", finalTempValueUnit, SimpleTools.getTemperatureUnitString(SimpleTools.getTempUnit())));
                // The range line is drawn in the display unit. The scale of -30 to 125 in Celsius
                // maps to -22 to 257 in Fahrenheit by the same 1.8x + 32 rule. The device low and
                // high temperatures are converted the same way and are used without the /100
                // scaling applied to readings.
                if (SimpleTools.getTempUnit().equals("F")) {
                    //华氏度范围线
                    ((DeviceViewHolder) holder).tempRange.drawDATA(-22, 257, device.getLowTemp() * 1.8f + 32, device.getHighTemp() * 1.8f + 32, finalTempValueUnit);
                } else {
                    //摄氏度范围线
                    ((DeviceViewHolder) holder).tempRange.drawDATA(-30, 125, device.getLowTemp(), device.getHighTemp(), finalTempValueUnit);
                }
            } else {
                //无温度
                ((DeviceViewHolder) holder).tempLayout.setVisibility(View.GONE);
            }
            // Humidity needs no unit conversion. Its range line spans 0 to 100, and the %% in the
            // format string prints a single percent sign after the value.
            if (device.isHaveHum() || device.isHaveExHum()) {
                //有湿度
                ((DeviceViewHolder) holder).humLayout.setVisibility(View.VISIBLE);
                if (device.isHaveExHum()) {
                    //有外置探头
                    ((DeviceViewHolder) holder).exHumText.setVisibility(View.VISIBLE);
                } else {
                    //无外置探头
                    ((DeviceViewHolder) holder).exHumText.setVisibility(View.GONE);
                }
                ((DeviceViewHolder) holder).humText.setText(String.format(Locale.ENGLISH, "%.2f%%", finalHumValue));
                ((DeviceViewHolder) holder).humRange.drawDATA(0, 100, device.getLowHum(), device.getHighHum(), finalHumValue);
            } else {
                //无湿度
                ((DeviceViewHolder) holder).humLayout.setVisibility(View.GONE);
            }
            // The colour is set on every bind in both branches, since a recycled card would
            // otherwise keep the colour of a device bound earlier. Only the presence of the
            // address key in scanDevice is checked; its values are not read here.
            if (SimpleBluetoothManager.getInstance().scanDevice.containsKey(this.list.get(position).getAddress())) {
                ((DeviceViewHolder) holder).tempText.setTextColor(context.getResources().getColor(R.color.normalBlack));
                ((DeviceViewHolder) holder).humText.setTextColor(context.getResources().getColor(R.color.normalBlack));
            } else {
                ((DeviceViewHolder) holder).tempText.setTextColor(context.getResources().getColor(R.color.homeGrayText));
                ((DeviceViewHolder) holder).humText.setTextColor(context.getResources().getColor(R.color.homeGrayText));
            }
            ((DeviceViewHolder) holder).deleteLayout.setOnClickListener(view -> this.callBack.removeDevice(device.getAddress()));
            ((DeviceViewHolder) holder).settingLayout.setOnClickListener(view -> this.callBack.settingDevice(device.getAddress()));
            ((DeviceViewHolder) holder).diagramLayout.setOnClickListener(view -> this.callBack.chartDevice(device.getAddress()));
        }
    }

    @Override
    public int getItemCount() {
        // Reports one item when the list is empty so the add-device card is still shown.
        if (this.list.size() == 0) {
            return 1;
        }
        return this.list.size();
    }

    class EmptyViewHolder extends RecyclerView.ViewHolder {

        Button addBtn;

        public EmptyViewHolder(@NonNull View itemView) {
            super(itemView);
            this.addBtn = itemView.findViewById(R.id.home_add_device_btn);
        }
    }

    /**
     * Caches every view of a device card once per inflated view, so binding avoids repeated
     * findViewById lookups.
     */
    class DeviceViewHolder extends RecyclerView.ViewHolder {

        ImageView placeImage;
        TextView placeText;
        TextView addressText;
        ImageView batteryImage;
        TextView batteryText;
        LinearLayout tempLayout;
        TextView tempText;
        ViewRangeLine tempRange;
        TextView exTempText;
        LinearLayout humLayout;
        TextView humText;
        ViewRangeLine humRange;
        TextView exHumText;
        RelativeLayout deleteLayout;
        RelativeLayout settingLayout;
        RelativeLayout diagramLayout;


        public DeviceViewHolder(@NonNull View itemView) {
            super(itemView);
            this.placeImage = itemView.findViewById(R.id.icon_place);
            this.placeText = itemView.findViewById(R.id.text_place);
            this.addressText = itemView.findViewById(R.id.text_mac_addr);
            this.batteryImage = itemView.findViewById(R.id.icon_battery);
            this.batteryText = itemView.findViewById(R.id.text_battery);
            this.tempLayout = itemView.findViewById(R.id.layout_content_temp);
            this.tempText = itemView.findViewById(R.id.text_temp);
            this.tempRange = itemView.findViewById(R.id.range_line_temp);
            this.exTempText = itemView.findViewById(R.id.remark_external_temp);
            this.humLayout = itemView.findViewById(R.id.layout_content_hum);
            this.humText = itemView.findViewById(R.id.text_hum);
            this.humRange = itemView.findViewById(R.id.range_line_hum);
            this.exHumText = itemView.findViewById(R.id.remark_external_hum);
            this.deleteLayout = itemView.findViewById(R.id.layout_delete);
            this.settingLayout = itemView.findViewById(R.id.layout_setting);
            this.diagramLayout = itemView.findViewById(R.id.layout_diagram);
        }
    }

    /**
     * 首页回调
     */
    public interface HomeDeviceCallBack {
        /**
         * Called from the empty card's add button. It takes no address because no device exists
         * yet.
         */
        public void addDevice();

        /**
         * This method and the two after it receive the bound device's address from the delete,
         * settings and chart areas of its card.
         */
        public void removeDevice(String address);

        public void settingDevice(String address);

        public void chartDevice(String address);
    }

    //获取地点图标
    private int getPlaceImageResId(PlaceType type) {
        // A null or unlisted place type keeps the house icon, the same one INDOOR gets.
        int placeImageResId = R.mipmap.ic_place_house;
        if (type == PlaceType.INDOOR) {
            placeImageResId = R.mipmap.ic_place_house;
        } else if (type == PlaceType.OUTDOOR) {
            placeImageResId = R.mipmap.ic_place_outdoor;
        } else if (type == PlaceType.CHILD) {
            placeImageResId = R.mipmap.ic_place_child;
        } else if (type == PlaceType.CAR) {
            placeImageResId = R.mipmap.ic_place_car;
        } else if (type == PlaceType.DRUG) {
            placeImageResId = R.mipmap.ic_place_drug;
        } else if (type == PlaceType.CLOTHES) {
            placeImageResId = R.mipmap.ic_place_clothes;
        } else if (type == PlaceType.WINE) {
            placeImageResId = R.mipmap.ic_place_wine;
        } else if (type == PlaceType.PET) {
            placeImageResId = R.mipmap.ic_place_pet;
        } else if (type == PlaceType.FRUIT) {
            placeImageResId = R.mipmap.ic_place_fruit;
        } else if (type == PlaceType.OTHER) {
            placeImageResId = R.mipmap.ic_place_other;
        }
        return placeImageResId;
    }

    //获取电池图标
    private int getBatteryImageResId(int batteryValue) {
        // Battery percent is bucketed into tens by integer division: 57 gives 5 and ic_battery_5,
        // 9 gives 0, and 100 gives 10. Values from 110 up, or from -10 down, match no branch and
        // keep the ic_battery_10 default. Values from -1 to -9 truncate toward zero and show
        // ic_battery_0.
        int batteryLevel = batteryValue / 10;
        int batteryImageResId = R.mipmap.ic_battery_10;
        if (batteryLevel == 10) {
            batteryImageResId = R.mipmap.ic_battery_10;
        } else if (batteryLevel == 9) {
            batteryImageResId = R.mipmap.ic_battery_9;
        } else if (batteryLevel == 8) {
            batteryImageResId = R.mipmap.ic_battery_8;
        } else if (batteryLevel == 7) {
            batteryImageResId = R.mipmap.ic_battery_7;
        } else if (batteryLevel == 6) {
            batteryImageResId = R.mipmap.ic_battery_6;
        } else if (batteryLevel == 5) {
            batteryImageResId = R.mipmap.ic_battery_5;
        } else if (batteryLevel == 4) {
            batteryImageResId = R.mipmap.ic_battery_4;
        } else if (batteryLevel == 3) {
            batteryImageResId = R.mipmap.ic_battery_3;
        } else if (batteryLevel == 2) {
            batteryImageResId = R.mipmap.ic_battery_2;
        } else if (batteryLevel == 1) {
            batteryImageResId = R.mipmap.ic_battery_1;
        } else if (batteryLevel == 0) {
            batteryImageResId = R.mipmap.ic_battery_0;
        }
        return batteryImageResId;
    }
}
