package com.melvovio.app.modules.networking.helper;

/**
 * The outcome of a contact call that concerns one item: the response key (for example
 * "ERROR_SENT_REQUEST_SUCCESS") and the item it was about.
 */
public class ApiResult<T> {
    private final String response;
    private final T output;

    public ApiResult(String response, T output) {
        this.response = response;
        this.output = output;
    }

    public String getResponse() {
        return response;
    }

    public T getOutput() {
        return output;
    }
}
