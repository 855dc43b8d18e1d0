/*
 * One message row, where uid holds the IMAP UID or the message number for non-IMAP folders.
 */
package pl.obnevio.imaporganizer.gui;

import java.util.Date;

record MessageSummary(long uid, String subject, String from, Date date, int size) {
}
