/*
 * Folder listing entry: full server path, leaf name for display, and whether it is subscribed.
 */
package pl.obnevio.imaporganizer.gui;

record FolderSummary(String fullName, String displayName, boolean subscribed) {
}
