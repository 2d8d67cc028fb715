/*
 * Delivers a batch of prayers to the caller as an array.
 */
package ru.brarevel.library.helpers;

import ru.brarevel.library.database.Prayer;

public interface PrayersCallback {
    void onPrayers(Prayer[] prayers);
}
