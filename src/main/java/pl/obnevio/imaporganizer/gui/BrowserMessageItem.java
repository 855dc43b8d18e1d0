/*
 * Message row in the browser list: its display name is the summary's subject and its kind is
 * always Message.
 */
package pl.obnevio.imaporganizer.gui;

record BrowserMessageItem(MessageSummary summary) implements BrowserItem {
    @Override
    public String displayName() {
        return summary.subject();
    }

    @Override
    public String kind() {
        return "Message";
    }
}
