/*
 * Folder row in the browser list, carrying the full server path and the leaf name shown.
 */
package pl.obnevio.imaporganizer.gui;

record BrowserFolderItem(String fullName, String displayName) implements BrowserItem {
    @Override
    public String kind() {
        return "Folder";
    }
}
