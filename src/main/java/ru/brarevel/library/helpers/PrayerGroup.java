/*
 * Every field is set only in the constructor and read through getters. Nothing is checked, so any
 * value, including the list, may be null.
 */
package ru.brarevel.library.helpers;

import java.util.List;

import ru.brarevel.library.database.Prayer;

/**
 * Prayers sold as one product, with its price and audio size; holds the given list, no copy made.
 */
public class PrayerGroup {
    private String price;
    private Integer priceAmountMicros;
    private String priceCurrencyCode;
    private Double audioSize;
    private List<Prayer> prayers;

    /**
     * The parameter order differs from the getter order: the currency code comes before the micros
     * amount.
     */
    public PrayerGroup(String price, String priceCurrencyCode, Integer priceAmountMicros, Double audioSize, List<Prayer> prayers) {
        this.prayers = prayers;
        this.price = price;
        this.priceCurrencyCode = priceCurrencyCode;
        this.priceAmountMicros = priceAmountMicros;
        this.audioSize = audioSize;
    }

    public Double getAudioSize() {
        return audioSize;
    }


    public String getPrice() {
        return price;
    }

    public Integer getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public List<Prayer> getPrayers() {
        return prayers;
    }
}
