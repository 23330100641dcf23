// Stand-in for Pollfish's PollfishClosedListener: the app passes none, so it needs no callback.
package com.pollfish.interfaces;

public interface PollfishClosedListener {
}
