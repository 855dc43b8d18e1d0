/*
 * Drives the Swing workbench frame through one long scenario against a real account. It connects,
 * browses Work, races two folder loads, then pages, searches and sorts. It checks that folder
 * deletion is refused, then confirmed, and creates a folder. Every read or change of Swing state
 * goes through onEdt, and await polls a condition on the event thread until it holds or 30 seconds
 * pass. Private fields and methods of the frame are reached by reflection, and dialogs are
 * answered by finding the showing JDialog and pressing its first button.
 */
package pl.obnevio.imaporganizer.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import pl.obnevio.imaporganizer.TestMailbox;

/** Drives the real frame, on a display (Xvfb in CI), against the local server. */
class ImapWorkbenchFrameTest {
    /**
     * Set once the frame is built, so the AfterEach can dispose it on the event thread. It stays
     * null when the test is skipped for lack of a display.
     */
    private ImapWorkbenchFrame frame;

    @AfterEach
    void dispose() throws Exception {
        if (frame != null) {
            onEdt(() -> {
                frame.dispose();
                return null;
            });
        }
    }

    @Test
    void searchesPagesGuardsDeletionAndCreatesFolders() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        try (TestMailbox mailbox = new TestMailbox()) {
            // Reports 1 to 59 fill indexes 0 to 58 and Hello takes index 59, giving 60 messages.
            // The first report gets a long body so it is the largest.
            Message[] messages = new Message[60];
            for (int i = 1; i < 60; i++) {
                messages[i - 1] = mailbox.message(2023, "Report " + i);
            }
            messages[0].setText("Long report. ".repeat(100));
            MimeMessage hello = mailbox.message(2024, "Hello");
            hello.setFrom("carol@shop.test");
            messages[59] = hello;
            mailbox.add("Work", messages);
            mailbox.add("Work/Reports", 2023, "inner");

            frame = onEdt(() -> {
                ImapWorkbenchFrame created = new ImapWorkbenchFrame();
                this.<JTextField>field(created, "hostField").setText(TestMailbox.HOST);
                this.<JTextField>field(created, "portField").setText("143");
                this.<JTextField>field(created, "userField").setText(mailbox.user);
                this.<JTextField>field(created, "passwordField").setText(TestMailbox.PASSWORD);
                this.<JComboBox<?>>field(created, "securityBox").setSelectedItem(ImapExplorerService.SecurityMode.PLAIN);
                // Page size 50 with 60 messages gives two pages: the newest 50 (11-60) and the
                // remaining 10 (1-10).
                this.<JComboBox<?>>field(created, "pageSizeBox").setSelectedItem(50);
                created.setVisible(true);
                return created;
            });
            // At the starting size the Connection tab shows the Connect button whole.
            JButton connect = onEdt(() -> find(frame, JButton.class, b -> b.getText().equals("Connect")));
            // Waits until the frame has its starting width of 1280 and has finished layout before
            // comparing the button's visible rectangle to its full size.
            await(() -> frame.getWidth() == 1280 && frame.isValid());
            assertEquals(new Rectangle(connect.getSize()), onEdt(connect::getVisibleRect));
            JLabel status = field(frame, "statusLabel");
            JLabel pageLabel = field(frame, "pageLabel");
            JTable table = field(frame, "browserTable");
            JTree tree = field(frame, "folderTree");
            click("Connect");
            // The top-level folders are INBOX and Work, hence 2; Work/Reports is a child.
            await(() -> status.getText().equals("Loaded 2 top-level folders"));

            // Work, then at once INBOX, while the server is slow: INBOX is shown, whichever load ends last.
            Object service = field(frame, "service");
            // While this thread holds the service's monitor, the await confirms that two
            // SwingWorker threads are BLOCKED. So both loads are in flight before either can go
            // on, and they may finish in either order.
            synchronized (service) {
                onEdt(() -> {
                    tree.setSelectionRow(rows(tree).indexOf("Work"));
                    tree.setSelectionRow(rows(tree).indexOf("INBOX"));
                    return null;
                });
                await(() -> Thread.getAllStackTraces().keySet().stream()
                    .filter(t -> t.getName().startsWith("SwingWorker") && t.getState() == Thread.State.BLOCKED).count() == 2);
            }
            // Once no load is busy, the label shows INBOX's empty page, 0 / 0, not Work's.
            await(() -> field(frame, "busyCount", Integer.class) == 0);
            assertEquals("0 / 0", onEdt(pageLabel::getText));

            onEdt(() -> {
                tree.setSelectionRow(rows(tree).indexOf("Work"));
                return null;
            });
            // The newest page is 11-60. Its 51 rows are 50 messages plus the Reports subfolder;
            // Newer is disabled on this page and Older is enabled.
            await(() -> pageLabel.getText().equals("11-60 / 60"));
            assertEquals(List.of(51, false, true), rowsAndPagingButtons(table));

            // Subject, sender and folder name, without regard to case.
            JTextField search = field(frame, "searchField");
            // Filters the rows already loaded. "shop" matches Hello's sender and "REPORTS" the
            // subfolder name. "report 5" matches Report 50 to 59, since Report 5 itself is on the
            // older page. The empty query brings back all 51.
            for (Object[] query : new Object[][]{{"shop", 1}, {"REPORTS", 1}, {"report 5", 10}, {"", 51}}) {
                assertEquals(query[1], onEdt(() -> {
                    search.setText((String) query[0]);
                    return table.getRowCount();
                }), (String) query[0]);
            }

            // Starsze moves to page 1-10, whose 11 rows are 10 messages plus the subfolder, and
            // the two paging buttons swap state.
            click("Starsze");
            await(() -> pageLabel.getText().equals("1-10 / 60"));
            assertEquals(List.of(11, true, false), rowsAndPagingButtons(table));
            // Size and UID sort as numbers: the long report and then UID 10 come last.
            for (Object[] sort : new Object[][]{{4, "Report 1"}, {5, "Report 10"}}) {
                assertEquals(sort[1], onEdt(() -> {
                    table.getRowSorter().setSortKeys(List.of(new RowSorter.SortKey((Integer) sort[0], SortOrder.ASCENDING)));
                    return table.getValueAt(table.getRowCount() - 1, 1);
                }));
            }
            click("Nowsze");
            await(() -> pageLabel.getText().equals("11-60 / 60"));

            // Deletion is off by default, so calling the private delete only sets the status and
            // Work survives.
            Method deleteSelected = ImapWorkbenchFrame.class.getDeclaredMethod("deleteSelectedFolder");
            deleteSelected.setAccessible(true);
            onEdt(() -> deleteSelected.invoke(frame));
            assertEquals("Usuwanie jest wylaczone", onEdt(status::getText));
            assertTrue(mailbox.folders().contains("Work"));

            Method deleteFromBrowser = ImapWorkbenchFrame.class.getDeclaredMethod("deleteFoldersFromBrowser", List.class);
            deleteFromBrowser.setAccessible(true);
            // invokeLater lets this thread go on to answer the confirmation dialog that the delete
            // call opens.
            SwingUtilities.invokeLater(() -> {
                field(frame, "deleteEnabledBox", JCheckBox.class).setSelected(true);
                try {
                    deleteFromBrowser.invoke(frame, List.of("Work/Reports"));
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException(ex);
                }
            });
            answerDialog(null);
            await(() -> mailbox.folders().equals(Set.of("INBOX", "Work")));

            // With no folder selected the new folder goes to the top.
            onEdt(() -> {
                tree.clearSelection();
                return null;
            });
            // New folder asks for a name in a dialog. With the selection cleared, the folder is
            // created at the top level.
            SwingUtilities.invokeLater(() -> find(frame, JButton.class, b -> b.getText().equals("New folder")).doClick());
            answerDialog("Projects");
            await(() -> rows(tree).contains("Projects"));
            assertTrue(mailbox.folders().contains("Projects"));
        }
    }

    /**
     * getRowCount counts only visible rows, so children of collapsed nodes are left out.
     */
    private static List<String> rows(JTree tree) {
        List<String> rows = new ArrayList<>();
        for (int row = 0; row < tree.getRowCount(); row++) {
            rows.add(tree.getPathForRow(row).getLastPathComponent().toString());
        }
        return rows;
    }

    /** The table's visible rows and whether Newer and Older are enabled. */
    private List<Object> rowsAndPagingButtons(JTable table) throws Exception {
        return onEdt(() -> List.of(table.getRowCount(), field(frame, "newerButton", JButton.class).isEnabled(),
            field(frame, "olderButton", JButton.class).isEnabled()));
    }

    /**
     * Clicks the first button anywhere in the frame whose text equals the given text exactly, on
     * the event thread.
     */
    private void click(String text) throws Exception {
        onEdt(() -> {
            find(frame, AbstractButton.class, b -> text.equals(b.getText())).doClick();
            return null;
        });
    }

    /** Waits for a dialog, types the text into its field if one is given and presses its first button. */
    private static void answerDialog(String text) throws Exception {
        // Takes the first showing JDialog among all windows. It is polled because the dialog opens
        // only after queued event-thread work.
        Callable<JDialog> dialog = () -> (JDialog) Arrays.stream(Window.getWindows())
            .filter(w -> w instanceof JDialog && w.isShowing()).findFirst().orElse(null);
        await(() -> dialog.call() != null);
        onEdt(() -> {
            if (text != null) {
                find(dialog.call(), JTextField.class, f -> true).setText(text);
            }
            find(dialog.call(), JButton.class, b -> true).doClick();
            return null;
        });
    }

    /**
     * Depth-first search that checks each component before descending into it, and returns null
     * when nothing matches.
     */
    private static <T> T find(Container container, Class<T> type, Predicate<T> match) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component) && match.test(type.cast(component))) {
                return type.cast(component);
            }
            if (component instanceof Container child) {
                T found = find(child, type, match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Reflection errors are rethrown unchecked so the lambdas that call this need not handle them.
     */
    private static <T> T field(ImapWorkbenchFrame target, String name, Class<T> type) {
        try {
            Field field = ImapWorkbenchFrame.class.getDeclaredField(name);
            field.setAccessible(true);
            return type.cast(field.get(target));
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T field(ImapWorkbenchFrame target, String name) {
        // An unchecked cast to the type the caller expects, so a wrong expectation fails only
        // where the value is used.
        return (T) field(target, name, Object.class);
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 50 ms for up to 30 seconds. The condition runs on the event thread so it
        // reads Swing state there.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!onEdt(condition)) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting");
            }
            Thread.sleep(50);
        }
    }

    private static <T> T onEdt(Callable<T> action) throws Exception {
        // Queues the action on the event thread and blocks until it finishes; an exception from
        // the action comes back wrapped by get. Calling this from the event thread itself would
        // wait forever for a task queued behind it.
        FutureTask<T> task = new FutureTask<>(action);
        SwingUtilities.invokeLater(task);
        return task.get();
    }
}
