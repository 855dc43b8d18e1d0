/*
 * Wraps one Jakarta Mail IMAP Store behind instance-synchronized methods, so each service runs
 * only one server operation at a time. connect replaces the store. Every public operation after it
 * checks the connection, fetches folders by full name, opens them only for the length of the call
 * and closes them in finally blocks. Listing methods turn folders and messages into FolderSummary,
 * MessageSummary and PaginatedBrowserResult records. The move, archive and restore methods share
 * moveFolderInternal, ensureFolderPathExists and a copy, flag-deleted, expunge sequence. Messages
 * are addressed by IMAP UID, or by message number when a folder is not an IMAPFolder.
 */
package pl.obnevio.imaporganizer.gui;

import jakarta.mail.Address;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.Store;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Pattern;

import org.eclipse.angus.mail.imap.IMAPFolder;

final class ImapExplorerService implements AutoCloseable {
    enum SecurityMode {
        AUTO,
        PLAIN,
        STARTTLS,
        SSL
    }

    record ConnectionSettings(
            String host,
            int port,
            String username,
            String password,
            SecurityMode securityMode,
            boolean trustAllCerts,
            String authMechanisms,
            boolean forceLoginCommand,
            boolean debug) {
    }

    /**
     * The single live connection. It is null before connect, after close, and after a failed
     * connect, because connect closes the old store first.
     */
    private Store store;

    synchronized void connect(ConnectionSettings settings) throws MessagingException {
        // Closing first means a failed connect leaves the service disconnected rather than still
        // attached to the previous server.
        close();
        store = connectStore(settings);
    }

    synchronized boolean isConnected() {
        return store != null && store.isConnected();
    }

    synchronized List<FolderSummary> listTopLevelFolders() throws MessagingException {
        ensureConnected();
        List<FolderSummary> names = new ArrayList<>();
        for (Folder folder : store.getDefaultFolder().list()) {
            names.add(new FolderSummary(folder.getFullName(), displayName(folder.getFullName(), separatorOf(folder)), isSubscribed(folder)));
        }
        // Sorted case-insensitively by leaf name, so "archive" sorts before "Inbox" whatever the
        // letter case.
        names.sort(Comparator.comparing(FolderSummary::displayName, String.CASE_INSENSITIVE_ORDER));
        return names;
    }

    synchronized List<FolderSummary> listChildFolders(String fullName) throws MessagingException {
        ensureConnected();
        Folder folder = store.getFolder(fullName);
        List<FolderSummary> names = new ArrayList<>();
        for (Folder child : folder.list()) {
            names.add(new FolderSummary(child.getFullName(), displayName(child.getFullName(), separatorOf(child)), isSubscribed(child)));
        }
        names.sort(Comparator.comparing(FolderSummary::displayName, String.CASE_INSENSITIVE_ORDER));
        return names;
    }

    synchronized List<MessageSummary> listMessages(String folderName, int messageOffset, int messageLimit) throws MessagingException {
        ensureConnected();
        Folder folder = store.getFolder(folderName);
        // Folders that only hold subfolders have no messages to page through.
        if ((folder.getType() & Folder.HOLDS_MESSAGES) == 0) {
            return List.of();
        }

        folder.open(Folder.READ_ONLY);
        try {
            int total = folder.getMessageCount();
            if (total <= 0) {
                return List.of();
            }

            // Paging counts back from the newest message. With 120 messages, offset 0 and limit 50
            // fetch numbers 71 to 120, offset 100 fetches 1 to 20, and an offset of 120 or more
            // returns nothing.
            int end = total - messageOffset;
            if (end <= 0) {
                return List.of();
            }
            int start = Math.max(1, end - messageLimit + 1);
            Message[] messages = folder.getMessages(start, end);
            List<MessageSummary> result = new ArrayList<>(messages.length);

            // Walks the fetched range backwards, so the result lists the newest message first.
            for (int i = messages.length - 1; i >= 0; i--) {
                Message message = messages[i];
                // The message number is the fallback id for non-IMAP folders, and resolveMessages
                // reads such ids back the same way.
                long uid = message.getMessageNumber();
                if (folder instanceof IMAPFolder imapFolder) {
                    uid = imapFolder.getUID(message);
                }
                // A missing or blank subject is replaced by a fixed placeholder text.
                String subject = defaultString(message.getSubject(), "(brak tematu)");
                String from = extractFrom(message);
                // The received date is preferred and the sent date is used only when it is absent,
                // so the result can still be null.
                Date date = message.getReceivedDate() != null ? message.getReceivedDate() : message.getSentDate();
                result.add(new MessageSummary(uid, subject, from, date, message.getSize()));
            }
            return result;
        } finally {
            // close(false) does not expunge, and nothing was changed because the folder was opened
            // read-only.
            folder.close(false);
        }
    }

    synchronized PaginatedBrowserResult listBrowserItems(String folderName, int messageOffset, int messageLimit) throws MessagingException {
        ensureConnected();
        Folder folder = store.getFolder(folderName);
        // The total counts every message in the folder regardless of the page, so callers can work
        // out further pages. It is 0 for folders that only hold subfolders.
        int totalMessages = (folder.getType() & Folder.HOLDS_MESSAGES) != 0 ? folder.getMessageCount() : 0;

        List<BrowserItem> items = new ArrayList<>();
        // Subfolders always come before messages in the item list. The nested synchronized calls
        // reuse the lock this thread already holds.
        for (FolderSummary child : listChildFolders(folderName)) {
            items.add(new BrowserFolderItem(child.fullName(), child.displayName()));
        }

        List<MessageSummary> messages = listMessages(folderName, messageOffset, messageLimit);
        for (MessageSummary summary : messages) {
            items.add(new BrowserMessageItem(summary));
        }

        // loadedMessageCount is the size of this page, which can be smaller than messageLimit at
        // the oldest end.
        return new PaginatedBrowserResult(items, totalMessages, messageOffset, messageLimit, messages.size());
    }

    synchronized void moveMessages(String sourceFolderName, List<Long> uids, String targetFolderName) throws MessagingException {
        ensureConnected();
        // An empty selection, or a move onto the same folder, does nothing.
        if (uids.isEmpty() || sourceFolderName.equals(targetFolderName)) {
            return;
        }

        Folder sourceFolder = store.getFolder(sourceFolderName);
        Folder targetFolder = store.getFolder(targetFolderName);
        sourceFolder.open(Folder.READ_WRITE);
        try {
            // UIDs no longer present are dropped, so only the messages that were found are moved.
            Message[] messages = resolveMessages(sourceFolder, uids);
            if (messages.length == 0) {
                return;
            }
            // Copying comes before flagging, so if the copy throws, no message has been marked
            // deleted and the source stays intact.
            sourceFolder.copyMessages(messages, targetFolder);
            for (Message message : messages) {
                message.setFlag(Flags.Flag.DELETED, true);
            }
            sourceFolder.expunge();
        } finally {
            // close(true) expunges any deleted-flagged messages while closing.
            sourceFolder.close(true);
        }
    }

    synchronized void createFolder(String parentFolderName, String newFolderName) throws MessagingException {
        ensureConnected();
        // A null or blank parent creates the folder at the top level of the store.
        Folder parent = parentFolderName == null || parentFolderName.isBlank()
                ? store.getDefaultFolder()
                : store.getFolder(parentFolderName);
        Folder target = parent.getFolder(newFolderName);
        if (target.exists()) {
            throw new MessagingException("Folder already exists: " + target.getFullName());
        }
        // New folders can hold both messages and subfolders.
        if (!target.create(Folder.HOLDS_MESSAGES | Folder.HOLDS_FOLDERS)) {
            throw new MessagingException("Cannot create folder: " + target.getFullName());
        }
    }

    synchronized void deleteFolder(String folderName) throws MessagingException {
        ensureConnected();
        Folder folder = store.getFolder(folderName);
        // Deleting a missing folder is a silent no-op. delete(true) also removes its subfolders.
        if (!folder.exists()) {
            return;
        }
        if (!folder.delete(true)) {
            throw new MessagingException("Cannot delete folder: " + folderName);
        }
    }

    synchronized void renameFolder(String folderName, String newName) throws MessagingException {
        ensureConnected();
        Folder source = store.getFolder(folderName);
        if (!source.exists()) {
            throw new MessagingException("Folder does not exist: " + folderName);
        }
        // The new name replaces only the last path segment. Renaming "INBOX/Work" with separator
        // "/" to "Old" targets "INBOX/Old", and a top-level folder becomes just "Old".
        String parent = parentFolder(folderName, separatorOf(source));
        String destination = parent == null ? newName : parent + separatorOf(source) + newName;
        Folder target = store.getFolder(destination);
        if (target.exists()) {
            throw new MessagingException("Target folder already exists: " + destination);
        }
        if (!source.renameTo(target)) {
            throw new MessagingException("Cannot rename folder to: " + destination);
        }
    }

    synchronized void archiveFolderTree(String folderName, String archiveRoot, int archiveThroughYear) throws MessagingException {
        ensureConnected();
        Folder sourceRoot = store.getFolder(folderName);
        if (!sourceRoot.exists()) {
            throw new MessagingException("Folder does not exist: " + folderName);
        }
        // The starting folder's own name becomes the archive base path, so its subtree is rebuilt
        // under archiveRoot/year/folderName.
        archiveFolderRecursive(sourceRoot, folderName, archiveRoot, archiveThroughYear);
    }

    synchronized void restoreArchivedFolderTree(String folderName) throws MessagingException {
        ensureConnected();
        Folder source = store.getFolder(folderName);
        if (!source.exists()) {
            throw new MessagingException("Folder does not exist: " + folderName);
        }
        // Strips the archive root and year segments. If the original location still exists,
        // moveFolderInternal merges into it instead of renaming.
        String targetPath = restoreTargetPath(folderName, separatorOf(source));
        Folder target = store.getFolder(targetPath);
        moveFolderInternal(source, target);
    }

    synchronized MessagePreview loadMessagePreview(String folderName, long uid) throws MessagingException {
        ensureConnected();
        Folder folder = store.getFolder(folderName);
        folder.open(Folder.READ_ONLY);
        try {
            // The uid is looked up as in moveMessages, so it must be an id that listMessages
            // produced for this folder.
            Message[] resolved = resolveMessages(folder, List.of(uid));
            Message message = resolved.length > 0 ? resolved[0] : null;
            if (message == null) {
                throw new MessagingException("Message not found");
            }
            String subject = defaultString(message.getSubject(), "(brak tematu)");
            String from = extractFrom(message);
            String to = message.getAllRecipients() == null ? "" : joinAddresses(message.getAllRecipients());
            // The date falls back from received to sent and then to empty text, in Date.toString
            // format.
            String date = Objects.toString(message.getReceivedDate() != null ? message.getReceivedDate() : message.getSentDate(), "");
            String body = extractText(message);
            List<String> attachments = new ArrayList<>();
            collectAttachments(message, attachments);
            return new MessagePreview(subject, from, to, date, body, attachments);
        } finally {
            folder.close(false);
        }
    }

    synchronized void setSubscribedRecursive(String folderName, boolean subscribed) throws MessagingException {
        ensureConnected();
        // Changes the subscription on the folder and on every descendant.
        applySubscriptionRecursive(store.getFolder(folderName), subscribed);
    }

    synchronized void moveFolder(String sourceFolderName, String targetFolderName) throws MessagingException {
        ensureConnected();
        if (sourceFolderName.equals(targetFolderName)) {
            return;
        }
        Folder source = store.getFolder(sourceFolderName);
        char separator = separatorOf(source);
        // Rejects targets inside the source, such as moving "A" into "A/B". The separator suffix
        // still allows a sibling such as "AB".
        if (targetFolderName.startsWith(sourceFolderName + separator)) {
            throw new MessagingException("Cannot move a folder into its own subtree");
        }
        Folder targetParent = store.getFolder(targetFolderName);
        // The destination is the target plus the source's leaf name: moving "INBOX/Reports" into
        // "Archive" gives "Archive/Reports".
        String destination = targetFolderName + separatorOf(targetParent) + displayName(sourceFolderName, separator);
        Folder target = store.getFolder(destination);
        moveFolderInternal(source, target);
    }

    /**
     * Tries a server-side rename when the target does not exist yet. If the target exists, or the
     * rename returns false, it merges instead: it creates the target path, moves all messages,
     * recurses into each child under the same leaf name, and then deletes the emptied source.
     */
    private void moveFolderInternal(Folder source, Folder target) throws MessagingException {
        if (!source.exists()) {
            return;
        }
        if (!target.exists()) {
            if (source.renameTo(target)) {
                return;
            }
        }
        ensureFolderPathExists(target, true);
        moveAllMessages(source, target);
        for (Folder child : source.list()) {
            Folder targetChild = target.getFolder(displayName(child.getFullName(), separatorOf(child)));
            moveFolderInternal(child, targetChild);
        }
        // If the source still exists after its contents have moved, it is deleted, and a failed
        // delete is reported as an error.
        if (source.exists() && !source.delete(true)) {
            throw new MessagingException("Cannot finalize folder move from: " + source.getFullName());
        }
    }

    /**
     * Works children first, so by the time this folder's emptiness is checked, its emptied
     * subfolders have already been deleted.
     */
    private void archiveFolderRecursive(Folder sourceFolder, String archiveBasePath, String archiveRoot, int archiveThroughYear) throws MessagingException {
        for (Folder child : sourceFolder.list()) {
            archiveFolderRecursive(child, archiveBasePath, archiveRoot, archiveThroughYear);
        }
        if ((sourceFolder.getType() & Folder.HOLDS_MESSAGES) != 0) {
            sourceFolder.open(Folder.READ_WRITE);
            try {
                Message[] messages = sourceFolder.getMessages();
                for (Message message : messages) {
                    int year = extractYear(message);
                    // Messages dated in or before archiveThroughYear move one at a time, each to
                    // the folder for its own year, so one source can feed several year folders.
                    if (year <= archiveThroughYear) {
                        Folder target = archiveTargetFolder(sourceFolder.getFullName(), archiveBasePath, archiveRoot, year);
                        // The year folder path is created on demand for each message before it is
                        // copied.
                        ensureFolderPathExists(target, true);
                        sourceFolder.copyMessages(new Message[]{message}, target);
                        message.setFlag(Flags.Flag.DELETED, true);
                    }
                }
                // One expunge after the loop removes all flagged messages at once.
                sourceFolder.expunge();
            } finally {
                sourceFolder.close(true);
            }
        }
        // Any folder left with no messages and no subfolders is deleted, the starting folder
        // included.
        if (sourceFolder.exists() && isFolderEmpty(sourceFolder)) {
            sourceFolder.delete(true);
        }
    }

    /**
     * Splits the items by type. Messages move first as one batch from sourceFolderName, then each
     * folder is moved separately into the same target.
     */
    synchronized void moveBrowserItems(String sourceFolderName, List<BrowserItem> items, String targetFolderName) throws MessagingException {
        List<Long> messageUids = new ArrayList<>();
        List<String> folders = new ArrayList<>();
        for (BrowserItem item : items) {
            if (item instanceof BrowserMessageItem messageItem) {
                messageUids.add(messageItem.summary().uid());
            } else if (item instanceof BrowserFolderItem folderItem) {
                folders.add(folderItem.fullName());
            }
        }
        if (!messageUids.isEmpty()) {
            moveMessages(sourceFolderName, messageUids, targetFolderName);
        }
        for (String folder : folders) {
            moveFolder(folder, targetFolderName);
        }
    }

    private Store connectStore(ConnectionSettings settings) throws MessagingException {
        // AUTO ignores the configured port and tries SSL on 993, then STARTTLS on 143, then plain
        // on 143. It returns the first store that connects.
        if (settings.securityMode == SecurityMode.AUTO) {
            MessagingException lastFailure = null;
            for (Attempt attempt : List.of(
                    new Attempt(SecurityMode.SSL, 993),
                    new Attempt(SecurityMode.STARTTLS, 143),
                    new Attempt(SecurityMode.PLAIN, 143))) {
                try {
                    return connectStore(settings, attempt.mode(), attempt.port());
                } catch (MessagingException ex) {
                    lastFailure = ex;
                }
            }
            // Only the last attempt's error is kept as the cause.
            throw new MessagingException("Autodetection failed", lastFailure);
        }
        return connectStore(settings, settings.securityMode, settings.port);
    }

    private Store connectStore(ConnectionSettings settings, SecurityMode securityMode, int port) throws MessagingException {
        // Each attempt gets a fresh Session built from its own properties, so one attempt's
        // settings do not carry into the next.
        Session session = Session.getInstance(createProperties(settings, securityMode));
        Store candidate = session.getStore("imap");
        candidate.connect(settings.host, port, settings.username, settings.password);
        return candidate;
    }

    private static Properties createProperties(ConnectionSettings settings, SecurityMode securityMode) {
        Properties properties = new Properties();
        properties.put("mail.store.protocol", "imap");
        // Exactly one transport mode is switched on: SSL for SSL, required STARTTLS for STARTTLS,
        // and neither for PLAIN.
        properties.put("mail.imap.ssl.enable", Boolean.toString(securityMode == SecurityMode.SSL));
        properties.put("mail.imap.starttls.enable", Boolean.toString(securityMode == SecurityMode.STARTTLS));
        properties.put("mail.imap.starttls.required", Boolean.toString(securityMode == SecurityMode.STARTTLS));
        // Timeouts are in milliseconds: 15 s to connect and 60 s for reads and writes.
        properties.put("mail.imap.connectiontimeout", "15000");
        properties.put("mail.imap.timeout", "60000");
        properties.put("mail.imap.writetimeout", "60000");
        // With SASL off, login uses the mechanisms in authMechanisms. That value must not be null,
        // because Properties rejects null values.
        properties.put("mail.imap.sasl.enable", "false");
        properties.put("mail.imap.auth.mechanisms", settings.authMechanisms);
        properties.put("mail.imap.auth.ntlm.disable", "true");
        properties.put("mail.imap.auth.xoauth2.disable", "true");
        // The LOGIN command stays disabled unless forceLoginCommand is set.
        properties.put("mail.imap.auth.login.disable", Boolean.toString(!settings.forceLoginCommand));
        // trustAllCerts turns off host name checking, and the next lines then accept certificates
        // from any host.
        properties.put("mail.imap.ssl.checkserveridentity", Boolean.toString(!settings.trustAllCerts));
        if (settings.trustAllCerts) {
            properties.put("mail.imap.ssl.trust", "*");
        }
        properties.put("mail.debug", Boolean.toString(settings.debug));
        return properties;
    }

    private static Message[] resolveMessages(Folder sourceFolder, List<Long> uids) throws MessagingException {
        // IMAP folders look up real UIDs. Missing ones are skipped, so the array can be shorter
        // than the input.
        if (sourceFolder instanceof IMAPFolder imapFolder) {
            List<Message> messages = new ArrayList<>();
            for (Long uid : uids) {
                Message message = imapFolder.getMessageByUID(uid);
                if (message != null) {
                    messages.add(message);
                }
            }
            return messages.toArray(Message[]::new);
        }
        List<Message> messages = new ArrayList<>();
        for (Long uid : uids) {
            // Here the ids are message numbers. toIntExact throws ArithmeticException for values
            // beyond int range, and numbers outside 1 to the message count are skipped.
            int messageNumber = Math.toIntExact(uid);
            if (messageNumber > 0 && messageNumber <= sourceFolder.getMessageCount()) {
                messages.add(sourceFolder.getMessage(messageNumber));
            }
        }
        return messages.toArray(Message[]::new);
    }

    private static String extractFrom(Message message) throws MessagingException {
        // Only the first From address is shown, and a message without one gives empty text.
        if (message.getFrom() == null || message.getFrom().length == 0) {
            return "";
        }
        return message.getFrom()[0].toString();
    }

    private static String defaultString(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    private static void ensureFolderExists(Folder folder, int type) throws MessagingException {
        // An existing folder is accepted unless messages are required and it cannot hold them.
        // Otherwise create is attempted, and a false result becomes an exception.
        if (folder.exists() && ((type & Folder.HOLDS_MESSAGES) == 0 || (folder.getType() & Folder.HOLDS_MESSAGES) != 0)) {
            return;
        }
        if (!folder.create(type)) {
            throw new MessagingException("Cannot create folder: " + folder.getFullName());
        }
    }

    /**
     * Creates every level of the path in order: for "Archive/2019/Projects" it ensures "Archive",
     * then "Archive/2019", then "Archive/2019/Projects". Ancestors only need to hold folders, and
     * the last level also holds messages when finalHoldsMessages is true.
     */
    private void ensureFolderPathExists(Folder folder, boolean finalHoldsMessages) throws MessagingException {
        char separator = separatorOf(folder);
        // Pattern.quote stops a separator such as "." from being read as a regex.
        String[] parts = folder.getFullName().split(Pattern.quote(String.valueOf(separator)));
        StringBuilder currentPath = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                currentPath.append(separator);
            }
            currentPath.append(parts[i]);
            Folder current = store.getFolder(currentPath.toString());
            int type = i == parts.length - 1 && finalHoldsMessages
                    ? Folder.HOLDS_MESSAGES | Folder.HOLDS_FOLDERS
                    : Folder.HOLDS_FOLDERS;
            ensureFolderExists(current, type);
        }
    }

    private static void moveAllMessages(Folder source, Folder target) throws MessagingException {
        if ((source.getType() & Folder.HOLDS_MESSAGES) == 0) {
            return;
        }
        source.open(Folder.READ_WRITE);
        try {
            Message[] messages = source.getMessages();
            // An empty folder returns without copying, and the finally block still closes it.
            if (messages.length == 0) {
                return;
            }
            source.copyMessages(messages, target);
            for (Message message : messages) {
                message.setFlag(Flags.Flag.DELETED, true);
            }
            source.expunge();
        } finally {
            source.close(true);
        }
    }

    /**
     * Maps a folder in the archived tree to root/year/base/relative. With separator "/", base
     * "Projects", source "Projects/A/B", root "Archive" and year 2019, the result is
     * "Archive/2019/Projects/A/B".
     */
    private Folder archiveTargetFolder(String sourceFolderName, String archiveBasePath, String archiveRoot, int year) throws MessagingException {
        char separator = separatorOf(store.getFolder(sourceFolderName));
        // Both kinds of slash are normalized to the server separator before base and source are
        // compared.
        String base = archiveBasePath.replace('/', separator).replace('\\', separator);
        String source = sourceFolderName.replace('/', separator).replace('\\', separator);
        // Assumes the source starts with base plus one separator, which holds because the
        // recursion starts from the base folder.
        String relative = source.equals(base) ? "" : source.substring(base.length() + 1);
        StringBuilder path = new StringBuilder();
        path.append(archiveRoot).append(separator).append(year).append(separator).append(base);
        if (!relative.isBlank()) {
            path.append(separator).append(relative);
        }
        return store.getFolder(path.toString());
    }

    private static int extractYear(Message message) throws MessagingException {
        Date date = message.getReceivedDate() != null ? message.getReceivedDate() : message.getSentDate();
        // Undated messages count as the current year, so they are archived only when
        // archiveThroughYear reaches it. Years are read in the system time zone.
        return date == null ? LocalDate.now().getYear() : date.toInstant().atZone(ZoneId.systemDefault()).getYear();
    }

    /**
     * Returns the first non-blank text it finds. Plain text is returned as is, HTML has each tag
     * replaced by a space, and multiparts are searched part by part in order. Other types give
     * empty text.
     */
    private static String extractText(Part part) throws MessagingException {
        try {
            if (part.isMimeType("text/plain")) {
                Object content = part.getContent();
                return content == null ? "" : content.toString();
            }
            if (part.isMimeType("text/html")) {
                Object content = part.getContent();
                return content == null ? "" : content.toString().replaceAll("(?s)<[^>]*>", " ");
            }
            if (part.isMimeType("multipart/*")) {
                Multipart multipart = (Multipart) part.getContent();
                for (int i = 0; i < multipart.getCount(); i++) {
                    String text = extractText(multipart.getBodyPart(i));
                    if (!text.isBlank()) {
                        return text;
                    }
                }
            }
            return "";
        } catch (IOException ex) {
            throw new MessagingException("Cannot read message content", ex);
        }
    }

    /**
     * Walks the parts depth-first, collecting the file name of every part that has one, the
     * top-level message included.
     */
    private static void collectAttachments(Part part, List<String> attachments) throws MessagingException {
        try {
            String fileName = part.getFileName();
            if (fileName != null && !fileName.isBlank()) {
                attachments.add(fileName);
            }
            if (part.isMimeType("multipart/*")) {
                Multipart multipart = (Multipart) part.getContent();
                for (int i = 0; i < multipart.getCount(); i++) {
                    collectAttachments(multipart.getBodyPart(i), attachments);
                }
            }
        } catch (IOException ex) {
            throw new MessagingException("Cannot inspect attachments", ex);
        }
    }

    private static String joinAddresses(Address[] addresses) {
        List<String> values = new ArrayList<>();
        for (Address address : addresses) {
            values.add(address.toString());
        }
        return String.join(", ", values);
    }

    private static String restoreTargetPath(String folderName, char separator) throws MessagingException {
        // Both kinds of slash and the server separator become "/", so "Archive/2019/Projects/A"
        // splits into four segments.
        String normalized = folderName.replace('\\', '/').replace(separator, '/');
        String[] parts = normalized.split("/");
        // Requires a root, a four-digit year and at least one more segment, with a root of "ARCH"
        // or "Archive" in any letter case.
        if (parts.length < 3 || !("ARCH".equalsIgnoreCase(parts[0]) || "Archive".equalsIgnoreCase(parts[0]))
                || !parts[1].matches("\\d{4}")) {
            throw new MessagingException("Folder is not inside ARCH/<year>/... or Archive/<year>/...");
        }
        StringBuilder result = new StringBuilder();
        // The remaining segments are joined again with the server separator, so the example
        // restores to "Projects/A".
        for (int i = 2; i < parts.length; i++) {
            if (i > 2) {
                result.append(separator);
            }
            result.append(parts[i]);
        }
        if (result.isEmpty()) {
            throw new MessagingException("Cannot restore archive root directly");
        }
        return result.toString();
    }

    /**
     * Takes the text after the later of the server separator or a backslash: "A/B/C" gives "C",
     * and a name with neither is returned whole.
     */
    private static String displayName(String fullName, char separator) {
        int lastSeparator = Math.max(fullName.lastIndexOf(separator), fullName.lastIndexOf('\\'));
        return lastSeparator >= 0 ? fullName.substring(lastSeparator + 1) : fullName;
    }

    /**
     * Counterpart of displayName: "A/B/C" gives "A/B", and a top-level name gives null.
     */
    private static String parentFolder(String fullName, char separator) {
        int lastSeparator = Math.max(fullName.lastIndexOf(separator), fullName.lastIndexOf('\\'));
        return lastSeparator >= 0 ? fullName.substring(0, lastSeparator) : null;
    }

    private static char separatorOf(Folder folder) throws MessagingException {
        char separator = folder.getSeparator();
        // A zero separator from the server is treated as "/".
        return separator == 0 ? '/' : separator;
    }

    private static void applySubscriptionRecursive(Folder folder, boolean subscribed) throws MessagingException {
        if (!folder.exists()) {
            return;
        }
        // Non-IMAP folders are not changed, but their children are still visited.
        if (folder instanceof IMAPFolder imapFolder) {
            imapFolder.setSubscribed(subscribed);
        }
        for (Folder child : folder.list()) {
            applySubscriptionRecursive(child, subscribed);
        }
    }

    private static boolean isSubscribed(Folder folder) throws MessagingException {
        // Non-IMAP folders report as unsubscribed.
        return folder instanceof IMAPFolder imapFolder && imapFolder.isSubscribed();
    }

    private static boolean isFolderEmpty(Folder folder) throws MessagingException {
        // Only folders that can hold subfolders are asked to list them.
        boolean hasChildren = (folder.getType() & Folder.HOLDS_FOLDERS) != 0 && folder.list().length > 0;
        boolean hasMessages = false;
        if ((folder.getType() & Folder.HOLDS_MESSAGES) != 0) {
            // Opens and closes the folder itself, so callers pass it closed, as the archive loop
            // does after its finally block.
            folder.open(Folder.READ_ONLY);
            try {
                hasMessages = folder.getMessageCount() > 0;
            } finally {
                folder.close(false);
            }
        }
        return !hasChildren && !hasMessages;
    }

    private void ensureConnected() throws MessagingException {
        // Goes through isConnected, so a store the server has dropped also counts as not
        // connected.
        if (!isConnected()) {
            throw new MessagingException("Not connected");
        }
    }

    @Override
    public synchronized void close() {
        // Errors while closing are ignored and the store is cleared either way, so close can run
        // repeatedly, as connect does before each new connection.
        if (store != null && store.isConnected()) {
            try {
                store.close();
            } catch (MessagingException ignored) {
                // Ignore shutdown noise.
            }
        }
        store = null;
    }

    /**
     * One autodetection candidate: a security mode paired with its fixed port.
     */
    private record Attempt(SecurityMode mode, int port) {
    }
}
