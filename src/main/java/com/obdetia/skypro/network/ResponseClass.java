/*
 * Carries the reply returned by the Lambda-mapped getFirmwareInfo call: a numeric result code, a
 * model, a message and a URL, read through getters; the empty constructor leaves every field at
 * its default.
 */
package com.obdetia.skypro.network;

public class ResponseClass {
    int result;
    String model;
    String message;
    String url;

    public String getModel() {
        return model;
    }

    public ResponseClass(int result, String model, String message, String url) {
        this.result = result;
        this.model = model;
        this.message = message;
        this.url = url;
    }

    public ResponseClass() {
    }

    public String getUrl() { return url; }

    public String getMessage() {
        return message;
    }

    public int getResultCode() {
        return result;
    }
}
