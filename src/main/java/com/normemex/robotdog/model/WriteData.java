/*
 * Immutable carrier of one outgoing command, kept as a hex string.
 */
package com.normemex.robotdog.model;

public class WriteData {
    //要发送的十六进制指令
    private final String hex;

    public WriteData(String hex) {
        this.hex = hex;
    }

    public String getHex() {
        return hex;
    }
}
