// Stand-in for AdColony's V4VC reward listener (obfuscated n).
package com.jirbo.adcolony;

public interface n {

    /** onAdColonyV4VCReward */
    void a(o reward);
}
