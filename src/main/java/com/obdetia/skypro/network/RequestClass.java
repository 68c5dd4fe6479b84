package com.obdetia.skypro.network;

/**
 * The firmware lookup request: the receiver's model and its current firmware version.
 */
public class RequestClass {
    String model;
    String version;

    public RequestClass(String model, String version) {
        this.model = model;
        this.version = version;
    }
}
