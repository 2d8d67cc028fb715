/*
 * Signals that a download would not fit in free storage; doRequest reports it as error -4.
 */
package ru.brarevel.library.http;

import java.io.IOException;

public class NotEnoughSpaceException extends IOException {

    public NotEnoughSpaceException() {
        super("Not enough space");
    }
}
