// Stand-in for AdColony's AdColonyV4VCAd: there is no video, so showing it does nothing.
package com.jirbo.adcolony;

public class AdColonyV4VCAd {

    public void show() {
    }
}
