// Stand-in for the AdColony ad SDK (see AdColony): a reward, never earned here.
package com.jirbo.adcolony;

public class AdColonyV4VCReward {

    public boolean success() {
        return false;
    }
}
