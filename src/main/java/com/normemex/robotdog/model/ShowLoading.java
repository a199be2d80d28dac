/*
 * Tells a screen whether to show a loading indicator, with an optional message that stays null
 * from the one-argument constructor.
 */
package com.normemex.robotdog.model;

public class ShowLoading {
    private final boolean show;
    private String message;

    public ShowLoading(boolean show) {
        this.show = show;
    }

    public ShowLoading(boolean show, String message) {
        this.show = show;
        this.message = message;
    }

    public boolean isShow() {
        return show;
    }

    public String getMessage() {
        return message;
    }
}
