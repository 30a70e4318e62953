package com.valbenia.minikeeper.utils;

/**
 * Fixed set of place categories, with OTHER for anything not listed.
 */
public enum PlaceType {
    INDOOR,
    OUTDOOR,
    CHILD,
    CAR,
    DRUG,
    CLOTHES,
    WINE,
    PET,
    FRUIT,
    OTHER,
}
