// Stand-in for Pollfish's PollfishSurveyReceivedListener: the app passes none, so it needs no callback.
package com.pollfish.interfaces;

public interface PollfishSurveyReceivedListener {
}
