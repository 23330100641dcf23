// Stand-in for AdColony's AdColonyV4VCReward: no video plays here, so none is ever handed out.
package com.jirbo.adcolony;

public class AdColonyV4VCReward {

    public boolean success() {
        return false;
    }
}
