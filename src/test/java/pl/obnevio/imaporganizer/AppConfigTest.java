/*
 * Checks how AppConfig.fromArgs parses arguments and the folder filtering it sets up. It covers
 * defaults, each way of writing an option, include and exclude matching by path prefix, the choice
 * of effective root, and the errors for missing required options. Each test builds its config
 * through one helper that supplies host, user and password, so only the options under test change.
 */
package pl.obnevio.imaporganizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import org.junit.jupiter.api.Test;

class AppConfigTest {
  private static AppConfig config(String... extra) {
    // The array has 6 + extra.length slots: the fixed host, user and password pairs fill indexes 0
    // to 5, and the extra arguments are copied in after them.
    String[] args = new String[extra.length + 6];
    System.arraycopy(new String[]{"--host", "mail.test", "--user", "u", "--password", "p"}, 0, args, 0, 6);
    System.arraycopy(extra, 0, args, 6, extra.length);
    return AppConfig.fromArgs(args);
  }

  @Test
  void readsEveryOptionForm() {
    // With no extra options the defaults apply: port 993, SSL, a dry run, start year 2022 and no
    // unsubscribe year.
    AppConfig defaults = config();
    assertEquals(993, defaults.port);
    assertEquals(AppConfig.SecurityMode.SSL, defaults.securityMode);
    assertTrue(defaults.dryRun);
    assertEquals(2022, defaults.startYear);
    assertNull(defaults.unsubscribeBeforeYear);

    // Mixes the --name=value and --name value forms, and gives the security mode padded and in
    // lower case, which still parses as STARTTLS.
    AppConfig set = config("--port=143", "--execute", "--start-year", "2020", "--trust-all-certs", "--unsubscribe-before=2021",
        "--security", " starttls ");
    assertEquals(143, set.port);
    assertFalse(set.dryRun);
    assertEquals(2020, set.startYear);
    assertTrue(set.trustAllCerts);
    assertEquals(2021, set.unsubscribeBeforeYear);
    assertEquals(AppConfig.SecurityMode.STARTTLS, set.securityMode);

    assertEquals(AppConfig.SecurityMode.PLAIN, config("--ssl", "false").securityMode);
  }

  @Test
  void matchesIncludesAndExcludesByPathPrefix() {
    // Includes are comma-separated, may use a backslash as separator and match without regard to
    // case, so WORK and clients\acme pass. Workshop fails because a prefix must end at a path
    // boundary.
    AppConfig config = config("--include", "Work, Clients\\Acme", "--exclude", "work/private");
    assertTrue(config.hasExplicitIncludes());
    assertTrue(config.shouldProcess("WORK"));
    assertTrue(config.shouldProcess("Work/Projects/A"));
    assertTrue(config.shouldProcess("Clients/Acme/2023"));
    assertTrue(config.shouldProcess("clients\\acme"));
    assertFalse(config.shouldProcess("Workshop"));
    // Clients is only the parent of the include Clients/Acme, so it is not processed.
    assertFalse(config.shouldProcess("Clients"));
    // The exclude overrides the include for Work/Private and everything below it.
    // Work/PrivateNotes only shares letters with it, not a path segment, so it is processed.
    assertFalse(config.shouldProcess("Work/Private"));
    assertFalse(config.shouldProcess("Work/Private/Old"));
    assertTrue(config.shouldProcess("Work/PrivateNotes"));

    // Without includes every folder is processed except trash-like ones such as Trash and deleted
    // messages, and their subfolders.
    AppConfig defaults = config();
    assertFalse(defaults.hasExplicitIncludes());
    assertTrue(defaults.shouldProcess("INBOX"));
    assertFalse(defaults.shouldProcess("Trash"));
    assertFalse(defaults.shouldProcess("deleted messages/x"));
  }

  @Test
  void effectiveRootIsTheLongestMatchingInclude() {
    // With overlapping includes the root is the longest one that matches on a path boundary,
    // returned in lower case. Work/Projects/A gives work/projects, but Work/ProjectsOld only
    // matches Work.
    AppConfig config = config("--include", "Work,Work/Projects");
    assertEquals("work/projects", config.effectiveRootFor("Work/Projects/A"));
    assertEquals("work", config.effectiveRootFor("Work/ProjectsOld"));
    assertEquals("work", config.effectiveRootFor("Work"));
  }

  @Test
  void reportsMissingRequiredOptions() {
    // Host is checked before user, so with only --user given the error names --host.
    assertEquals("Missing required option --host",
        assertThrows(IllegalArgumentException.class, () -> AppConfig.fromArgs(new String[]{"--user", "u"})).getMessage());
    assertEquals("Missing required option --user",
        assertThrows(IllegalArgumentException.class, () -> AppConfig.fromArgs(new String[]{"--host", "h"})).getMessage());
    // Skipped when IMAP_PASSWORD is set, because fromArgs would then take the password from the
    // environment and not fail.
    assumeTrue(System.getenv("IMAP_PASSWORD") == null);
    assertEquals("Missing --password or IMAP_PASSWORD", assertThrows(IllegalArgumentException.class,
        () -> AppConfig.fromArgs(new String[]{"--host", "h", "--user", "u"})).getMessage());
  }
}
