// Stand-in for the AdColony ad SDK (see AdColony): an ad attempt, never shown here.
package com.jirbo.adcolony;

public class AdColonyAd {

    public boolean notShown() {
        return true;
    }
}
