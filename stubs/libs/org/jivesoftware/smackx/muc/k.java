// Stands in for smack's DefaultParticipantStatusListener (obfuscated muc.k), implemented by the app with no methods.
package org.jivesoftware.smackx.muc;

public interface k {
}
