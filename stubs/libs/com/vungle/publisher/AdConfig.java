// Stand-in for Vungle's AdConfig.
package com.vungle.publisher;

public class AdConfig {

    public void setIncentivized(boolean incentivized) {
    }

    public void setIncentivizedUserId(String userId) {
    }
}
