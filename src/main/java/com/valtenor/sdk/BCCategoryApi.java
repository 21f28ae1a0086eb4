/*
 * Holds a category's id and team id and sends two server requests for it. One is an update that
 * posts the category as JSON; the other fetches insights with end date, period, duration and
 * time-zone offset as parameters. Both requests report through one shared OperationCallback. It
 * reads the operation type from the result bundle and forwards to the BCCategoryCallback stored by
 * the latest call. Because the callback and insight settings live in fields, a second request
 * started before the first answers replaces them, and the first result then goes to the newer
 * callback.
 */
package com.valtenor.sdk;

import android.os.Bundle;
import android.util.Log;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BCCategoryApi {

    private static final String TAG = BCCategoryApi.class.getSimpleName();

    protected String id;
    protected String teamID;

    private BCCategoryCallback mCategoryCallback;
    private Date               mEndDate;
    private BCInsights.BCInsightsPeriod mPeriod;
    private Long               mDuration;

    public String getCategoryID() {
        return id;
    }

    public void setCategoryID(String value) {
        id = value;
    }

    public String getTeamID() {
        return teamID;
    }

    public void setTeamID(String value) {
        teamID = value;
    }

    /**
     * Serializes with Gson and parses the result into a JSONObject for the request body. The path
     * uses this object's id, not the id of the category passed in. On a JSONException the error is
     * only logged and the callback is never called.
     */
    public void updateCategory(BCCategory category, BCCategoryCallback callback) {
        mCategoryCallback = callback;
        try {
            String cJson = GsonProvider.getGson().toJson(category, BCCategory.class);
            JSONObject categoryObject = new JSONObject(cJson);

            SimpleRequestOperation categoryUpdateRequest = new SimpleRequestOperation();
            categoryUpdateRequest.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_CATEGORY);
            categoryUpdateRequest.setIdentifier("categories/" + id);
            categoryUpdateRequest.body = categoryObject;
            categoryUpdateRequest.start(mOperationCallback);
        }
        catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    public void getCategoryInsightsForEndDate(Date endDate, BCInsights.BCInsightsPeriod period, long duration, BCCategoryCallback callback) {
        mCategoryCallback = callback;
        // The end date, period and duration are kept so that onSuccess can set them on the
        // returned insights.
        mEndDate = endDate;
        mPeriod = period;
        // The long parameter is autoboxed, so mDuration is non-null from here on.
        mDuration = duration;

        AppRequestOperation appRequestOperation = new AppRequestOperation();
        appRequestOperation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_CATEGORY_INSIGHTS);
        // For example, teamID "t1" and id "c9" give the path teams/t1/categories/c9/insights.
        appRequestOperation.setIdentifier("teams/" + teamID + "/categories/" + id + "/insights");
        String formattedDate = BCAccountManagerHelper.formatUtcDate(endDate);
        String insightPeriod = String.valueOf(BCInsights.getPeriodAsInt(period));
        String insightDuration = String.valueOf(duration);
        String offset = BCAccountManagerHelper.getTimeZoneOffset();
        Map<String, String> params = new HashMap<String, String>();
        params.put("endDate", formattedDate);
        params.put("period", insightPeriod);
        params.put("duration", insightDuration);
        params.put("offset", offset);
        appRequestOperation.params = params;
        appRequestOperation.execute(mOperationCallback);
    }

    private OperationCallback mOperationCallback = new OperationCallback() {
        @Override
        public void onResult(Bundle bundle) {

        }

        @Override
        public void onSuccess(Bundle bundle) {
            // The stored operation type lets one callback serve both request kinds. Any other type
            // matches neither branch and calls nothing.
            BCOperation.BCOperationType operationType = (BCOperation.BCOperationType) bundle.getSerializable("ValteNorSDK_OPERATION_TYPE");
            if (operationType == BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_CATEGORY) {
                if (mCategoryCallback != null) {
                    mCategoryCallback.onDidUpdateCategory();
                }
            }
            else if (operationType == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_CATEGORY_INSIGHTS) {
                // Each saved request value overwrites what came back, but only when that value was
                // set.
                BCCategoryInsights insights = bundle.getParcelable("ValteNorSDK_CATEGORY_INSIGHTS");
                if (mEndDate != null) {
                    insights.setEndDate(mEndDate);
                }
                if (mPeriod != null) {
                    insights.setPeriod(mPeriod);
                }
                if (mDuration != null) {
                    insights.setDuration(mDuration);
                }
                if (mCategoryCallback != null) {
                    mCategoryCallback.onDidLoadCategoryInsights(insights);
                }
            }
        }

        @Override
        public void onFailure(BCError error) {
            if (mCategoryCallback != null) {
                mCategoryCallback.onDidFailWithError(error);
            }
        }
    };
}
