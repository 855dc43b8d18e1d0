/*
 * Runs the command-line organizer end to end against a fresh account on a local IMAP server. Each
 * test checks both what the organizer prints and what it leaves in the mailbox. The mailbox is
 * filled through TestMailbox, ImapYearOrganizer.main runs with standard output captured, and the
 * results are read back through TestMailbox's own connection. The cases cover listing without
 * includes, dry runs, moving messages into per-year folders, servers that use '.' as separator,
 * unsubscribing earlier year folders, and each connection security mode, including failures.
 */
package pl.obnevio.imaporganizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.MessagingException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ImapYearOrganizerTest {
  /**
   * A new account is opened before each test and closed after it, so no test sees another's
   * folders.
   */
  private TestMailbox mailbox;

  @BeforeEach
  void openMailbox() throws Exception {
    mailbox = new TestMailbox();
  }

  @AfterEach
  void closeMailbox() throws Exception {
    mailbox.close();
  }

  /** Runs the program's main as the given user on plain IMAP and returns what it printed. */
  private String run(String... args) throws Exception {
    // Adds the host and the test account's login in front of the given arguments. Callers pass
    // security mode and port themselves when they need something other than the defaults.
    String[] common = {"--host", TestMailbox.HOST, "--user", mailbox.user, "--password", TestMailbox.PASSWORD};
    return runRaw(Stream.concat(Stream.of(common), Stream.of(args)).toArray(String[]::new));
  }

  private static String runRaw(String... args) throws Exception {
    // Swaps System.out for a UTF-8 buffer so main's output can be searched. The finally block puts
    // the original stream back even when main throws, and the exception still reaches the test,
    // which the failing-connection cases rely on.
    PrintStream original = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
    try {
      ImapYearOrganizer.main(args);
    } finally {
      System.setOut(original);
    }
    return buffer.toString(StandardCharsets.UTF_8);
  }

  @Test
  void withoutIncludeListsTopLevelFoldersAndChangesNothing() throws Exception {
    mailbox.add("Work", 2023, "w1");
    mailbox.add("Work/Sub", 2023, "s1");

    // Without --include the run only lists top-level folders, so Work/Sub is absent from the
    // output and the mailbox is unchanged.
    String out = run("--security", "PLAIN", "--port", "143");

    assertTrue(out.contains("Available top-level folders:"), out);
    assertTrue(out.contains("\n  INBOX\n") && out.contains("\n  Work\n"), out);
    assertFalse(out.contains("Work/Sub"), out);
    assertEquals(Set.of("INBOX", "Work", "Work/Sub"), mailbox.folders());
    assertEquals(List.of("w1"), mailbox.subjects("Work"));
  }

  @Test
  void dryRunReportsEachFolderAndYearAndChangesNothing() throws Exception {
    mailbox.add("Work", 2023, "w2023");
    mailbox.add("Work", 2024, "w2024");
    mailbox.add("Work/Sub", 2023, "s2023");
    // A folder shared for reading only is still reported.
    mailbox.readOnly("Work/Sub");

    // Dry run is the default, so each source folder and year is reported with its count and
    // nothing is created. A subfolder's target sits under the root's year folder, as
    // Work/2023/Sub.
    String out = run("--security", "PLAIN", "--port", "143", "--include", "Work");

    assertTrue(out.contains("Mode: DRY-RUN"), out);
    assertTrue(out.contains("[DRY-RUN] Work -> Work/2023 : 1 messages"), out);
    assertTrue(out.contains("[DRY-RUN] Work -> Work/2024 : 1 messages"), out);
    assertTrue(out.contains("[DRY-RUN] Work/Sub -> Work/2023/Sub : 1 messages"), out);
    assertEquals(Set.of("INBOX", "Work", "Work/Sub"), mailbox.folders());
    assertEquals(List.of("w2023", "w2024"), mailbox.subjects("Work"));
  }

  @Test
  void executeMovesMessagesIntoYearFolders() throws Exception {
    mailbox.add("Work", 2021, "old");
    mailbox.add("Work", 2023, "a2023");
    mailbox.add("Work", 2023, "b2023");
    mailbox.add("Work", 2024, "a2024");
    mailbox.add("Work/Sub", 2023, "sub2023");
    mailbox.add("Work/Private", 2023, "private");
    mailbox.add("Work/2020", 2023, "in year folder");
    mailbox.add("Other", 2023, "other");

    // The include is matched without regard to case; the server's "Work" is kept.
    String out = run("--security=PLAIN", "--port=143", "--include", "work", "--exclude", "Work/Private", "--execute");

    // Only Work's messages from 2022 on are moved, so "old" from 2021 stays, in line with the
    // default start year of 2022. The excluded Work/Private and the existing year folder Work/2020
    // are left as they were, and Other lies outside the include.
    assertTrue(out.contains("Mode: EXECUTE"), out);
    assertTrue(out.contains("Skip excluded folder: Work/Private"), out);
    assertTrue(out.contains("Skip year folder: Work/2020"), out);
    assertEquals(List.of("old"), mailbox.subjects("Work"));
    assertEquals(List.of("a2023", "b2023"), mailbox.subjects("Work/2023"));
    assertEquals(List.of("a2024"), mailbox.subjects("Work/2024"));
    // Subfolder messages land in Work/2023/Sub; Work/Sub still exists but is empty.
    assertEquals(List.of("sub2023"), mailbox.subjects("Work/2023/Sub"));
    assertEquals(List.of(), mailbox.subjects("Work/Sub"));
    assertEquals(List.of("private"), mailbox.subjects("Work/Private"));
    assertEquals(List.of("in year folder"), mailbox.subjects("Work/2020"));
    assertEquals(List.of("other"), mailbox.subjects("Other"));
  }

  @Test
  void executeFollowsTheServersSeparator() throws Exception {
    // The '@dot' suffix gives an account that separates folders with '.'. The try block closes
    // this second connection even when an assertion fails.
    try (TestMailbox dotted = new TestMailbox("@dot")) {
      dotted.add("Work", 2023, "w");
      dotted.add("Work.Sub", 2023, "s");
      dotted.add("Other.Sub", 2023, "o");

      // Includes name subfolders with '/' whatever the server's separator.
      runRaw("--host", TestMailbox.HOST, "--user", dotted.user, "--password", TestMailbox.PASSWORD, "--security", "PLAIN",
          "--port", "143", "--include", "Work,Other/Sub", "--execute");

      // Targets are built with the server's '.', and the include written as Other/Sub still
      // matches the server's Other.Sub.
      assertEquals(List.of("w"), dotted.subjects("Work.2023"));
      assertEquals(List.of("s"), dotted.subjects("Work.2023.Sub"));
      assertEquals(List.of("o"), dotted.subjects("Other.Sub.2023"));
    }
  }

  @Test
  void unsubscribesTargetFoldersOfEarlierYears() throws Exception {
    // The 2021 and 2023 year folders exist and are subscribed before the run. With
    // --unsubscribe-before 2022, only Work/2021 loses its subscription.
    mailbox.add("Work", 2021, "a2021");
    mailbox.add("Work", 2023, "a2023");
    mailbox.add("Work/2021", mailbox.message(2000, "existing"));
    mailbox.add("Work/2023", mailbox.message(2000, "existing"));
    mailbox.subscribe("Work/2021");
    mailbox.subscribe("Work/2023");

    String out = run("--security", "PLAIN", "--port", "143", "--include", "Work", "--execute",
        "--start-year", "2020", "--unsubscribe-before", "2022");

    assertTrue(out.contains("Unsubscribed folder Work/2021"), out);
    assertFalse(mailbox.subscribed("Work/2021"));
    assertTrue(mailbox.subscribed("Work/2023"));
  }

  @Test
  void connectsInEachSecurityMode() throws Exception {
    // AUTO with the default port 993 first reports a failed SSL attempt, then connects with PLAIN
    // on 143.
    String auto = run("--security", "AUTO");
    assertTrue(auto.contains("Connection failed for mode=SSL port=993"), auto);
    assertTrue(auto.contains("Connected using mode=PLAIN port=143"), auto);

    // SSL on the default port and STARTTLS on 143 both reach the folder listing when
    // --trust-all-certs is given.
    assertTrue(run("--security", "SSL", "--trust-all-certs").contains("Available top-level folders:"));
    assertTrue(run("--security", "STARTTLS", "--port", "143", "--trust-all-certs")
        .contains("Available top-level folders:"));

    // STARTTLS is required: a server that does not offer it gets no password in clear text.
    assertThrows(MessagingException.class, () -> runRaw("--host", TestMailbox.HOST_WITHOUT_TLS, "--port", "143",
        "--security", "STARTTLS", "--user", mailbox.user, "--password", TestMailbox.PASSWORD));

    // A wrong password reaches the caller as an AuthenticationFailedException thrown from main,
    // not as printed output.
    AuthenticationFailedException failure = assertThrows(AuthenticationFailedException.class, () -> runRaw(
        "--host", TestMailbox.HOST, "--port", "143", "--security", "PLAIN", "--user", mailbox.user, "--password", "wrong"));
    assertTrue(failure.getMessage().contains("Authentication failed"), failure.getMessage());
  }
}
