package com.valbenia.minikeeper.bean;

import com.valbenia.minikeeper.utils.PlaceType;

/**
 * A place a sensor can be added to, with its default alarm ranges: temperature in °C and humidity
 * in %.
 */
public class PlaceBean {
    private PlaceType type;
    private String name;
    private int lowTemp;
    private int highTemp;
    private int lowHum;
    private int highHum;

    /**
     * Arguments run low then high temperature, then low then high humidity. For example, the car
     * place is 18–25 °C and 50–80 %, shown as 64°F - 77°F in Fahrenheit.
     */
    public PlaceBean(PlaceType type, String name, int lowTemp, int highTemp, int lowHum, int highHum) {
        this.type = type;
        this.name = name;
        this.lowTemp = lowTemp;
        this.highTemp = highTemp;
        this.lowHum = lowHum;
        this.highHum = highHum;
    }

    public PlaceType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public int getLowTemp() {
        return lowTemp;
    }

    public int getHighTemp() {
        return highTemp;
    }

    public int getLowHum() {
        return lowHum;
    }

    public int getHighHum() {
        return highHum;
    }
}
