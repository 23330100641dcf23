// Stand-in for AdColony's AdColonyV4VCListener, the V4VC reward listener.
package com.jirbo.adcolony;

public interface AdColonyV4VCListener {

    void onAdColonyV4VCReward(AdColonyV4VCReward reward);
}
