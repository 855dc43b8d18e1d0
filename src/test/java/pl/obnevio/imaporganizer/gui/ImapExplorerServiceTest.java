/*
 * Exercises ImapExplorerService, which connects to the server and works on folders and messages,
 * against a fresh account on the local server. Each test fills the account through TestMailbox,
 * connects the service with settings like the frame's, runs operations and checks the outcome
 * through TestMailbox's separate connection. The cases cover connecting in each security mode,
 * sorted folder listing, paged newest-first messages, previews, creating, renaming, moving and
 * deleting, archiving by year and restoring, '.'-separated servers, and recursive subscription.
 * The service is closed after each test, before the mailbox.
 */
package pl.obnevio.imaporganizer.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.activation.DataHandler;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import pl.obnevio.imaporganizer.TestMailbox;

class ImapExplorerServiceTest {
    private TestMailbox mailbox;
    /**
     * JUnit creates a new test instance for each test method, so each test gets its own service.
     */
    private final ImapExplorerService service = new ImapExplorerService();

    @BeforeEach
    void openMailbox() throws Exception {
        mailbox = new TestMailbox();
    }

    @AfterEach
    void close() throws Exception {
        service.close();
        mailbox.close();
    }

    /**
     * Fills in the shared account's host and user, so tests vary only mode, port and password.
     */
    private ImapExplorerService.ConnectionSettings settings(ImapExplorerService.SecurityMode mode, int port, String password) {
        return settings(TestMailbox.HOST, mailbox.user, mode, port, password);
    }

    /** The settings the frame builds from its defaults, with the given host, user, mode, port and password. */
    private static ImapExplorerService.ConnectionSettings settings(
            String host, String user, ImapExplorerService.SecurityMode mode, int port, String password) {
        // Only host, port, user, password and mode vary; the last four arguments keep these values
        // in every test.
        return new ImapExplorerService.ConnectionSettings(host, port, user, password, mode, true, "LOGIN PLAIN", true, false);
    }

    private void connect() throws MessagingException {
        service.connect(settings(ImapExplorerService.SecurityMode.PLAIN, 143, TestMailbox.PASSWORD));
    }

    /**
     * Reduces folder summaries to full names so lists compare in order.
     */
    private static List<String> names(List<FolderSummary> folders) {
        return folders.stream().map(FolderSummary::fullName).toList();
    }

    private List<String> messageSubjects(String folder, int offset, int limit) throws MessagingException {
        return service.listMessages(folder, offset, limit).stream().map(MessageSummary::subject).toList();
    }

    @Test
    void connectsAndListsFoldersSortedWithSubscription() throws Exception {
        mailbox.add("beta", 2023, "m");
        mailbox.add("Alpha/b", 2023, "m");
        mailbox.add("Alpha/A", 2023, "m");
        mailbox.subscribe("Alpha/b");

        // Listing before any connect fails with MessagingException instead of returning an empty
        // list.
        assertThrows(MessagingException.class, service::listTopLevelFolders);
        service.connect(settings(ImapExplorerService.SecurityMode.AUTO, 993, TestMailbox.PASSWORD));
        assertTrue(service.isConnected());
        // The order Alpha, beta, INBOX is a sort without regard to case; a case-sensitive sort
        // would give Alpha, INBOX, beta.
        assertEquals(List.of("Alpha", "beta", "INBOX"), names(service.listTopLevelFolders()));
        List<FolderSummary> children = service.listChildFolders("Alpha");
        // Children keep their full path, while displayName is only the last segment. Only Alpha/b
        // was subscribed, hence false then true.
        assertEquals(List.of("Alpha/A", "Alpha/b"), names(children));
        assertEquals(List.of("A", "b"), children.stream().map(FolderSummary::displayName).toList());
        assertEquals(List.of(false, true), children.stream().map(FolderSummary::subscribed).toList());

        // The service was connected before the two failed attempts that follow, yet ends
        // disconnected, so a failed connect drops the earlier connection.
        service.connect(settings(ImapExplorerService.SecurityMode.STARTTLS, 143, TestMailbox.PASSWORD));
        assertTrue(service.isConnected());
        // STARTTLS is required: a server that does not offer it gets no password in clear text.
        assertThrows(MessagingException.class, () -> service.connect(settings(
            TestMailbox.HOST_WITHOUT_TLS, mailbox.user, ImapExplorerService.SecurityMode.STARTTLS, 143, TestMailbox.PASSWORD)));
        assertThrows(MessagingException.class,
            () -> service.connect(settings(ImapExplorerService.SecurityMode.PLAIN, 143, "wrong")));
        assertFalse(service.isConnected());
    }

    @Test
    void browsesSubfoldersThenPagedMessagesNewestFirst() throws Exception {
        // Five messages, from 2019 to 2023, are appended oldest first.
        for (int year = 2019; year <= 2023; year++) {
            mailbox.add("Box", year, "m" + year);
        }
        mailbox.add("Box/Sub", 2023, "s");
        // A folder shared for reading only can be browsed.
        mailbox.readOnly("Box");
        connect();

        // Offset 0 with limit 2 gives the subfolder first, then the two newest messages.
        // totalMessages counts all 5, while loadedMessageCount counts only the 2 on the page.
        PaginatedBrowserResult first = service.listBrowserItems("Box", 0, 2);
        assertEquals(List.of("Sub", "m2023", "m2022"), first.items().stream().map(BrowserItem::displayName).toList());
        assertEquals("Box/Sub", ((BrowserFolderItem) first.items().get(0)).fullName());
        assertEquals(List.of(5, 0, 2), List.of(first.totalMessages(), first.messageOffset(), first.loadedMessageCount()));

        // Offsets count from the newest message: offset 3 skips m2023, m2022 and m2021. Offset 4
        // with limit 2 returns only the one message left.
        assertEquals(List.of("m2020", "m2019"), messageSubjects("Box", 3, 2));
        assertEquals(List.of("m2019"), messageSubjects("Box", 4, 2));
        // At offset 5, past the last message, the page still lists the subfolder but no messages.
        PaginatedBrowserResult past = service.listBrowserItems("Box", 5, 2);
        assertEquals(List.of("Sub"), past.items().stream().map(BrowserItem::displayName).toList());
        assertEquals(0, past.loadedMessageCount());
    }

    @Test
    void previewsHeadersBodyAndAttachments() throws Exception {
        // Builds a multipart message from an HTML part and a PDF attachment. saveChanges brings
        // the headers in line with the new content before it is appended.
        MimeMessage html = mailbox.message(2023, "Report");
        MimeBodyPart htmlPart = new MimeBodyPart();
        htmlPart.setContent("<p>Quarterly <b>numbers</b></p>", "text/html; charset=UTF-8");
        MimeBodyPart attachment = new MimeBodyPart();
        attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(new byte[]{1, 2}, "application/pdf")));
        attachment.setFileName("report.pdf");
        attachment.setDisposition(MimeBodyPart.ATTACHMENT);
        html.setContent(new MimeMultipart(htmlPart, attachment));
        html.saveChanges();
        // Plain (2022) is appended before Report (2023), so the newest-first listing puts Report
        // at index 0 and Plain at index 1.
        mailbox.add("Box", mailbox.message(2022, "Plain"), html);
        connect();

        List<MessageSummary> summaries = service.listMessages("Box", 0, 10);
        MessagePreview plain = service.loadMessagePreview("Box", summaries.get(1).uid());
        assertEquals("Plain", plain.subject());
        assertEquals("alice@example.com", plain.from());
        assertEquals("bob@example.com", plain.to());
        assertTrue(plain.date().contains("2022"), plain.date());
        assertEquals("Body of Plain", plain.body());
        assertEquals(List.of(), plain.attachments());

        MessagePreview rich = service.loadMessagePreview("Box", summaries.get(0).uid());
        // The HTML body comes back as text without tags. Whitespace is collapsed before comparing,
        // so line breaks from the conversion do not matter.
        assertEquals("Quarterly numbers", rich.body().replaceAll("\\s+", " ").trim());
        assertEquals(List.of("report.pdf"), rich.attachments());
        // A UID with no message raises MessagingException.
        assertThrows(MessagingException.class, () -> service.loadMessagePreview("Box", 999));
    }

    @Test
    void createsRenamesAndDeletesFolders() throws Exception {
        connect();
        // A null parent creates a top-level folder.
        service.createFolder(null, "Top");
        service.createFolder("Top", "Child");
        service.createFolder("Top", "Other");
        // Creating Top again with an empty parent name fails with MessagingException.
        assertThrows(MessagingException.class, () -> service.createFolder("", "Top"));

        // Rename takes a full path and a new last segment, so Top/Child becomes Top/Kid. Renaming
        // onto an existing sibling, or renaming a missing folder, fails.
        service.renameFolder("Top/Child", "Kid");
        assertEquals(Set.of("INBOX", "Top", "Top/Kid", "Top/Other"), mailbox.folders());
        assertThrows(MessagingException.class, () -> service.renameFolder("Top/Kid", "Other"));
        assertThrows(MessagingException.class, () -> service.renameFolder("Missing", "X"));

        // Deleting Top also removes its subfolders, leaving only INBOX.
        service.deleteFolder("Top");
        assertEquals(Set.of("INBOX"), mailbox.folders());
    }

    @Test
    void movesMessagesAndFolders() throws Exception {
        mailbox.add("Src", mailbox.message(2022, "keep"), mailbox.message(2023, "move"));
        mailbox.add("Src/Child", 2023, "child");
        mailbox.add("Dest", 2023, "there");
        mailbox.add("Other", 2023, "other");
        connect();

        // Limit 1 returns only the newest message, "move". Its UID is moved to Dest, where it
        // comes after Dest's existing message.
        long uid = service.listMessages("Src", 0, 1).get(0).uid();
        service.moveMessages("Src", List.of(uid), "Dest");
        assertEquals(List.of("keep"), mailbox.subjects("Src"));
        assertEquals(List.of("there", "move"), mailbox.subjects("Dest"));

        // A moved folder keeps its name under the new parent. Moving a folder into its own child
        // is refused.
        service.moveFolder("Src/Child", "Dest");
        assertEquals(List.of("child"), mailbox.subjects("Dest/Child"));
        assertThrows(MessagingException.class, () -> service.moveFolder("Dest", "Dest/Child"));

        PaginatedBrowserResult src = service.listBrowserItems("Src", 0, 10);
        // Src/Child has already gone, so Src's first browser item is the message "keep". It is
        // moved in one call with a folder item built by hand for Other, and both end up under
        // Dest.
        service.moveBrowserItems("Src", List.of(src.items().get(0), new BrowserFolderItem("Other", "Other")), "Dest");
        assertEquals(List.of(), mailbox.subjects("Src"));
        assertEquals(List.of("there", "move", "keep"), mailbox.subjects("Dest"));
        assertEquals(List.of("other"), mailbox.subjects("Dest/Other"));
        assertFalse(mailbox.folders().contains("Other"));
    }

    @Test
    void archivesByYearAndRestores() throws Exception {
        mailbox.add("Work", mailbox.message(2022, "w2022"), mailbox.message(2025, "w2025"));
        mailbox.add("Work/Old", 2022, "o2022");
        mailbox.add("Work/Old/Deep", 2021, "d2021");
        connect();

        // With cutoff 2023, messages dated before 2023 go to ARCH/<year>/<original path> and newer
        // ones stay. Work/Old no longer exists once its messages are archived.
        service.archiveFolderTree("Work", "ARCH", 2023);
        assertEquals(List.of("w2025"), mailbox.subjects("Work"));
        assertEquals(List.of("w2022"), mailbox.subjects("ARCH/2022/Work"));
        assertEquals(List.of("o2022"), mailbox.subjects("ARCH/2022/Work/Old"));
        assertEquals(List.of("d2021"), mailbox.subjects("ARCH/2021/Work/Old/Deep"));
        assertFalse(mailbox.folders().contains("Work/Old"));

        // Restores work one archived year tree at a time. ARCH/2021/Work brings back
        // Work/Old/Deep; ARCH/2022/Work then adds w2022 after the kept w2025, and the archived
        // folder is removed.
        service.restoreArchivedFolderTree("ARCH/2021/Work");
        assertEquals(List.of("d2021"), mailbox.subjects("Work/Old/Deep"));
        service.restoreArchivedFolderTree("ARCH/2022/Work");
        assertEquals(List.of("w2025", "w2022"), mailbox.subjects("Work"));
        assertEquals(List.of("o2022"), mailbox.subjects("Work/Old"));
        assertFalse(mailbox.folders().contains("ARCH/2022/Work"));
        // A path that is not under an archive year is refused.
        assertThrows(MessagingException.class, () -> service.restoreArchivedFolderTree("Work/Old"));
    }

    @Test
    void followsTheServersSeparator() throws Exception {
        try (TestMailbox dotted = new TestMailbox("@dot")) {
            dotted.add("Work", 2025, "w2025");
            dotted.add("Work.Old", 2021, "o2021");
            dotted.add("Work.Old.Deep", 2021, "d2021");
            dotted.add("Dest", 2023, "there");
            service.connect(settings(TestMailbox.HOST, dotted.user, ImapExplorerService.SecurityMode.PLAIN, 143, TestMailbox.PASSWORD));

            // Every path given to the service uses the server's '.', and the service splits on it
            // too, so Work's child shows as Old.
            assertEquals(List.of("Old"), service.listChildFolders("Work").stream().map(FolderSummary::displayName).toList());
            service.renameFolder("Work.Old.Deep", "Deeper");
            service.moveFolder("Work.Old", "Dest");
            // Work still exists after Old moves out, and the rename changed only the last segment,
            // Deep to Deeper.
            assertEquals(Set.of("INBOX", "Work", "Dest", "Dest.Old", "Dest.Old.Deeper"), dotted.folders());

            // With cutoff 2022 only the 2021 messages are archived, under paths joined with '.';
            // Dest's 2023 message stays.
            service.archiveFolderTree("Dest", "ARCH", 2022);
            assertEquals(List.of("d2021"), dotted.subjects("ARCH.2021.Dest.Old.Deeper"));
            service.restoreArchivedFolderTree("ARCH.2021.Dest");
            assertEquals(List.of("o2021"), dotted.subjects("Dest.Old"));
            assertEquals(List.of("d2021"), dotted.subjects("Dest.Old.Deeper"));
        }
    }

    @Test
    void subscribesAndUnsubscribesRecursively() throws Exception {
        mailbox.add("P/C/D", 2023, "m");
        mailbox.add("Q", 2023, "m");
        connect();

        // The subscription is set on P and on every folder below it; Q, beside P, is untouched.
        // The second call clears the same three.
        service.setSubscribedRecursive("P", true);
        for (String folder : List.of("P", "P/C", "P/C/D")) {
            assertTrue(mailbox.subscribed(folder), folder);
        }
        assertFalse(mailbox.subscribed("Q"));
        service.setSubscribedRecursive("P", false);
        for (String folder : List.of("P", "P/C", "P/C/D")) {
            assertFalse(mailbox.subscribed(folder), folder);
        }
    }
}
