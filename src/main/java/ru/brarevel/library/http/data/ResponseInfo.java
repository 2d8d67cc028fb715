/*
 * Generic reply envelope with status and code strings plus an array of T payloads.
 */
package ru.brarevel.library.http.data;

public class ResponseInfo<T> {
    public String status;
    public String code;
    public T[] data;
}
