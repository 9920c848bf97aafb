// Stand-in for the Facebook SDK's Graph request error (sign-in service, not rebuilt): read from
// the Graph server's error answer {"error": {"code", "error_subcode", "message", "error_user_msg"}};
// a request that got no answer has code and subcode -1.
package com.facebook;

import org.json.JSONObject;

public class FacebookRequestError {
    private final int errorCode;
    private final int subErrorCode;
    private final String errorMessage;
    private final String errorRecoveryMessage;

    FacebookRequestError(int errorCode, int subErrorCode, String errorMessage, String errorRecoveryMessage) {
        this.errorCode = errorCode;
        this.subErrorCode = subErrorCode;
        this.errorMessage = errorMessage;
        this.errorRecoveryMessage = errorRecoveryMessage;
    }

    static FacebookRequestError fromResponse(int status, String body) {
        JSONObject error = null;
        try {
            error = new JSONObject(body).optJSONObject("error");
        } catch (Exception e) {
            // not a Graph error answer: the status and the body stand for it
        }
        if (error == null) {
            return new FacebookRequestError(status, -1, body, body);
        }
        String message = error.optString("message", body);
        return new FacebookRequestError(error.optInt("code", status), error.optInt("error_subcode", -1),
                message, error.optString("error_user_msg", message));
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getSubErrorCode() {
        return subErrorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorRecoveryMessage() {
        return errorRecoveryMessage;
    }
}
