/*
 * Records what the screens post on the default EventBus, in arrival order. Each loading popup adds
 * its message, or null when the popup hides, and each write adds its hex code.
 */
package com.normemex.robotdog;

import com.normemex.robotdog.model.ShowLoading;
import com.normemex.robotdog.model.WriteData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Records the popup texts (null for hide) and the codes that the screens post.
 */
public class Recorder {
    final List<String> popup = new CopyOnWriteArrayList<>();
    final List<String> codes = new CopyOnWriteArrayList<>();

    /**
     * Registers at once, so only posts made after construction are recorded.
     */
    Recorder() {
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onEvent(ShowLoading showLoading) {
        popup.add(showLoading.isShow() ? showLoading.getMessage() : null);
    }

    @Subscribe
    public void onEvent(WriteData data) {
        codes.add(data.getHex());
    }
}
