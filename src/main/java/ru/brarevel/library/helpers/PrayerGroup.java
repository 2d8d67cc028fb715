package ru.brarevel.library.helpers;

import java.util.List;

import ru.brarevel.library.database.Prayer;

/**
 * Titled group of prayers with an order and a total duration; holds the given list, no copy made.
 */
public class PrayerGroup {
    private String title;
    private Integer order;
    private String text;
    private Double duration;
    private List<Prayer> prayers;

    public PrayerGroup(String title, String text, Integer order, Double duration, List<Prayer> prayers) {
        this.prayers = prayers;
        this.title = title;
        this.text = text;
        this.order = order;
        this.duration = duration;
    }

    public Double getDuration() {
        return duration;
    }


    public String getTitle() {
        return title;
    }

    public Integer getOrder() {
        return order;
    }

    public String getText() {
        return text;
    }

    public List<Prayer> getPrayers() {
        return prayers;
    }
}
