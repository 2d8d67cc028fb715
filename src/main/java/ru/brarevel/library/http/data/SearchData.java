/*
 * Search results: a total hit count, the library id, and per-prayer hits with text context,
 * element id and word index.
 */
package ru.brarevel.library.http.data;

public class SearchData implements Comparable {
    public Integer allResultsCount;
    public Long libraryId;
    public Prayer[] prayers;

    public class Prayer {
        public Integer allContextCount;
        public String context;
        public Long elementID;
        public Integer wordIndex;
    }

    @Override
    public int compareTo(Object v) {
        return 0;
    }
}
