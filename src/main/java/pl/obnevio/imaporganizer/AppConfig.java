/*
 * Turns command-line arguments into one settings object and decides which IMAP folders those
 * settings select. Arguments go into a key/value map, and fromArgs then reads them with defaults
 * and builds the object through its private constructor. Include and exclude names are normalized
 * to lowercase with forward slashes. A name matches an entry when it equals that entry or lies
 * below it as a whole path segment. shouldProcess uses these rules to filter folders, and
 * effectiveRootFor uses them to find the include that a folder belongs to.
 */
package pl.obnevio.imaporganizer;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

final class AppConfig {
  /**
   * AUTO makes the organizer try SSL, STARTTLS and PLAIN in turn. Each other value selects exactly
   * one mode on the configured port.
   */
  enum SecurityMode {
    AUTO,
    PLAIN,
    STARTTLS,
    SSL
  }

  final String host;
  final int port;
  final String username;
  final String password;
  final SecurityMode securityMode;
  final boolean trustAllCerts;
  final String authMechanisms;
  final boolean forceLoginCommand;
  final boolean debug;
  /**
   * True unless --execute is given, so a run only logs unless that flag is passed.
   */
  final boolean dryRun;
  final int startYear;
  /**
   * Null means no folder is ever unsubscribed.
   */
  final Integer unsubscribeBeforeYear;
  final String fallbackRoot;
  /**
   * Both sets hold normalized names. An empty include set means shouldProcess accepts every folder
   * that is not excluded.
   */
  final Set<String> includes;
  final Set<String> excludes;

  private AppConfig(String host,
                    int port,
                    String username,
                    String password,
                    SecurityMode securityMode,
                    boolean trustAllCerts,
                    String authMechanisms,
                    boolean forceLoginCommand,
                    boolean debug,
                    boolean dryRun,
                    int startYear,
                    Integer unsubscribeBeforeYear,
                    String fallbackRoot,
                    Set<String> includes,
                    Set<String> excludes) {
    this.host = host;
    this.port = port;
    this.username = username;
    this.password = password;
    this.securityMode = securityMode;
    this.trustAllCerts = trustAllCerts;
    this.authMechanisms = authMechanisms;
    this.forceLoginCommand = forceLoginCommand;
    this.debug = debug;
    this.dryRun = dryRun;
    this.startYear = startYear;
    this.unsubscribeBeforeYear = unsubscribeBeforeYear;
    this.fallbackRoot = fallbackRoot;
    this.includes = includes;
    this.excludes = excludes;
  }

  /**
   * Throws IllegalArgumentException when host, user, or both password sources are missing. Numeric
   * options that are not valid integers fail with NumberFormatException. The default port 993 only
   * matters for a fixed mode, because AUTO uses its own ports.
   */
  static AppConfig fromArgs(String[] args) {
    Map<String, String> options = parseOptions(args);
    String host = require(options, "host");
    int port = Integer.parseInt(options.getOrDefault("port", "993"));
    String username = require(options, "user");
    String password = Optional.ofNullable(options.get("password"))
        .orElseGet(() -> Optional.ofNullable(System.getenv("IMAP_PASSWORD"))
            .orElseThrow(() -> new IllegalArgumentException("Missing --password or IMAP_PASSWORD")));
    SecurityMode securityMode = parseSecurityMode(options);
    boolean trustAllCerts = Boolean.parseBoolean(options.getOrDefault("trust-all-certs", "false"));
    String authMechanisms = options.getOrDefault("auth-mechanisms", "PLAIN LOGIN");
    boolean forceLoginCommand = Boolean.parseBoolean(options.getOrDefault("force-login-command", "false"));
    boolean debug = Boolean.parseBoolean(options.getOrDefault("debug", "false"));
    // A bare --execute is stored as "true" by parseOptions, which turns dryRun off.
    boolean dryRun = !Boolean.parseBoolean(options.getOrDefault("execute", "false"));
    int startYear = Integer.parseInt(options.getOrDefault("start-year", "2022"));
    Integer unsubscribeBeforeYear = Optional.ofNullable(options.get("unsubscribe-before"))
        .map(Integer::valueOf)
        .orElse(null);
    String fallbackRoot = options.getOrDefault("fallback-root", "_ByYear");
    Set<String> includes = csvToSet(options.get("include"));
    // Giving --exclude replaces this whole default list, and a blank value leaves nothing
    // excluded.
    Set<String> excludes = csvToSet(
        options.getOrDefault("exclude", "Trash,Junk,Spam,Drafts,Bin,Deleted Messages,Archive"));
    return new AppConfig(
        host, port, username, password, securityMode, trustAllCerts, authMechanisms, forceLoginCommand, debug,
        dryRun, startYear, unsubscribeBeforeYear, fallbackRoot, includes, excludes);
  }

  /**
   * Example: ["--host", "mail", "--execute", "--port=143"] gives host=mail, execute=true,
   * port=143. Arguments that do not start with "--" and are not taken as values are ignored. A
   * repeated key keeps its last value.
   */
  private static Map<String, String> parseOptions(String[] args) {
    Map<String, String> options = new LinkedHashMap<>();
    for (int i = 0; i < args.length; i++) {
      String arg = args[i];
      if (!arg.startsWith("--")) {
        continue;
      }
      int equalsIndex = arg.indexOf('=');
      if (equalsIndex >= 0) {
        // The split happens at the first '=', so --password=a=b yields "a=b".
        options.put(arg.substring(2, equalsIndex), arg.substring(equalsIndex + 1));
        continue;
      }
      String key = arg.substring(2);
      // A value that itself starts with "--" cannot be passed in this spaced form and makes the
      // key a "true" flag instead.
      if (i + 1 < args.length && !args[i + 1].startsWith("--")) {
        options.put(key, args[++i]);
      } else {
        options.put(key, "true");
      }
    }
    return options;
  }

  /**
   * --security wins over --ssl, and an unknown name throws IllegalArgumentException from valueOf.
   * With neither option the mode is SSL, and --ssl false gives PLAIN.
   */
  private static SecurityMode parseSecurityMode(Map<String, String> options) {
    if (options.containsKey("security")) {
      return SecurityMode.valueOf(options.get("security").trim().toUpperCase(Locale.ROOT));
    }
    boolean ssl = Boolean.parseBoolean(options.getOrDefault("ssl", "true"));
    return ssl ? SecurityMode.SSL : SecurityMode.PLAIN;
  }

  /**
   * Example: with includes {"inbox"}, "INBOX/Work" becomes "inbox/work", which starts with
   * "inbox/" and passes. "Inboxes" does not pass. An exclude match still rejects a folder that an
   * include accepted.
   */
  boolean shouldProcess(String folderFullName) {
    String normalized = normalize(folderFullName);
    if (!includes.isEmpty()) {
      boolean included = includes.stream()
          .anyMatch(include -> normalized.equals(include) || normalized.startsWith(include + "/"));
      if (!included) {
        return false;
      }
    }
    return excludes.stream()
        .noneMatch(exclude -> normalized.equals(exclude) || normalized.startsWith(exclude + "/"));
  }

  boolean hasExplicitIncludes() {
    return !includes.isEmpty();
  }

  /**
   * Picks the longest matching include. With includes {"a", "a/b"}, "A/B/C" gives "a/b". A name
   * under no include is returned normalized, and the result is always lowercase.
   */
  String effectiveRootFor(String folderFullName) {
    String normalized = normalize(folderFullName);
    return includes.stream()
        .filter(include -> normalized.equals(include) || normalized.startsWith(include + "/"))
        .max((left, right) -> Integer.compare(left.length(), right.length()))
        .orElse(normalized);
  }

  private static String require(Map<String, String> options, String key) {
    return Optional.ofNullable(options.get(key))
        .orElseThrow(() -> new IllegalArgumentException("Missing required option --" + key));
  }

  /**
   * Parts are trimmed and blank ones dropped. Names that become equal after normalizing collapse
   * into one entry, first-seen order kept.
   */
  private static Set<String> csvToSet(String csv) {
    if (csv == null || csv.isBlank()) {
      return Set.of();
    }
    return Arrays.stream(csv.split(","))
        .map(String::trim)
        .filter(part -> !part.isBlank())
        .map(AppConfig::normalize)
        .collect(Collectors.toCollection(LinkedHashSet::new));
  }

  /**
   * Locale.ROOT keeps the lowercase mapping independent of the machine's default locale.
   */
  private static String normalize(String value) {
    return value.replace('\\', '/').toLowerCase(Locale.ROOT);
  }
}
