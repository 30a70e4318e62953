/*
 * Unit tests that pin the byte layouts used by BluetoothDataParser and SimpleTools. Advertisement
 * hex built by adv is parsed into a DeviceBean; a DeviceBean is written as a config string whose
 * CRC is checked and which is read back; and the hex, CRC and number helpers are checked against
 * fixed values.
 */
package com.valbenia.minikeeper.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valbenia.minikeeper.bean.DeviceBean;

import org.junit.Test;

/** The advertisement and config layouts the sensor and the app share. */
public class BluetoothDataParserTest {

    /** temp, hum (int16 LE), channel, event (int16 LE), battery, flag. */
    private static String adv(String temp, String hum, String channel, String battery, String flag) {
        // Each field is hex text, and 16-bit values put the low byte first: 2909 is 0x0929 = 2345
        // and E015 is 0x15E0 = 5600. The trailing zeros pad the record past the parsed fields.
        return temp + hum + channel + "0000" + battery + flag + "000000000000000000000000000000000000000000000000000000000000000000000000000000";
    }

    @Test
    public void channelByteSelectsInternalAndExternalSensors() {
        // Channel 0 means both internal sensors and 3 means both external; 1 switches temperature
        // to external, and 2 switches humidity to external.
        boolean[][] expected = {
                // haveTemp, haveHum, haveExTemp, haveExHum
                {true, true, false, false},
                {false, true, true, false},
                {true, false, false, true},
                {false, false, true, true}};
        for (int channel = 0; channel < 4; channel++) {
            DeviceBean bean = BluetoothDataParser.parseAdvData("sps", adv("2909", "E015", "0" + channel, "57", "00"));
            assertEquals(2345, bean.getTemp());
            assertEquals(5600, bean.getHum());
            assertEquals(87, bean.getBattery());
            boolean[] flags = {bean.isHaveTemp(), bean.isHaveHum(), bean.isHaveExTemp(), bean.isHaveExHum()};
            for (int i = 0; i < 4; i++) {
                assertEquals("channel " + channel + " flag " + i, expected[channel][i], flags[i]);
            }
        }
    }

    @Test
    public void tpsHasTemperatureOnlyAndNegativeReadingsKeepTheirSign() {
        // 38FF is 0xFF38, which as a signed 16-bit value is -200. A tps keeps only internal
        // temperature whatever the channel, and its humidity stays 0 even though E015 was sent.
        DeviceBean bean = BluetoothDataParser.parseAdvData("tps", adv("38FF", "E015", "03", "0A", "06"));
        assertEquals(-200, bean.getTemp());
        assertTrue(bean.isHaveTemp());
        assertFalse(bean.isHaveHum() || bean.isHaveExTemp() || bean.isHaveExHum());
        assertEquals(0, bean.getHum());
        // Flag 06 sets mustRead and flag 05 does not, so mustRead does not depend on the low bit
        // alone.
        assertTrue(bean.isMustRead());
        assertFalse(BluetoothDataParser.parseAdvData("sps", adv("2909", "E015", "00", "0A", "05")).isMustRead());
    }

    @Test
    public void configWrittenForTheSensorReadsBackWithItsCrc() {
        DeviceBean bean = new DeviceBean();
        bean.setTempCa(-150);
        bean.setExternalCa(25);
        bean.setHumCa(-1);
        bean.setInterval(1800);
        bean.setVersionStr("010002");
        String data = BluetoothDataParser.parseDeviceToData(bean);
        // The layout is 00, then -150 as 6AFF, 25 as 1900, -1 as FFFF, 1800 as 0807, a 0000 field
        // and the three version bytes, 14 bytes in all, with each 16-bit value low byte first.
        assertEquals("006AFF1900FFFF08070000010002", data.substring(0, 28));
        byte[] bytes = SimpleTools.hexStringToBytes(data.substring(0, 28));
        int crc = SimpleTools.crc16l(bytes, bytes.length);
        // The CRC of those 14 bytes follows with its low byte first, so its two hex bytes are
        // swapped before the comparison; the whole string is 40 hex characters, which is 20 bytes.
        assertEquals(SimpleTools.intToHex(crc, 4), data.substring(30, 32) + data.substring(28, 30));
        assertEquals(40, data.length());

        DeviceBean read = BluetoothDataParser.parseFcToDeviceData(new DeviceBean(), data);
        assertEquals(-150, read.getTempCa());
        assertEquals(25, read.getExternalCa());
        assertEquals(-1, read.getHumCa());
        assertEquals(1800, read.getInterval());
        // The version bytes 01 00 02 read back as the text 1.2.0, while versionStr keeps the raw
        // hex.
        assertEquals("1.2.0", read.getVersion());
        assertEquals("010002", read.getVersionStr());
    }

    @Test
    public void hexAndCrcHelpersFollowTheProtocol() {
        // intToHex gives two's complement with the high byte first, so -150 is FF6A;
        // parseDeviceToData writes the same two bytes swapped.
        assertEquals("FF6A", SimpleTools.intToHex(-150, 4));
        assertEquals("0708", SimpleTools.intToHex(1800, 4));
        // hexToStr turns hex into decimal text.
        assertEquals("10", SimpleTools.hexToStr("0A"));
        assertEquals("00FF7F80", SimpleTools.bytesToHex(SimpleTools.hexStringToBytes("00ff7f80")));
        byte[] check = "123456789".getBytes();
        // 0x4B37 is the well-known CRC-16/MODBUS check value for the ASCII digits 1 to 9.
        assertEquals(0x4B37, SimpleTools.crc16l(check, check.length));
        // isNumeric accepts a leading sign and a decimal point, and rejects a comma and the empty
        // string.
        assertTrue(SimpleTools.isNumeric("-1.5"));
        assertTrue(SimpleTools.isNumeric("+2"));
        assertFalse(SimpleTools.isNumeric("1,5"));
        assertFalse(SimpleTools.isNumeric(""));
    }
}
