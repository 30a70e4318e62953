package com.valbenia.minikeeper;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.valbenia.minikeeper.bean.DeviceBean;
import com.valbenia.minikeeper.utils.PlaceType;
import com.valbenia.minikeeper.utils.SimpleBluetoothManager;
import com.valbenia.minikeeper.utils.SimpleDB;

import java.lang.reflect.Field;
import java.time.Duration;

/** Helpers shared by the tests. */
public final class TestSupport {
    private TestSupport() {
    }

    /** The BLE manager is a process-wide singleton: each test starts with a new one. */
    public static void resetBluetoothManager() throws Exception {
        Field instance = SimpleBluetoothManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clears the static field named instance, so the next access builds a new manager. The
        // string must match the field's name.
        instance.set(null, null);
    }

    /**
     * Retrofit hands its callbacks to the main looper only when it sees an Android VM, as on a
     * device; under Robolectric it would call them on OkHttp's thread. It decides once, when its
     * Platform class is first loaded.
     */
    public static void retrofitOnMainLooper() throws Exception {
        // Must run before anything else in the process loads retrofit2.Platform, or it has no
        // effect.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, TestSupport.class.getClassLoader());
        } finally {
            // Restored at once, so only Retrofit's load sees the altered name.
            System.setProperty("java.vm.name", vm);
        }
    }

    /** Runs the main looper until the condition holds, letting other threads (HTTP) work. */
    public static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Gives up quietly after 300 rounds, 30 s of looper time and about 3 s of real sleep.
        // Callers must assert the condition afterwards.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle(100);
            // The real sleep lets the HTTP threads run; idling only moves the looper's clock.
            Thread.sleep(10);
        }
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Saves a device as Add device would: indoor ranges, alarm switches off. */
    public static DeviceBean saveDevice(String address, String placeName) {
        DeviceBean bean = new DeviceBean();
        bean.setAddress(address);
        bean.setPlaceName(placeName);
        bean.setPlaceType(PlaceType.INDOOR);
        // Indoor defaults of 18–28 °C and 30–80 %. The tests expect these, shown as 64°F - 82°F in
        // Fahrenheit.
        bean.setLowTemp(18);
        bean.setHighTemp(28);
        bean.setLowHum(30);
        bean.setHighHum(80);
        bean.setInterval(60);
        bean.setHaveTemp(true);
        bean.setHaveHum(true);
        SimpleDB.saveDevice(address, bean);
        return bean;
    }

    /** The list's row at the given position, laid out. */
    public static View row(RecyclerView list, int position) {
        // Exact 1080×4000 specs so enough rows are laid out. A row not laid out has no holder, and
        // this line then throws NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
