// Stand-in for the AdColony ad SDK (see AdColony): a rewarded video ad that never has a video, so
// show() ends at once in an attempt that was not shown.
package com.jirbo.adcolony;

public class AdColonyV4VCAd extends AdColonyAd {

    private AdColonyAdListener listener;

    public AdColonyV4VCAd(String zoneId) {
    }

    public AdColonyV4VCAd withListener(AdColonyAdListener listener) {
        this.listener = listener;
        return this;
    }

    public AdColonyV4VCAd withConfirmationDialog() {
        return this;
    }

    public AdColonyV4VCAd withResultsDialog() {
        return this;
    }

    public void show() {
        if (listener != null) {
            listener.onAdColonyAdAttemptFinished(this);
        }
    }
}
