package ru.brarevel.library.adapters;

/**
 * Notified with the position of a selected item.
 */
public interface SelectionListener {
    /**
     * Receives a plain position with no range check, so the implementer must treat out-of-range
     * values itself.
     */
    void onItemSelected(int itemPosition);
}
