// Stands in for smack's SubjectUpdatedListener.
package org.jivesoftware.smackx.muc;

public interface SubjectUpdatedListener {
    /** subjectUpdated: the new subject and who set it. */
    void subjectUpdated(String subject, String from);
}
