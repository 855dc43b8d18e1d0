package pl.obnevio.imaporganizer;

import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.internet.MimeMessage;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.angus.mail.imap.ACL;
import org.eclipse.angus.mail.imap.IMAPFolder;
import org.eclipse.angus.mail.imap.Rights;

/**
 * A fresh, empty account on the local Dovecot (dev/imap-server.sh), reached over plain IMAP, to
 * fill before a test and inspect after it.
 */
public final class TestMailbox implements AutoCloseable {
  public static final String HOST = "127.0.0.1";
  /** The same server on an address where it offers no STARTTLS (dev/dovecot.conf). */
  public static final String HOST_WITHOUT_TLS = "127.0.0.2";
  public static final String PASSWORD = "secret";
  private static final AtomicInteger COUNTER = new AtomicInteger();

  public final String user;
  private final Session session = Session.getInstance(new Properties());
  private final Store store;

  public TestMailbox() throws MessagingException {
    this("");
  }

  /** The suffix "@dot" gives an account whose folders are separated by '.' (dev/dovecot.conf). */
  public TestMailbox(String userSuffix) throws MessagingException {
    user = "t" + System.currentTimeMillis() + "-" + COUNTER.incrementAndGet() + userSuffix;
    store = session.getStore("imap");
    store.connect(HOST, 143, user, PASSWORD);
  }

  /** A plain message sent (and so received) in the middle of the given year. */
  public MimeMessage message(int year, String subject) throws MessagingException {
    MimeMessage message = new MimeMessage(session);
    message.setSubject(subject);
    message.setFrom("alice@example.com");
    message.setRecipients(Message.RecipientType.TO, "bob@example.com");
    message.setSentDate(Date.from(LocalDate.of(year, 6, 15).atStartOfDay(ZoneId.systemDefault()).toInstant()));
    message.setText("Body of " + subject);
    return message;
  }

  /** Appends the messages to the folder, creating it and its parents first. */
  public void add(String folderName, Message... messages) throws MessagingException {
    Folder folder = store.getFolder(folderName);
    if (!folder.exists()) {
      folder.create(Folder.HOLDS_MESSAGES | Folder.HOLDS_FOLDERS);
    }
    folder.appendMessages(messages);
  }

  public void add(String folderName, int year, String subject) throws MessagingException {
    add(folderName, message(year, subject));
  }

  public List<String> subjects(String folderName) throws MessagingException {
    Folder folder = store.getFolder(folderName);
    folder.open(Folder.READ_ONLY);
    try {
      List<String> subjects = new ArrayList<>();
      for (Message message : folder.getMessages()) {
        subjects.add(message.getSubject());
      }
      return subjects;
    } finally {
      folder.close(false);
    }
  }

  /** Every folder's full name, sorted. */
  public TreeSet<String> folders() throws MessagingException {
    TreeSet<String> names = new TreeSet<>();
    for (Folder folder : store.getDefaultFolder().list("*")) {
      names.add(folder.getFullName());
    }
    return names;
  }

  public boolean subscribed(String folderName) throws MessagingException {
    return ((IMAPFolder) store.getFolder(folderName)).isSubscribed();
  }

  /** Leaves this user only the rights to see and read the folder, as in a shared folder. */
  public void readOnly(String folderName) throws MessagingException {
    ((IMAPFolder) store.getFolder(folderName)).addACL(new ACL(user, new Rights("lr")));
  }

  public void subscribe(String folderName) throws MessagingException {
    store.getFolder(folderName).setSubscribed(true);
  }

  @Override
  public void close() throws MessagingException {
    store.close();
  }
}
