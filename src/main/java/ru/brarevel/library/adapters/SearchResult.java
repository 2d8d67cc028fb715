/*
 * Pairs a local prayer with its server search hit and the span to highlight.
 */
package ru.brarevel.library.adapters;

import ru.brarevel.library.database.Prayer;
import ru.brarevel.library.http.data.SearchData;

public class SearchResult {
	public Prayer prayer;
	public SearchData.Prayer searchPrayer;
	public Integer position;
	public Integer length;
}
