/*
 * Single callback for player and setup events; the data varies by sender and can be null.
 */
package ru.brarevel.library.helpers;

public interface PlayerListener {
    void onEvent(Object data);
}
