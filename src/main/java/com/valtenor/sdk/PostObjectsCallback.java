/*
 * Turns the raw result of an HttpPostTask into a Bundle for the listener of the owning
 * PostObjectsOperation. onSuccess copies the operation's extras, tags the copy with the operation
 * type and, for the create and invite types, parses the result and stores the matching member as a
 * parcelable model. Errors go to the listener unchanged, and both paths run on the posting thread.
 */
package com.valtenor.sdk;

import android.os.Bundle;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Receives the outcome of a post request and forwards it to the
 * listener of the owning operation.
 */
class PostObjectsCallback {

    /**
     * Type, extras and listener are read from it at call time, so start must have set the listener
     * before any result arrives.
     */
    final PostObjectsOperation operation;

    PostObjectsCallback(final PostObjectsOperation operation) {
        this.operation = operation;
    }

    /**
     * called after success
     * 
     * @param result
     */
    public void onSuccess(final String result) {
        // A copy, as the operations of one batch share their extras and answer on their own threads.
        Bundle b = operation.extras == null ? new Bundle() : new Bundle(operation.extras);
        // This tag lets the listener tell which kind of operation finished.
        b.putSerializable("ValteNorSDK_OPERATION_TYPE", operation.getOperationType());

        // A blank result, such as the "" sent for an empty response, skips parsing; the listener
        // still gets the tagged bundle.
        if (!BCAccountManagerHelper.isBlank(result)) {
            // HttpPostTask only passes getJsonObject().toString() or "", so a non-blank result is
            // JSON object text.
            JsonObject jo = new JsonParser().parse(result).getAsJsonObject();
            // Example: a create-team response {"team":{...}} yields a BCTeam under
            // ValteNorSDK_TEAM; the post types (beacon visits, markers, events) match no branch
            // and get only the type tag.
            if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CREATE_TEAM) {
                b.putParcelable("ValteNorSDK_TEAM",
                        GsonProvider.getGson().fromJson(jo.get("team"), BCTeam.class));
            } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CREATE_APP) {
                b.putParcelable("ValteNorSDK_APP",
                        GsonProvider.getGson().fromJson(jo.get("app"), BCApp.class));
            } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CREATE_SITE) {
                b.putParcelable("ValteNorSDK_SITE",
                        GsonProvider.getGson().fromJson(jo.get("site"), BCSite.class));
            } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CREATE_CATEGORY) {
                b.putParcelable("ValteNorSDK_CATEGORY", GsonProvider.getGson().fromJson(
                        jo.get("category"), BCCategory.class));
            } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CREATE_CATEGORIES) {
                // Both category types read the "category" member and store it under the same key.
                b.putParcelable("ValteNorSDK_CATEGORY", GsonProvider.getGson().fromJson(
                        jo.get("category"), BCCategory.class));
            } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_SEND_TEAM_INVITE) {
                b.putParcelable("ValteNorSDK_TEAM_INVITE", GsonProvider.getGson().fromJson(
                        jo.get("teamInvite"), BCTeamInvite.class));
            }
        }

        operation.listener.onSuccess(b);
    }

    /**
     * called after error
     * 
     * @param error
     */
    public void onError(final BCError error) {
        // No bundle is built on failure, so the listener gets no type tag or extras here.
        operation.listener.onFailure(error);
    }

}
