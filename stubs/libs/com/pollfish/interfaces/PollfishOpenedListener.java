// Stand-in for Pollfish's PollfishOpenedListener: the app passes none, so it needs no callback.
package com.pollfish.interfaces;

public interface PollfishOpenedListener {
}
