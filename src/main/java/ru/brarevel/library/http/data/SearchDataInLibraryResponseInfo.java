/*
 * Response wrapper whose data array holds SearchData.Prayer hits directly.
 */
package ru.brarevel.library.http.data;

public class SearchDataInLibraryResponseInfo extends ResponseInfo<SearchData.Prayer> {
}
