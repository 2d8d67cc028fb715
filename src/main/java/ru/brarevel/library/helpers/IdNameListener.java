/*
 * Callback that receives an id together with its name, both boxed.
 */
package ru.brarevel.library.helpers;

public interface IdNameListener {
    void onResult(Long id, String name);
}
