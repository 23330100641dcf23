// Stands in for smack's DefaultUserStatusListener (the UserStatusListener that does nothing), implemented by the app with no methods.
package org.jivesoftware.smackx.muc;

public interface DefaultUserStatusListener {
}
