// Stand-in for iFlytek's SpeechError (an error code with a description).
package com.iflytek.cloud;

public class SpeechError extends Exception {
    private final int errorCode;
    private final String description;

    public SpeechError(int errorCode, String description) {
        super(description);
        this.errorCode = errorCode;
        this.description = description;
    }

    public String getPlainDescription(boolean withCode) {
        if (withCode) {
            return description + ".(错误码:" + errorCode + ")";
        }
        return description;
    }
}
