/*
 * Response wrapper whose data array holds SearchData entries.
 */
package ru.brarevel.library.http.data;

public class SearchDataResponseInfo extends ResponseInfo<SearchData> {

}
