// Stands in for smack's SubjectUpdatedListener (obfuscated muc.j).
package org.jivesoftware.smackx.muc;

public interface j {
    /** subjectUpdated: the new subject and who set it. */
    void a(String subject, String from);
}
