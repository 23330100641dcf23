// Stands in for smack's DefaultParticipantStatusListener, implemented by the app with no methods.
package org.jivesoftware.smackx.muc;

public interface DefaultParticipantStatusListener {
}
