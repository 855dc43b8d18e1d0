/*
 * Message details for the preview pane: the date is preformatted text and the attachments are file
 * names.
 */
package pl.obnevio.imaporganizer.gui;

import java.util.List;

record MessagePreview(
        String subject,
        String from,
        String to,
        String date,
        String body,
        List<String> attachments) {
}
