/*
 * Carries search settings: keyword, sort key and page have setters and getters, while the sort
 * flags, offset, hasMore and limit have only getters and keep their defaults of false, "0" and 0
 * unless set from within this package.
 */
package com.ralrevan.models;

public class Filter {

	String
		keyword = "";

	// Results page
	int
		page = 0;

	// Results sorting
	boolean
		ascending = false,
		descending = false,
		exact = false;

	String
		sortBy = "";

	// Offsets
	String
		offset = "0";

	boolean
		hasMore = false;

	int
		limit = 0;

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public String getKeyword() {
		return this.keyword;
	}

	public void setSortBy(String sortBy) {
		this.sortBy = sortBy; 
	}

	public String getSortBy() {
		return this.sortBy;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getPage() {
		return this.page;
	}

	public boolean isAscending() {
		return this.ascending;
	}

	public boolean isDescending() {
		return this.descending;
	}

	public boolean isExact() {
		return this.exact;
	}

	public String getOffset() {
		return this.offset;
	}

	public boolean hasMore() {
		return this.hasMore;
	}

	public int getLimit() {
		return this.limit;
	}

}
