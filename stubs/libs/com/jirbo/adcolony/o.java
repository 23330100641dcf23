// Stand-in for AdColony's V4VC reward (obfuscated o).
package com.jirbo.adcolony;

public class o {
    private final boolean success;

    public o(boolean success) {
        this.success = success;
    }

    /** success */
    public boolean a() {
        return success;
    }
}
