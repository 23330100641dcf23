// Stand-in for AdColony's V4VC video ad (obfuscated m): there is no video, so showing it does nothing.
package com.jirbo.adcolony;

public class m {

    /** show */
    public void j() {
    }
}
