// Stand-in for AdColony's V4VC reward (obfuscated o): no video plays here, so none is ever handed out.
package com.jirbo.adcolony;

public class o {

    /** success */
    public boolean a() {
        return false;
    }
}
