/*
 * Event value that carries one of the status strings below and, optionally, a device name; bleName
 * stays null with the one-argument constructor.
 */
package com.normemex.robotdog.model;

public class BleStatus {
    public String status;

    public String bleName;

    public BleStatus(String status) {
        this.status = status;
    }

    public BleStatus(String status, String bleName) {
        this.status = status;
        this.bleName = bleName;
    }

    public static final String Update = "UPDATE";
    public static final String Start = "START";
    public static final String Stop = "STOP";

    public static final String Connected = "CONNECTED";


}
