/*
 * Holds a search query with its context, direction, word position in that context, index and word
 * length.
 */
package ru.brarevel.library.http.data;

public class SearchInTextData {
    public String searchQuery;
    public String context;
    public Integer direction;
    public Integer wordIndexInContext;
    public Integer index;
    public Integer wordLength;
}
