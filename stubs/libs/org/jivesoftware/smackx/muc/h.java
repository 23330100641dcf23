// Stands in for a smack multi-user chat listener type (obfuscated muc.h) that the app implements with no methods.
package org.jivesoftware.smackx.muc;

public interface h {
}
