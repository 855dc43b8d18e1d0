/*
 * One browser page with folders before messages, plus the paging inputs and counts that produced
 * it.
 */
package pl.obnevio.imaporganizer.gui;

import java.util.List;

record PaginatedBrowserResult(
        List<BrowserItem> items,
        int totalMessages,
        int messageOffset,
        int messageLimit,
        int loadedMessageCount) {
}
