// Stand-in for Vungle's AdConfig (obfuscated a_2).
package com.vungle.publisher;

public class a_2 {

    /** setIncentivized */
    public void a(boolean incentivized) {
    }

    /** setIncentivizedUserId */
    public void a(String userId) {
    }
}
