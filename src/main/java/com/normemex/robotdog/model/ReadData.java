/*
 * Wraps received data; the array reference is stored as given, not copied.
 */
package com.normemex.robotdog.model;

public class ReadData {
//读取到的数据

    public String[] data;

    public ReadData(String[] data) {
        this.data = data;
    }
}
