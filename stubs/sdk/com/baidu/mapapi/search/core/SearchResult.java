// Stand-in for Baidu map search's SearchResult: the outcome of a search, read through its error field.
package com.baidu.mapapi.search.core;

public class SearchResult {
	public enum ERRORNO {
		NO_ERROR, RESULT_NOT_FOUND
	}

	public ERRORNO error;
}
