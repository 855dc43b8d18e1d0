/*
 * Sorts messages of selected IMAP folders into per-year subfolders. It connects when constructed
 * and disconnects in close, and main wraps both in try-with-resources. execute walks the folder
 * tree breadth-first and filters each folder through the config. For each remaining folder,
 * processFolder groups messages by year and builds the target path with resolveTargetFolder. It
 * then creates missing folders, copies each batch, flags the originals deleted and expunges them.
 * In dry-run mode the folder is opened read-only and each planned move is only logged.
 */
package pl.obnevio.imaporganizer;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.NoSuchProviderException;
import jakarta.mail.Session;
import jakarta.mail.Store;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.eclipse.angus.mail.imap.IMAPFolder;

final class ImapYearOrganizer implements AutoCloseable {
  /**
   * Matches four-digit names from 1900 to 2099. "2023" matches, while "2100" and "023" do not.
   */
  private static final Pattern YEAR_SEGMENT = Pattern.compile("^(19|20)\\d{2}$");

  private final AppConfig config;
  private Store store;

  ImapYearOrganizer(AppConfig config) throws MessagingException {
    this.config = config;
    this.store = connect(config);
  }

  /**
   * A configuration error throws before any connection is attempted.
   */
  public static void main(String[] args) throws MessagingException {
    try (ImapYearOrganizer organizer = new ImapYearOrganizer(AppConfig.fromArgs(args))) {
      organizer.execute();
    }
  }

  void execute() throws MessagingException {
    log("Mode: %s", config.dryRun ? "DRY-RUN" : "EXECUTE");
    Folder defaultFolder = store.getDefaultFolder();
    Folder[] rootFolders = defaultFolder.list();

    // Without --include, the run only lists the top-level folders and changes nothing.
    if (!config.hasExplicitIncludes()) {
      log("No target folder selected. Use --include <MAIN_FOLDER> to run.");
      log("Available top-level folders:");
      for (Folder rootFolder : rootFolders) {
        if (rootFolder.exists()) {
          log("  %s", rootFolder.getFullName());
        }
      }
      return;
    }

    // Children are queued before the include/exclude check, so an included folder under a
    // non-included parent is still reached.
    ArrayDeque<Folder> queue = new ArrayDeque<>(List.of(rootFolders));
    while (!queue.isEmpty()) {
      Folder folder = queue.removeFirst();
      if (!folder.exists()) {
        continue;
      }

      // Year folders are not descended into, so messages already moved under <root>/<year>/... are
      // not picked up again.
      if ((folder.getType() & Folder.HOLDS_FOLDERS) != 0 && !isYearFolder(folder)) {
        queue.addAll(List.of(folder.list()));
      }
      // Hierarchy separators become '/' so the name matches the normalized config entries.
      if (!config.shouldProcess(folder.getFullName().replace(separatorOf(folder), '/'))) {
        log("Skip excluded folder: %s", folder.getFullName());
        continue;
      }
      if (isYearFolder(folder)) {
        log("Skip year folder: %s", folder.getFullName());
        continue;
      }

      if ((folder.getType() & Folder.HOLDS_MESSAGES) == 0) {
        continue;
      }

      processFolder(folder);
    }
  }

  /**
   * Each year's batch is resolved, created if needed, copied and flagged deleted, and one expunge
   * follows all batches. If a later batch throws, close(true) in the finally block still expunges
   * the earlier flagged batches, which have already been copied.
   */
  private void processFolder(Folder sourceFolder) throws MessagingException {
    sourceFolder.open(config.dryRun ? Folder.READ_ONLY : Folder.READ_WRITE);
    try {
      Message[] messages = sourceFolder.getMessages();
      if (messages.length == 0) {
        log("No messages in %s", sourceFolder.getFullName());
        return;
      }

      // A TreeMap makes years run in ascending order.
      Map<Integer, List<Message>> byYear = groupByYear(messages);
      if (byYear.isEmpty()) {
        log("No messages eligible for move in %s", sourceFolder.getFullName());
        return;
      }

      boolean anyMoved = false;
      for (Map.Entry<Integer, List<Message>> entry : byYear.entrySet()) {
        int year = entry.getKey();
        List<Message> batch = entry.getValue();
        Folder target = resolveTargetFolder(sourceFolder, year);

        if (config.dryRun) {
          log("[DRY-RUN] %s -> %s : %d messages", sourceFolder.getFullName(), target.getFullName(), batch.size());
          continue;
        }

        ensureFolder(target);
        Message[] batchArray = batch.toArray(Message[]::new);
        // Copying happens before flagging, so a failed copy throws before any original is marked
        // for removal.
        sourceFolder.copyMessages(batchArray, target);
        for (Message message : batchArray) {
          message.setFlag(Flags.Flag.DELETED, true);
        }
        anyMoved = true;
        log("Moved %d messages from %s to %s", batch.size(), sourceFolder.getFullName(), target.getFullName());
        maybeUnsubscribe(target, year);
      }

      if (anyMoved) {
        sourceFolder.expunge();
      }
    } finally {
      sourceFolder.close(!config.dryRun);
    }
  }

  private Map<Integer, List<Message>> groupByYear(Message[] messages) throws MessagingException {
    Map<Integer, List<Message>> byYear = new TreeMap<>();
    for (Message message : messages) {
      int year = extractYear(message);
      // Messages older than startYear stay in place. With startYear 2022, a 2021 message is left
      // where it is.
      if (year >= config.startYear) {
        byYear.computeIfAbsent(year, ignored -> new ArrayList<>()).add(message);
      }
    }
    return byYear;
  }

  /**
   * Uses the received date first, then the sent date, and finally the current year when both are
   * missing.
   */
  private int extractYear(Message message) throws MessagingException {
    Date received = message.getReceivedDate();
    if (received != null) {
      return toYear(received);
    }
    Date sent = message.getSentDate();
    if (sent != null) {
      return toYear(sent);
    }
    return LocalDate.now(ZoneId.systemDefault()).getYear();
  }

  private static int toYear(Date date) {
    // Years are taken in the host's default zone, so a message sent around midnight on New Year
    // can fall into either year depending on the machine.
    return date.toInstant().atZone(ZoneId.systemDefault()).getYear();
  }

  /**
   * Example with separator '.' and include "Clients": source "Clients.Acme.Orders" normalizes to
   * "Clients/Acme/Orders" with root "clients". The relative path becomes "Acme.Orders", and the
   * target is "Clients.2023.Acme.Orders". The year is placed right under the root and the subpath
   * follows it.
   */
  private Folder resolveTargetFolder(Folder sourceFolder, int year) throws MessagingException {
    char separator = separatorOf(sourceFolder);
    String fullName = sourceFolder.getFullName();
    String normalizedFullName = fullName.replace(separator, '/');
    String effectiveRoot = config.effectiveRootFor(normalizedFullName);

    // The root is lowercase while the name keeps its case, so the comparison ignores case.
    if (normalizedFullName.equalsIgnoreCase(effectiveRoot)) {
      if ((sourceFolder.getType() & Folder.HOLDS_FOLDERS) != 0) {
        // When source is the main folder, create <main>/<year> using hierarchy delimiter.
        return sourceFolder.getFolder(String.valueOf(year));
      }
      String targetPath = fullName + separator + year;
      return store.getFolder(targetPath);
    }

    String relativePath = normalizedFullName.substring(effectiveRoot.length() + 1)
        .replace('/', separator);
    // Take the root from the original name so the server's letter case is kept.
    String effectiveRootPath = fullName.substring(0, effectiveRoot.length());
    String targetPath = effectiveRootPath + separator + year + separator + relativePath;
    return store.getFolder(targetPath);
  }

  /**
   * Creates missing ancestors from the top down, each able to hold both messages and folders. For
   * "Clients/2023/Acme", it checks "Clients", then "Clients/2023", then "Clients/2023/Acme". A
   * refused create throws and stops the move for that batch.
   */
  private void ensureFolder(Folder targetFolder) throws MessagingException {
    if (targetFolder.exists()) {
      return;
    }

    String fullName = targetFolder.getFullName();
    char separator = separatorOf(targetFolder);
    // quote is needed because a separator such as '.' is a regex metacharacter.
    String[] parts = fullName.split(Pattern.quote(String.valueOf(separator)));

    StringBuilder currentPath = new StringBuilder();
    for (String part : parts) {
      if (!currentPath.isEmpty()) {
        currentPath.append(separator);
      }
      currentPath.append(part);
      Folder current = store.getFolder(currentPath.toString());
      if (!current.exists()) {
        boolean created = current.create(Folder.HOLDS_MESSAGES | Folder.HOLDS_FOLDERS);
        if (!created) {
          throw new MessagingException("Cannot create folder: " + current.getFullName());
        }
      }
    }
  }

  private void maybeUnsubscribe(Folder folder, int year) throws MessagingException {
    // With unsubscribeBeforeYear 2023, a 2022 target is unsubscribed and a 2023 one is not. This
    // only runs after a real move.
    if (config.unsubscribeBeforeYear == null || year >= config.unsubscribeBeforeYear) {
      return;
    }
    // Only IMAP folders support unsubscribing here, and other folder types are left as they are.
    if (folder instanceof IMAPFolder imapFolder) {
      imapFolder.setSubscribed(false);
      log("Unsubscribed folder %s", folder.getFullName());
    }
  }

  /**
   * Only the last path segment is tested, so "Archive/2020" counts as a year folder but
   * "2020/Work" does not.
   */
  private static boolean isYearFolder(Folder folder) throws MessagingException {
    String fullName = folder.getFullName();
    char separator = separatorOf(folder);
    String name = fullName;
    int lastSeparator = fullName.lastIndexOf(separator);
    if (lastSeparator >= 0) {
      name = fullName.substring(lastSeparator + 1);
    }
    return YEAR_SEGMENT.matcher(name).matches();
  }

  private static char separatorOf(Folder folder) throws MessagingException {
    char separator = folder.getSeparator();
    // A zero separator is treated as '/', which keeps path building and splitting consistent.
    return separator == '\0' ? '/' : separator;
  }

  /**
   * In AUTO mode, --port is ignored and the attempts run in the listed order. Any
   * MessagingException, including a failed login, moves on to the next mode. The last failure is
   * attached as the cause when every attempt fails.
   */
  private Store connect(AppConfig config) throws MessagingException {
    if (config.securityMode != AppConfig.SecurityMode.AUTO) {
      return connectAttempt(config, config.securityMode, config.port);
    }

    List<ConnectionAttempt> attempts = List.of(
        new ConnectionAttempt(AppConfig.SecurityMode.SSL, 993),
        new ConnectionAttempt(AppConfig.SecurityMode.STARTTLS, 143),
        new ConnectionAttempt(AppConfig.SecurityMode.PLAIN, 143)
    );

    MessagingException lastFailure = null;
    for (ConnectionAttempt attempt : attempts) {
      try {
        log("Trying IMAP connection: mode=%s port=%d", attempt.mode(), attempt.port());
        Store connectedStore = connectAttempt(config, attempt.mode(), attempt.port());
        log("Connected using mode=%s port=%d", attempt.mode(), attempt.port());
        return connectedStore;
      } catch (MessagingException ex) {
        lastFailure = ex;
        log("Connection failed for mode=%s port=%d: %s", attempt.mode(), attempt.port(), ex.getMessage());
      }
    }

    throw new MessagingException("Autodetect failed for all connection modes", lastFailure);
  }

  private Store connectAttempt(AppConfig config, AppConfig.SecurityMode mode, int port)
      throws MessagingException {
    // A new session is built for each attempt because each mode needs different properties.
    Session session = Session.getInstance(createProperties(config, mode));
    try {
      Store candidate = session.getStore("imap");
      candidate.connect(config.host, port, config.username, config.password);
      return candidate;
    } catch (NoSuchProviderException e) {
      throw new MessagingException("IMAP provider is not available", e);
    }
  }

  /**
   * Timeouts are in milliseconds: 15 s to connect and 60 s for reads and writes. Requiring
   * STARTTLS makes that mode fail instead of continuing unencrypted when the server does not offer
   * it.
   */
  private static Properties createProperties(AppConfig config, AppConfig.SecurityMode mode) {
    Properties properties = new Properties();
    properties.put("mail.store.protocol", "imap");
    properties.put("mail.imap.ssl.enable", Boolean.toString(mode == AppConfig.SecurityMode.SSL));
    properties.put("mail.imap.starttls.enable", Boolean.toString(mode == AppConfig.SecurityMode.STARTTLS));
    properties.put("mail.imap.starttls.required", Boolean.toString(mode == AppConfig.SecurityMode.STARTTLS));
    properties.put("mail.imap.connectiontimeout", "15000");
    properties.put("mail.imap.timeout", "60000");
    properties.put("mail.imap.writetimeout", "60000");
    properties.put("mail.imap.sasl.enable", "false");
    properties.put("mail.imap.auth.mechanisms", config.authMechanisms);
    properties.put("mail.imap.auth.ntlm.disable", "true");
    properties.put("mail.imap.auth.xoauth2.disable", "true");
    properties.put("mail.imap.auth.login.disable", Boolean.toString(!config.forceLoginCommand));
    properties.put("mail.imap.ssl.checkserveridentity", Boolean.toString(!config.trustAllCerts));
    if (config.trustAllCerts) {
      properties.put("mail.imap.ssl.trust", "*");
    }
    properties.put("mail.debug", Boolean.toString(config.debug));
    return properties;
  }

  private record ConnectionAttempt(AppConfig.SecurityMode mode, int port) {
  }

  /**
   * The message is a printf format string, and %n adds the platform line ending.
   */
  private static void log(String message, Object... args) {
    System.out.printf(message + "%n", args);
  }

  @Override
  public void close() {
    if (store.isConnected()) {
      try {
        store.close();
      } catch (MessagingException ignored) {
      }
    }
  }
}
