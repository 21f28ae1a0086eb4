package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Trigger definition: an event identifier, the filters applied to beacons, a repeat count, and a
 * validity window from mValidFrom to mExpiresAt.
 */
public class BCTrigger {

	private String				mEventIdentifier;
	private List<BCEventFilter>	mFilters;
	private int					mRepeatCount;
	private Date				mValidFrom;
	private Date				mExpiresAt;


	public String getEventIdentifier() {
		return this.mEventIdentifier;
	}

	public void setEventIdentifier(String value) {
		this.mEventIdentifier = value;
	}

	public List<BCEventFilter> getFilters() {
		return this.mFilters;
	}

	public void setFilters(List<BCEventFilter> value) {
		this.mFilters = value;
	}

	public int getRepeatCount() {
		return this.mRepeatCount;
	}

	public void setRepeatCount(int value) {
		this.mRepeatCount = value;
	}

	public Date getValidFrom() {
		return this.mValidFrom;
	}

	public void setValidFrom(Date value) {
		this.mValidFrom = value;
	}

	public Date getExpiresAt() {
		return this.mExpiresAt;
	}

	public void setExpiresAt(Date value) {
		this.mExpiresAt = value;
	}


	/**
	 * Initializes a new instance of the BCTrigger class.
	 */
	public BCTrigger() {
		// generate a unique identifier by default
		this.mEventIdentifier = UUID.randomUUID().toString();
		// A synchronized list lets addFilter and clearFilters run from several threads. The
		// two-argument constructor does not wrap the caller's list in the same way.
		this.mFilters = Collections.synchronizedList(new ArrayList<BCEventFilter>());
	}

	/**
	 * Initializes a new instance of the BCTrigger class.
	 * @param identifier Identifier of the event.
	 * @param filters The event filters.
	 */
	public BCTrigger(String identifier, List<BCEventFilter> filters) {
		this.mEventIdentifier = identifier;
		// The caller's list is stored as given, so later changes to it by the caller show up here,
		// and a null list makes addFilter and clearFilters throw.
		this.mFilters = filters;
	}

	/**
	 * Adds an event filter.
	 * @param filter The filter to be added.
	 */
	public void addFilter(BCEventFilter filter) {
		mFilters.add(filter);
	}

	/**
	 * Removes all event filters.
	 */
	public void clearFilters() {
		mFilters.clear();
	}
}
