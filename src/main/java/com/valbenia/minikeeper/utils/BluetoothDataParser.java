/*
 * Converts between little-endian hex strings exchanged with a sensor and DeviceBean fields. Each
 * byte is two hex characters with the low byte first, so every 16-bit field swaps its two
 * character pairs before parsing in base 16. parseAdvData builds a new bean from an advertisement
 * payload, and parseRealDeviceData refreshes temperature and humidity on an existing bean.
 * parseFcToDeviceData reads calibration, interval and version into a bean, and parseDeviceToData
 * writes those same fields back in that layout with a CRC appended.
 */
package com.valbenia.minikeeper.utils;

import com.valbenia.minikeeper.bean.DeviceBean;

public class BluetoothDataParser {

    /**
     * Expects at least 18 hex characters (9 bytes); a shorter string throws
     * StringIndexOutOfBoundsException and non-hex text throws NumberFormatException.
     */
    public static DeviceBean parseAdvData(String deviceType, String advData){
        DeviceBean bean = new DeviceBean();

        short temp;
        short hum;
        int extra;
        int event;
        int bat;
        int flag;
        // Example: "3412" becomes "1234", which is 4660; shortValue makes the field signed, so
        // "FFFF" gives 65535 and then -1.
        temp = Integer.valueOf(advData.substring(2, 4) + advData.substring(0, 2), 16).shortValue();
        hum = Integer.valueOf(advData.substring(6, 8) + advData.substring(4, 6), 16).shortValue();
        // Single-byte fields need no swap and stay unsigned, 0 to 255.
        extra = Integer.valueOf(advData.substring(8, 10), 16);
        event = Integer.valueOf(advData.substring(12, 14) + advData.substring(10, 12), 16).shortValue();
        bat = Integer.valueOf(advData.substring(14, 16), 16);
        flag = Integer.valueOf(advData.substring(16, 18), 16);
        // A "tps" device reports temperature only, so humidity is never stored on the bean.
        if("tps".equals(deviceType)){
            bean.setHaveTemp(true);
            bean.setHaveHum(false);
            bean.setHaveExTemp(false);
            bean.setHaveExHum(false);
            bean.setTemp(temp);
        }else{
            // The extra byte chooses which of internal temperature, humidity, external temperature
            // and external humidity are flagged present, while the raw temp and hum are stored the
            // same way in cases 0 to 3. Any other value leaves the flags and the readings at the
            // bean's defaults.
            if(extra == 0){
                bean.setHaveTemp(true);
                bean.setHaveHum(true);
                bean.setHaveExTemp(false);
                bean.setHaveExHum(false);
                bean.setTemp(temp);
                bean.setHum(hum);
            }else if(extra == 1){
                bean.setHaveTemp(false);
                bean.setHaveHum(true);
                bean.setHaveExTemp(true);
                bean.setHaveExHum(false);
                bean.setTemp(temp);
                bean.setHum(hum);
            }else if(extra == 2){
                bean.setHaveTemp(true);
                bean.setHaveHum(false);
                bean.setHaveExTemp(false);
                bean.setHaveExHum(true);
                bean.setTemp(temp);
                bean.setHum(hum);
            }else if(extra == 3){
                bean.setHaveTemp(false);
                bean.setHaveHum(false);
                bean.setHaveExTemp(true);
                bean.setHaveExHum(true);
                bean.setTemp(temp);
                bean.setHum(hum);
            }
        }

        bean.setBattery(bat);
        // Only the value 6 sets mustRead; every other flag byte clears it.
        if(flag == 6){
            //需要读数据
            bean.setMustRead(true);
        }else{
            bean.setMustRead(false);
        }
        return bean;
    }

    //解析设备返回的实时数据
    public static DeviceBean parseRealDeviceData(DeviceBean bean, String record){
        short hum;
        short temp;
        // Uses the same layout as the first four bytes of the advertisement: signed temperature,
        // then signed humidity.
        temp = Integer.valueOf(record.substring(2, 4) + record.substring(0, 2), 16).shortValue();
        hum = Integer.valueOf(record.substring(6, 8) + record.substring(4, 6), 16).shortValue();
        bean.setTemp(temp);
        bean.setHum(hum);
        return bean;
    }

    public static DeviceBean parseFcToDeviceData(DeviceBean bean, String fc){
        short tempCa;
        short externalCa;
        short humCa;
        int interval;

        // Characters 0-1 are a leading byte that is skipped. The three calibrations are signed
        // 16-bit values, and interval (next) has no shortValue, so it ranges from 0 to 65535.
        tempCa = Integer.valueOf(fc.substring(4, 6) + fc.substring(2, 4), 16).shortValue();
        externalCa = Integer.valueOf(fc.substring(8, 10) + fc.substring(6, 8), 16).shortValue();
        humCa = Integer.valueOf(fc.substring(12, 14) + fc.substring(10, 12), 16).shortValue();
        interval = Integer.valueOf(fc.substring(16, 18) + fc.substring(14, 16), 16);

        bean.setTempCa(tempCa);
        bean.setExternalCa(externalCa);
        bean.setHumCa(humCa);
        bean.setInterval(interval);
        // Characters 18-21 are skipped. The raw six-character version is kept because
        // parseDeviceToData sends it back unchanged, and the display version is built from its
        // first and third bytes plus ".0".
        bean.setVersionStr(fc.substring(22, 28));
        bean.setVersion(SimpleTools.hexToStr(fc.substring(22, 24)) + "." + SimpleTools.hexToStr(fc.substring(26, 28)) + ".0");
        return bean;
    }

    //需要发送给传感器的校准值
    public static String parseDeviceToData(DeviceBean bean){
        StringBuilder sb = new StringBuilder();
        // Mirrors the layout read by parseFcToDeviceData: a leading zero byte, four 16-bit fields
        // low byte first, two zero bytes, then the raw version.
        sb.append("00");

        // Each field is taken as four hex characters; the substrings below throw if intToHex
        // returns fewer.
        String tempCa = SimpleTools.intToHex(bean.getTempCa(), 4);
        String externalCa = SimpleTools.intToHex(bean.getExternalCa(), 4);
        String humCa = SimpleTools.intToHex(bean.getHumCa(), 4);
        String interval = SimpleTools.intToHex(bean.getInterval(), 4);
        String version = bean.getVersionStr();

        sb.append(tempCa.substring(2, 4));
        sb.append(tempCa.substring(0, 2));
        sb.append(externalCa.substring(2, 4));
        sb.append(externalCa.substring(0, 2));

        sb.append(humCa.substring(2, 4));
        sb.append(humCa.substring(0, 2));
        sb.append(interval.substring(2, 4));
        sb.append(interval.substring(0, 2));
        sb.append("0000");
        // A null version appends "null", and that text would then fail the hex-to-bytes
        // conversion.
        sb.append(version);

        // The CRC covers every byte built so far, which is 17 bytes with a six-character version.
        // It is appended low byte first and followed by four zero bytes, giving 40 hex characters
        // in all.
        byte[] datasb = SimpleTools.hexStringToBytes(sb.toString());

        int crc = SimpleTools.crc16l(datasb, datasb.length);
        String crcHex = SimpleTools.intToHex(crc, 4);
        sb.append(crcHex.substring(2, 4));
        sb.append(crcHex.substring(0, 2));
        sb.append("00000000");

        return sb.toString();
    }


}
