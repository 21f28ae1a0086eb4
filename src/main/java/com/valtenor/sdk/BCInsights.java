/*
 * Holds aggregated visit statistics for one period ending at a given date, with per-period
 * breakdowns, and carries them across Android process boundaries as a Parcelable. Values are set
 * through plain setters. writeToParcel and the private Parcel constructor handle the fields in one
 * fixed sequence, so any field that is added or reordered must change in both places together. The
 * nested period enum pairs each period with a display name and a fixed rank.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class BCInsights implements Parcelable {
    /**
     * Each constant carries a label, returned by getDisplayName, and a rank from 0 for a day up to
     * 3 for a year, returned by getOrder.
     */
    public enum BCInsightsPeriod {
        BC_INSIGHTS_PERIOD_DAY("Day", 0),
        BC_INSIGHTS_PERIOD_WEEK("Week", 1),
        BC_INSIGHTS_PERIOD_MONTH("Month", 2),
        BC_INSIGHTS_PERIOD_YEAR("Year", 3);

        private String mDisplayName;
        private int order;


        BCInsightsPeriod(String displayName, int _order) {
            mDisplayName = displayName;
            this.order = _order;
        }

        public final String getDisplayName() {
            return mDisplayName;
        }

        public final int getOrder() { return order; }
    }

    private Date endDate;
    private BCInsightsPeriod period;
    private long duration;

    private int totalNumOfVisits;
    private int totalNumOfVisitors;
    private int totalNumOfNewVisitors;
    private int totalNumOfReturningVisitors;

    private double totalDurationOfVisits;
    private double averageDurationOfVisits;

    private BCPeriodicInsights[] insights;

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date value) {
        this.endDate = value;
    }

    public BCInsightsPeriod getPeriod() {
        return period;
    }

    public void setPeriod(BCInsightsPeriod value) {
        this.period = value;
    }

    public long getDuration() { return duration; }

    public void setDuration(long value) {
        this.duration = value;
    }

    public int getTotalNumOfVisits() {
        return totalNumOfVisits;
    }

    public void setTotalNumOfVisits(int value) {
        this.totalNumOfVisits = value;
    }

    public int getTotalNumOfVisitors() { return totalNumOfVisitors; }

    public void setTotalNumOfVisitors(int value) {
        this.totalNumOfVisitors = value;
    }

    public int getTotalNumOfNewVisitors() { return totalNumOfNewVisitors; }

    public void setTotalNumOfNewVisitors(int value) {
        this.totalNumOfNewVisitors = value;
    }

    public int getTotalNumOfReturningVisitors() { return totalNumOfReturningVisitors; }

    public void setTotalNumOfReturningVisitors(int value) {
        this.totalNumOfReturningVisitors = value;
    }

    public double getTotalDurationOfVisits() { return totalDurationOfVisits; }

    public void setTotalDurationOfVisits(double value) {
        this.totalDurationOfVisits = value;
    }

    public double getAverageDurationOfVisits() { return averageDurationOfVisits; }

    public void setAverageDurationOfVisits(double value) {
        this.averageDurationOfVisits = value;
    }

    public BCPeriodicInsights[] getPeriodicInsights() { return insights; }

    public void setPeriodicInsights(BCPeriodicInsights[] value) {
        this.insights = value;
    }

    public BCInsights() { }

    /**
     * Maps a period to a multiplier: DAY gives 1, WEEK gives 24 and MONTH gives 30 * 24 = 720.
     * Every other value, YEAR and null included, falls through to the initial 1.
     */
    public static long getPeriodAsInt(BCInsightsPeriod period) {
        long periodInt = 1;
        if (period != BCInsightsPeriod.BC_INSIGHTS_PERIOD_DAY) {
            if (period == BCInsightsPeriod.BC_INSIGHTS_PERIOD_WEEK) {
                periodInt = 24;
            }
            else if (period == BCInsightsPeriod.BC_INSIGHTS_PERIOD_MONTH) {
                periodInt = 30 * 24;
            }
        }
        return periodInt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // The date is written as a nullable Long of epoch milliseconds, so a null endDate survives
        // the round trip; the constructor reads it back with readValue and leaves endDate null in
        // that case.
        dest.writeValue(endDate == null ? null : endDate.getTime());
        // The enum is written as a Serializable; the constructor casts readSerializable back to
        // BCInsightsPeriod.
        dest.writeSerializable(period);
        dest.writeLong(duration);
        dest.writeInt(totalNumOfVisits);
        dest.writeInt(totalNumOfVisitors);
        dest.writeInt(totalNumOfNewVisitors);
        dest.writeInt(totalNumOfReturningVisitors);
        dest.writeDouble(totalDurationOfVisits);
        dest.writeDouble(averageDurationOfVisits);
        // Each element is written through its own writeToParcel; the constructor rebuilds the
        // array with BCPeriodicInsights.CREATOR, which must read the same layout.
        dest.writeTypedArray(insights, flags);
    }

    /**
     * Android uses this to rebuild instances from a Parcel and to allocate typed arrays of them.
     */
    public static final Parcelable.Creator<BCInsights> CREATOR = new Parcelable.Creator() {

        @Override
        public Object createFromParcel(Parcel in) {
            return new BCInsights(in);
        }

        @Override
        public Object[] newArray(int size) {
            return new BCInsights[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; a different order or type
     * would silently shift every later value.
     */
    private BCInsights(Parcel in) {

        Long endTime = ((Long) in.readValue(Long.class.getClassLoader()));
        if (endTime != null){
            this.endDate = new Date(endTime);
        }
        this.period = (BCInsightsPeriod) in.readSerializable();
        this.duration = in.readLong();
        this.totalNumOfVisits = in.readInt();
        this.totalNumOfVisitors = in.readInt();
        this.totalNumOfNewVisitors = in.readInt();
        this.totalNumOfReturningVisitors = in.readInt();
        this.totalDurationOfVisits = in.readDouble();
        this.averageDurationOfVisits = in.readDouble();

        this.insights = in.createTypedArray(BCPeriodicInsights.CREATOR);
    }

}
