/*
 * Response wrapper whose data array holds ActualData entries.
 */
package ru.brarevel.library.http.data;

public class ActualDataResponseInfo extends ResponseInfo<ActualData> {

}
