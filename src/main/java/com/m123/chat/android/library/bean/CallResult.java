/*
 * Outcome of a call, built only through the static factories because both constructors are
 * private: it holds a numeric response code where 0 means success, an abort flag, or neither, as
 * empty() gives.
 */
package com.m123.chat.android.library.bean;

public final class CallResult {
    private boolean abort;
    private Integer responseCode;

    private CallResult(){
        this.abort = false;
    }

    private CallResult(Integer statusCode){
        this.responseCode = statusCode;
    }

    public static CallResult empty(){
        return new CallResult();
    }

    public static CallResult success(){
        return new CallResult(0);
    }

    public static CallResult withResult(Integer statusCode){
        return new CallResult(statusCode);
    }

    public static CallResult abort(){
        CallResult result = new CallResult();
        result.abort = true;
        return result;
    }

    public Integer getResponseCode() {
        return responseCode;
    }

    public boolean isAbort() {
        return abort;
    }

    public boolean isSuccess() {
        return responseCode != null && responseCode == 0;
    }

    /**
     * The null check must come first, since comparing the Integer field with an int unboxes it;
     * for empty() or abort() results, whose code is null, this returns false instead of throwing.
     */
    public boolean is(int responseCode) {
        return this.responseCode != null && this.responseCode == responseCode;
    }
}
