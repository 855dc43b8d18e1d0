/*
 * Common view of browser rows, sealed to just the folder and message records.
 */
package pl.obnevio.imaporganizer.gui;

sealed interface BrowserItem permits BrowserFolderItem, BrowserMessageItem {
    String displayName();
    String kind();
}
