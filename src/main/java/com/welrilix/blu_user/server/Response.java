/*
 * Wraps a parsed server reply; a null JSON object marks the whole response as an error.
 */
package com.welrilix.blu_user.server;

import org.json.JSONObject;

public class Response {
    private static final String ERROR = "Response error";
    private static final String ERROR_NONE = "No error";

    private JSONObject jsonObject;
    private boolean error;

    public Response(JSONObject jsonObject) {
        this.jsonObject = jsonObject;

        error = this.jsonObject == null;
    }

    public boolean isError() {
        return error;
    }

    public String getErrorMessage() {
        return error ? ERROR : ERROR_NONE;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    /**
     * This getter and the ones below read jsonObject directly, so call them only after isError()
     * returns false; a missing field gives false, an empty string or 0.
     */
    public boolean isSuccess() {
        return jsonObject.optBoolean(Config.Fields.SUCCESS);
    }

    public String getMessage() {
        return jsonObject.optString(Config.Fields.MESSAGE);
    }

    public int getTotalAccounts() {
        return jsonObject.optInt(Config.Fields.TOTAL_ACCOUNTS, 0);
    }

    public int getAllowableAccounts() {
        return jsonObject.optInt(Config.Fields.ALLOWABLE_ACCOUNTS, 0);

    }

}
