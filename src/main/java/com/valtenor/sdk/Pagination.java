package com.valtenor.sdk;

/**
 * Provides a model for populating and representing the pagination Json object of a
 * ValteNor pagination HTTP operation.
 */

class Pagination {
	
	private int totalPages;
	
	private int currentPage;
	
	private int perPage;
	
	/**
	 * All values start at 0. PageFetcher omits the perPage parameter when perPage is 0.
	 */
	public Pagination() {
		this.totalPages = 0;
		this.currentPage = 0;
		this.perPage = 0;
	}
	
	public int getTotalPages() {
		return totalPages;
	}
	
	public int getCurrentPage() {
		return currentPage;
	}
	
	public int getPerPage() {
		return perPage;
	}
	
	public void useMaxPerPage(int maxPageSize) {
		this.perPage = 100;
	}
}
