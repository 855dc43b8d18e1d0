/*
 * Provides a Swing window for working with the folders and messages of an IMAP account, with each
 * server call handed to an ImapExplorerService instance. Connection fields feed connect(); after
 * that, the folder tree is filled lazily, one level at a time, and selecting a folder pages its
 * contents into a sortable, filterable table. Every server call goes through runWorker, which runs
 * it off the event thread and then runs a success callback back on it; those callbacks refresh the
 * tree, the table and the status line. The workers share busyCount for the busy indicator,
 * browserLoadCount to drop stale folder loads, and messagePageOffset for paging. Drag and drop
 * carries either a tree folder or a table selection onto a tree node, where it becomes a folder
 * move or an item move.
 */
package pl.obnevio.imaporganizer.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

final class ImapWorkbenchFrame extends JFrame {
    /**
     * Both flavors wrap private record classes, so only the transfer handlers in this frame
     * produce or read them; FolderTreeTransferHandler.importData picks the action by checking
     * which of the two flavors a drop carries.
     */
    private static final DataFlavor TREE_FOLDER_FLAVOR = new DataFlavor(FolderMoveSelection.class, "IMAP folder move");
    private static final DataFlavor BROWSER_ITEMS_FLAVOR = new DataFlavor(BrowserSelection.class, "IMAP browser selection");
    /**
     * savePreferences and loadPreferences use the same keys under this node, so a key renamed in
     * one must also be renamed in the other.
     */
    private static final Preferences PREFS = Preferences.userNodeForPackage(ImapWorkbenchFrame.class);

    private final ImapExplorerService service = new ImapExplorerService();
    /**
     * The invisible root has a null folder name, and every handler that tests folderName() != null
     * skips it, so it is never loaded, moved, renamed or offered a menu.
     */
    private final FolderTreeNode rootNode = new FolderTreeNode("(folders)", null, false);
    private final DefaultTreeModel treeModel = new DefaultTreeModel(rootNode);
    private final JTree folderTree = new JTree(treeModel);
    private final BrowserTableModel browserTableModel = new BrowserTableModel();
    private final JTable browserTable = new JTable(browserTableModel);

    private final JTextField hostField = new JTextField(18);
    private final JTextField portField = new JTextField("993", 5);
    private final JTextField userField = new JTextField(14);
    private final JPasswordField passwordField = new JPasswordField(14);
    private final JComboBox<ImapExplorerService.SecurityMode> securityBox = new JComboBox<>(ImapExplorerService.SecurityMode.values());
    private final JTextField authMechanismsField = new JTextField("LOGIN PLAIN", 12);
    private final JCheckBox trustAllBox = new JCheckBox("Trust all certs");
    private final JCheckBox forceLoginBox = new JCheckBox("Force LOGIN", true);
    private final JCheckBox debugBox = new JCheckBox("Debug");
    private final JCheckBox deleteEnabledBox = new JCheckBox("Wlacz usuwanie");
    private final JTextField searchField = new JTextField(18);
    private final JButton newerButton = new JButton("Nowsze");
    private final JButton olderButton = new JButton("Starsze");
    private final JComboBox<Integer> pageSizeBox = new JComboBox<>(new Integer[]{50, 100, 200, 500});

    private final JTextField archiveYearField = new JTextField("2024", 5);
    private final JLabel statusLabel = new JLabel("Not connected");
    private final JLabel pageLabel = new JLabel(" ");
    /**
     * Sorter shared by the table and applyBrowserFilter; once it filters or sorts, table row
     * indices stop matching model indices, so every lookup goes through convertRowIndexToModel.
     */
    private final TableRowSorter<BrowserTableModel> browserSorter = new TableRowSorter<>(browserTableModel);
    private final JProgressBar busyBar = new JProgressBar();
    /**
     * Number of workers started by runWorker that have not yet finished; beginBusy adds one,
     * endBusy removes one, and the busy bar and wait cursor stay on while it is above zero.
     */
    private int busyCount;
    /**
     * Number of newest messages skipped by the page on show. It is set only by updatePaging from
     * the offset the service reports, and the Newer and Older buttons compute the next offset from
     * it.
     */
    private int messagePageOffset;
    /**
     * Counts folder content loads. Only the latest load's result is shown, so a slower earlier
     * load cannot replace the folder selected after it.
     */
    private int browserLoadCount;

    /**
     * The UI is built and its listeners attached before loadPreferences runs, so the stored values
     * replace the defaults given in the field initializers.
     */
    ImapWorkbenchFrame() {
        super("IMAP Workbench");
        // Disposing the window, rather than exiting, is what fires windowClosed, and that closes
        // the service connection.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setMinimumSize(new Dimension(1280, 800));
        setLayout(new BorderLayout(8, 8));

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                service.close();
            }
        });

        add(buildTopTabs(), BorderLayout.NORTH);
        add(buildContent(), BorderLayout.CENTER);
        add(buildStatusBar(), BorderLayout.SOUTH);

        folderTree.setRootVisible(false);
        folderTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        folderTree.setCellRenderer(new FolderTreeRenderer());
        folderTree.setBorder(BorderFactory.createEmptyBorder(4, 10, 4, 4));
        folderTree.addTreeExpansionListener(new FolderExpansionListener());
        // A selection change starts a folder load from offset zero. Clearing the selection or
        // selecting the root gives a null name, and then the table keeps its current contents.
        folderTree.addTreeSelectionListener(e -> {
            FolderTreeNode node = selectedNode();
            if (node != null && node.folderName() != null) {
                loadBrowserItems(node.folderName());
            }
        });
        folderTree.setDragEnabled(true);
        // With DropMode.ON, a drop lands on a tree node rather than between nodes, which gives
        // canImport and importData a path whose last component is the target folder.
        folderTree.setDropMode(DropMode.ON);
        folderTree.setTransferHandler(new FolderTreeTransferHandler());
        folderTree.addMouseListener(new FolderTreePopupListener());
        browserTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        browserTable.setDragEnabled(true);
        browserTable.setTransferHandler(new BrowserTableTransferHandler());
        browserTable.addMouseListener(new BrowserTablePopupListener());
        browserTable.setRowSorter(browserSorter);
        searchField.getDocument().addDocumentListener(new SearchListener());

        busyBar.setIndeterminate(true);
        busyBar.setVisible(false);

        // Pressing Enter in the password field connects, just as the Connect button does.
        passwordField.addActionListener(e -> connect());
        // AUTO is the default here; loadPreferences, which runs next, replaces it with a stored
        // mode when one parses.
        securityBox.setSelectedItem(ImapExplorerService.SecurityMode.AUTO);
        loadPreferences();
    }

    /**
     * If the system look and feel cannot be set, the default one stays. The frame is created on
     * the event thread, as Swing requires.
     */
    static void launch() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignored) {
        }
        SwingUtilities.invokeLater(() -> new ImapWorkbenchFrame().setVisible(true));
    }

    private JTabbedPane buildTopTabs() {
        // Moves the window one page toward newer messages and clamps the offset at zero. For
        // example, offset 100 with page size 200 goes to 0, not -100.
        newerButton.addActionListener(e -> changeMessagePage(Math.max(0, messagePageOffset - currentPageSize())));
        // No upper clamp is needed here, because updatePaging disables this button once offset
        // plus loaded count reaches the total.
        olderButton.addActionListener(e -> changeMessagePage(messagePageOffset + currentPageSize()));
        // The initial size is set before the listener below is attached, so this selection does
        // not start a folder load.
        pageSizeBox.setSelectedItem(200);
        // A new page size restarts the current folder at offset zero, because the old offset
        // counted pages of the old size.
        pageSizeBox.addActionListener(e -> {
            if (browserTableModel.currentFolderName() != null) {
                loadBrowserItems(browserTableModel.currentFolderName(), 0);
            }
        });

        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("Connection", buildConnectionTab());
        tabs.addTab("Browse", buildBrowseTab());
        tabs.addTab("Safety", buildSafetyTab());
        return tabs;
    }

    private JPanel buildConnectionTab() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel.add(new JLabel("Host"));
        panel.add(hostField);
        panel.add(new JLabel("Port"));
        panel.add(portField);
        panel.add(new JLabel("User"));
        panel.add(userField);
        panel.add(new JLabel("Password"));
        panel.add(passwordField);
        panel.add(new JLabel("Security"));
        panel.add(securityBox);
        panel.add(new JLabel("Auth"));
        panel.add(authMechanismsField);

        // The check boxes and buttons form a second row, so all controls show at the minimum width.
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT));
        actions.add(trustAllBox);
        actions.add(forceLoginBox);
        actions.add(debugBox);

        JButton connectButton = new JButton("Connect");
        connectButton.addActionListener(e -> connect());
        actions.add(connectButton);

        JButton refreshButton = new JButton("Refresh");
        refreshButton.addActionListener(e -> refreshTree());
        actions.add(refreshButton);

        JButton disconnectButton = new JButton("Disconnect");
        disconnectButton.addActionListener(e -> disconnect());
        actions.add(disconnectButton);

        // The two flow rows go into a two-row grid, so the check boxes and buttons always appear
        // below the server fields.
        JPanel rows = new JPanel(new GridLayout(2, 1));
        rows.add(panel);
        rows.add(actions);
        return rows;
    }

    private JPanel buildBrowseTab() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel.add(new JLabel("Search"));
        panel.add(searchField);
        panel.add(newerButton);
        panel.add(olderButton);
        panel.add(new JLabel("Page"));
        panel.add(pageSizeBox);
        panel.add(pageLabel);
        JButton newFolderButton = new JButton("New folder");
        newFolderButton.addActionListener(e -> createFolder());
        panel.add(newFolderButton);
        return panel;
    }

    private JPanel buildSafetyTab() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel.add(new JLabel("Archive <= Year"));
        panel.add(archiveYearField);
        panel.add(deleteEnabledBox);
        return panel;
    }

    private JSplitPane buildContent() {
        JScrollPane treeScroll = new JScrollPane(folderTree);
        treeScroll.setBorder(BorderFactory.createTitledBorder("Folder Tree"));

        JScrollPane tableScroll = new JScrollPane(browserTable);
        tableScroll.setBorder(BorderFactory.createTitledBorder("Selected Folder Contents"));

        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeScroll, tableScroll);
        // The folder tree gets about a third of any extra width when the window is resized, and
        // the contents table gets the rest.
        splitPane.setResizeWeight(0.32);
        return splitPane;
    }

    private JPanel buildStatusBar() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        panel.add(busyBar, BorderLayout.WEST);
        panel.add(statusLabel, BorderLayout.CENTER);
        return panel;
    }

    /**
     * The worker reads the form, saves the preferences and only then connects, so the form is
     * stored even when the connection fails. A port that is not a number makes Integer.parseInt
     * throw inside the worker; runWorker turns that into an error dialog.
     */
    private void connect() {
        setStatus("Connecting...");
        runWorker(
            () -> {
                savePreferences();
                service.connect(new ImapExplorerService.ConnectionSettings(
                    hostField.getText().trim(),
                    Integer.parseInt(portField.getText().trim()),
                    userField.getText().trim(),
                    new String(passwordField.getPassword()),
                    (ImapExplorerService.SecurityMode) securityBox.getSelectedItem(),
                    trustAllBox.isSelected(),
                    authMechanismsField.getText().trim(),
                    forceLoginBox.isSelected(),
                    debugBox.isSelected()
                ));
                return null;
            },
            unused -> {
                // refreshTree starts its own worker. The tree therefore fills after this connect
                // worker has finished.
                setStatus("Connected");
                refreshTree();
            }
        );
    }

    /**
     * Rebuilds only the top level. Each folder gets a placeholder child so the tree shows an
     * expand handle, and its real children are fetched by loadChildFolders on first expansion.
     */
    private void refreshTree() {
        if (!service.isConnected()) {
            setStatus("Not connected");
            return;
        }
        setStatus("Loading folder tree...");
        runWorker(
            service::listTopLevelFolders,
            folders -> {
                // The children are replaced on the event thread inside the success callback, so
                // the tree never shows a half-filled list. treeModel.reload() then collapses every
                // node.
                rootNode.removeAllChildren();
                for (FolderSummary folder : folders) {
                    rootNode.add(new FolderTreeNode(folder.displayName(), folder.fullName(), folder.subscribed()).withPlaceholder());
                }
                treeModel.reload();
                // Expanding the first top-level folder fires FolderExpansionListener, which starts
                // that folder's child load.
                expandFirstNode();
                setStatus("Loaded " + folders.size() + " top-level folders");
            }
        );
    }

    /**
     * Runs directly on the event thread, with no worker. Setting the table's folder to null makes
     * changeMessagePage and the page-size listener do nothing until another folder is loaded.
     */
    private void disconnect() {
        service.close();
        rootNode.removeAllChildren();
        treeModel.reload();
        browserTableModel.setItems(List.of(), null);
        // With all zeros, updatePaging shows "0 / 0" and disables both Newer and Older.
        updatePaging(0, 0, 0);
        setStatus("Disconnected");
    }

    /**
     * The folder is created under the selected tree node, or at the top level when nothing is
     * selected, since parent is then null.
     */
    private void createFolder() {
        if (!service.isConnected()) {
            return;
        }
        FolderTreeNode node = selectedNode();
        String parent = node == null ? null : node.folderName();
        String folderName = JOptionPane.showInputDialog(this, "Folder name", "Create folder", JOptionPane.PLAIN_MESSAGE);
        // Cancel gives null and an empty entry gives a blank string; both stop here before any
        // worker starts.
        if (folderName == null || folderName.isBlank()) {
            return;
        }
        setStatus("Creating folder...");
        runWorker(
            () -> {
                service.createFolder(parent, folderName.trim());
                return null;
            },
            unused -> {
                // After the tree is rebuilt, the parent's contents are reloaded so the new folder
                // appears in the table as well.
                refreshTree();
                if (parent != null) {
                    loadBrowserItems(parent);
                }
                setStatus("Folder created");
            }
        );
    }

    /**
     * Does the same as createFolder, except that the parent comes from a popup menu rather than
     * from the tree selection, so it is never null.
     */
    private void createSubfolder(String parentFolderName) {
        String folderName = JOptionPane.showInputDialog(this, "Subfolder name", "New subfolder", JOptionPane.PLAIN_MESSAGE);
        if (folderName == null || folderName.isBlank()) {
            return;
        }
        setStatus("Creating subfolder...");
        runWorker(
            () -> {
                service.createFolder(parentFolderName, folderName.trim());
                return null;
            },
            unused -> {
                refreshTree();
                loadBrowserItems(parentFolderName);
                setStatus("Subfolder created");
            }
        );
    }

    /**
     * The check box is tested again here, not only when the menu is built, because it may have
     * been cleared while the popup was open.
     */
    private void deleteSelectedFolder() {
        if (!deleteEnabledBox.isSelected()) {
            setStatus("Usuwanie jest wylaczone");
            return;
        }
        FolderTreeNode node = selectedNode();
        if (node == null || node.folderName() == null) {
            return;
        }
        int answer = JOptionPane.showConfirmDialog(
            this,
            "Delete folder " + node.folderName() + " with all subfolders?",
            "Delete folder",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE
        );
        if (answer != JOptionPane.YES_OPTION) {
            return;
        }
        // The parent is computed from the name before deletion. Afterwards the table shows the
        // parent's contents, or, for a top-level folder, becomes empty with no current folder.
        String parent = parentFolder(node.folderName());
        setStatus("Deleting folder...");
        runWorker(
            () -> {
                service.deleteFolder(node.folderName());
                return null;
            },
            unused -> {
                refreshTree();
                if (parent != null) {
                    loadBrowserItems(parent);
                } else {
                    browserTableModel.setItems(List.of(), null);
                }
                setStatus("Folder deleted");
            }
        );
    }

    /**
     * Deletes the selected table folders one after another inside a single worker. If a deletion
     * throws, the loop stops, folders already deleted stay deleted, the error dialog shows, and
     * the success callback does not run.
     */
    private void deleteFoldersFromBrowser(List<String> foldersToDelete) {
        if (!deleteEnabledBox.isSelected()) {
            setStatus("Usuwanie jest wylaczone");
            return;
        }
        // An empty list can occur only through a direct call, because the popup is not shown
        // unless at least one folder row is selected.
        if (foldersToDelete.isEmpty()) {
            return;
        }
        int answer = JOptionPane.showConfirmDialog(
            this,
            "Delete " + foldersToDelete.size() + " selected folder(s)?",
            "Delete folder",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE
        );
        if (answer != JOptionPane.YES_OPTION) {
            return;
        }
        // The table's folder is captured before the worker starts so that, after deletion, that
        // folder is reloaded to drop the deleted rows.
        String currentFolder = browserTableModel.currentFolderName();
        setStatus("Deleting folder(s)...");
        runWorker(
            () -> {
                for (String folder : foldersToDelete) {
                    service.deleteFolder(folder);
                }
                return null;
            },
            unused -> {
                refreshTree();
                if (currentFolder != null) {
                    loadBrowserItems(currentFolder);
                }
                setStatus("Deleted " + foldersToDelete.size() + " folder(s)");
            }
        );
    }

    /**
     * The dialog starts with the last name segment only. For example, "Projects/Old" shows "Old".
     * A cancel, a blank entry or an unchanged name ends the method without a server call.
     */
    private void renameFolder(String folderName) {
        String currentName = displayName(folderName);
        String newName = JOptionPane.showInputDialog(this, "New folder name", currentName);
        if (newName == null || newName.isBlank() || currentName.equals(newName.trim())) {
            return;
        }
        String parent = parentFolder(folderName);
        setStatus("Renaming folder...");
        runWorker(
            () -> {
                // The service receives the full old name and only the trimmed new segment.
                service.renameFolder(folderName, newName.trim());
                return null;
            },
            unused -> {
                refreshTree();
                if (parent != null) {
                    loadBrowserItems(parent);
                }
                setStatus("Folder renamed");
            }
        );
    }

    /**
     * The year is read and parsed inside the worker. A non-numeric year field therefore ends as an
     * error dialog and not as an exception on the event thread.
     */
    private void archiveFolder(String folderName) {
        int answer = JOptionPane.showConfirmDialog(
            this,
            "Archive folder " + folderName + " into ARCH/<year>/... ?",
            "Archive folder",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE
        );
        if (answer != JOptionPane.YES_OPTION) {
            return;
        }
        String parent = parentFolder(folderName);
        setStatus("Archiving folder...");
        runWorker(
            () -> {
                service.archiveFolderTree(folderName, "ARCH", Integer.parseInt(archiveYearField.getText().trim()));
                return null;
            },
            unused -> {
                refreshTree();
                if (parent != null) {
                    loadBrowserItems(parent);
                }
                setStatus("Folder archived");
            }
        );
    }

    /**
     * Both popups show this action, but they enable it only for names that isArchivePath accepts.
     */
    private void restoreArchivedFolder(String folderName) {
        int answer = JOptionPane.showConfirmDialog(
            this,
            "Restore folder " + folderName + " from archive to its original tree?",
            "Restore from archive",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE
        );
        if (answer != JOptionPane.YES_OPTION) {
            return;
        }
        String parent = parentFolder(folderName);
        setStatus("Restoring folder from archive...");
        runWorker(
            () -> {
                service.restoreArchivedFolderTree(folderName);
                return null;
            },
            unused -> {
                refreshTree();
                if (parent != null) {
                    loadBrowserItems(parent);
                }
                setStatus("Folder restored from archive");
            }
        );
    }

    /**
     * The expansion listener calls this each time a node opens. The placeholder test makes a node
     * fetch its children only on its first expansion.
     */
    private void loadChildFolders(FolderTreeNode node) {
        // Children are fetched only once, while the node still holds its placeholder
        if (!node.hasPlaceholder()) {
            return;
        }
        runWorker(
            () -> service.listChildFolders(node.folderName()),
            children -> {
                // The placeholder is replaced by the real children, and each child gets its own
                // placeholder so it can load lazily too. A folder with no children ends with none,
                // so hasPlaceholder stays false and it is never fetched again.
                node.removeAllChildren();
                for (FolderSummary child : children) {
                    node.add(new FolderTreeNode(child.displayName(), child.fullName(), child.subscribed()).withPlaceholder());
                }
                // Reloading the node collapses it, so it is expanded again. The expansion event
                // that follows returns at once, because the placeholder has gone.
                treeModel.reload(node);
                folderTree.expandPath(new TreePath(node.getPath()));
            }
        );
    }

    private void loadBrowserItems(String folderName) {
        loadBrowserItems(folderName, 0);
    }

    /**
     * Each call takes a new sequence number before its worker starts. The page size is read inside
     * the worker, so it is the size selected when the worker runs.
     */
    private void loadBrowserItems(String folderName, int messageOffset) {
        setStatus("Loading contents from " + folderName + "...");
        int load = ++browserLoadCount;
        runWorker(
            () -> service.listBrowserItems(folderName, messageOffset, currentPageSize()),
            result -> {
                // If the user picked another folder or page while this load ran, a later call has
                // raised browserLoadCount, and this result is dropped.
                if (load != browserLoadCount) {
                    return;
                }
                browserTableModel.setItems(result.items(), folderName);
                // The paging label uses the offset and count returned by the service, not the
                // requested offset. This keeps the label and buttons matched to what was actually
                // loaded.
                updatePaging(result.totalMessages(), result.messageOffset(), result.loadedMessageCount());
                updateVisibleCount();
            }
        );
    }

    private void changeMessagePage(int newOffset) {
        if (browserTableModel.currentFolderName() == null) {
            return;
        }
        loadBrowserItems(browserTableModel.currentFolderName(), newOffset);
    }

    /**
     * The source folder and items were captured when the drag started, so the move acts on that
     * snapshot even if the table has changed since.
     */
    private void moveBrowserItems(String sourceFolderName, List<BrowserItem> items, String targetFolderName) {
        setStatus("Moving " + items.size() + " item(s) to " + targetFolderName + "...");
        runWorker(
            () -> {
                service.moveBrowserItems(sourceFolderName, items, targetFolderName);
                return null;
            },
            unused -> {
                refreshTree();
                if (sourceFolderName != null) {
                    loadBrowserItems(sourceFolderName);
                }
                // When the target is also the selected tree folder, it is loaded after the source.
                // Its load takes the higher sequence number, so the source load's result is
                // dropped and the table ends on the target.
                FolderTreeNode node = selectedNode();
                if (node != null && targetFolderName.equals(node.folderName()) && !targetFolderName.equals(sourceFolderName)) {
                    loadBrowserItems(targetFolderName);
                }
                setStatus("Moved " + items.size() + " item(s) to " + targetFolderName);
            }
        );
    }

    /**
     * Only the target's contents are reloaded, and only when the target is the selected tree node;
     * the rebuilt tree shows the folder in its new place.
     */
    private void moveFolderFromTree(String sourceFolderName, String targetFolderName) {
        setStatus("Moving folder to " + targetFolderName + "...");
        runWorker(
            () -> {
                service.moveFolder(sourceFolderName, targetFolderName);
                return null;
            },
            unused -> {
                refreshTree();
                FolderTreeNode node = selectedNode();
                if (node != null && targetFolderName.equals(node.folderName())) {
                    loadBrowserItems(targetFolderName);
                }
                setStatus("Moved folder to " + targetFolderName);
            }
        );
    }

    private void previewMessage(String folderName, MessageSummary summary) {
        setStatus("Loading message preview...");
        runWorker(
            () -> service.loadMessagePreview(folderName, summary.uid()),
            preview -> {
                // The body goes into a non-editable text area with word wrapping.
                JTextArea area = new JTextArea(preview.body());
                area.setEditable(false);
                area.setWrapStyleWord(true);
                area.setLineWrap(true);
                JScrollPane scrollPane = new JScrollPane(area);
                scrollPane.setPreferredSize(new Dimension(900, 600));

                JPanel panel = new JPanel(new BorderLayout(0, 8));
                // The label text is HTML, so every header value is escaped; without that, a
                // subject containing "<" would be read as markup.
                panel.add(new JLabel("<html><b>" + escapeHtml(preview.subject()) + "</b><br/>"
                    + "Od: " + escapeHtml(preview.from()) + "<br/>"
                    + "Do: " + escapeHtml(preview.to()) + "<br/>"
                    + "Data: " + escapeHtml(preview.date()) + "</html>"), BorderLayout.NORTH);
                panel.add(scrollPane, BorderLayout.CENTER);
                if (!preview.attachments().isEmpty()) {
                    JList<String> attachmentList = new JList<>(preview.attachments().toArray(String[]::new));
                    JScrollPane attachmentPane = new JScrollPane(attachmentList);
                    attachmentPane.setPreferredSize(new Dimension(900, 110));
                    attachmentPane.setBorder(BorderFactory.createTitledBorder("Attachments"));
                    panel.add(attachmentPane, BorderLayout.SOUTH);
                }

                // The dialog is modal and opened inside the success callback. runWorker calls
                // endBusy only after the callback returns, so the wait cursor stays on until the
                // preview is closed.
                JOptionPane.showMessageDialog(this, panel, "Message preview", JOptionPane.PLAIN_MESSAGE);
                setStatus("Preview loaded");
            }
        );
    }

    /**
     * Returns null when nothing is selected or the selected object is not a FolderTreeNode, such
     * as a placeholder.
     */
    private FolderTreeNode selectedNode() {
        TreePath path = folderTree.getSelectionPath();
        if (path == null) {
            return null;
        }
        Object node = path.getLastPathComponent();
        return node instanceof FolderTreeNode folderTreeNode ? folderTreeNode : null;
    }

    /**
     * Does nothing when the account has no top-level folders.
     */
    private void expandFirstNode() {
        if (rootNode.getChildCount() > 0) {
            folderTree.expandPath(new TreePath(((DefaultMutableTreeNode) rootNode.getFirstChild()).getPath()));
        }
    }

    private void setStatus(String message) {
        statusLabel.setText(message);
    }

    private void beginBusy() {
        busyCount++;
        busyBar.setVisible(true);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    /**
     * The clamp at zero keeps the count from going negative when showError runs outside a worker,
     * as it does from a failed drop in importData.
     */
    private void endBusy() {
        busyCount = Math.max(0, busyCount - 1);
        boolean busy = busyCount > 0;
        busyBar.setVisible(busy);
        setCursor(busy ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : Cursor.getDefaultCursor());
    }

    /**
     * Falls back to the exception's class name when it has no message, so the status line and
     * dialog never show "null". It ends the busy state itself, because a failing worker skips the
     * endBusy call after the success callback.
     */
    private void showError(Exception exception) {
        String message = exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
        setStatus(message);
        endBusy();
        JOptionPane.showMessageDialog(this, message, "IMAP Workbench", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * beginBusy runs before execute, and done always ends the busy state exactly once, either
     * through endBusy after the callback or through showError. The action runs on a background
     * thread; done and the success callback run on the event thread.
     */
    private <T> void runWorker(WorkerAction<T> action, WorkerSuccess<T> success) {
        SwingWorker<T, Void> worker = new SwingWorker<>() {
            @Override
            protected T doInBackground() throws Exception {
                return action.run();
            }

            @Override
            protected void done() {
                try {
                    // get() rethrows any exception from the action, wrapped in an
                    // ExecutionException, so the success callback runs only when the action
                    // completed normally.
                    success.accept(get());
                    endBusy();
                } catch (InterruptedException ex) {
                    // The interrupt flag is set again before the error is reported, so code
                    // further up can still see the interruption.
                    Thread.currentThread().interrupt();
                    showError(ex);
                } catch (ExecutionException ex) {
                    Throwable cause = ex.getCause();
                    if (cause instanceof Exception exception) {
                        showError(exception);
                    } else {
                        // A cause that is not an Exception, such as an Error, is wrapped so that
                        // showError can accept it. Its message is then the cause's toString().
                        showError(new RuntimeException(cause));
                    }
                }
            }
        };
        beginBusy();
        worker.execute();
    }

    /**
     * The password is not among the stored values. Because connect calls this from its worker, it
     * runs on the background thread.
     */
    private void savePreferences() {
        PREFS.put("host", hostField.getText().trim());
        PREFS.put("port", portField.getText().trim());
        PREFS.put("user", userField.getText().trim());
        PREFS.put("security", ((ImapExplorerService.SecurityMode) securityBox.getSelectedItem()).name());
        PREFS.put("authMechanisms", authMechanismsField.getText().trim());
        PREFS.putBoolean("trustAll", trustAllBox.isSelected());
        PREFS.putBoolean("forceLogin", forceLoginBox.isSelected());
        PREFS.putBoolean("debug", debugBox.isSelected());
        PREFS.put("archiveYear", archiveYearField.getText().trim());
    }

    /**
     * The defaults passed to each get match the field initializers, so a first run with nothing
     * stored shows the same form as before.
     */
    private void loadPreferences() {
        hostField.setText(PREFS.get("host", ""));
        portField.setText(PREFS.get("port", "993"));
        userField.setText(PREFS.get("user", ""));
        authMechanismsField.setText(PREFS.get("authMechanisms", "LOGIN PLAIN"));
        trustAllBox.setSelected(PREFS.getBoolean("trustAll", false));
        forceLoginBox.setSelected(PREFS.getBoolean("forceLogin", true));
        debugBox.setSelected(PREFS.getBoolean("debug", false));
        archiveYearField.setText(PREFS.get("archiveYear", "2024"));
        try {
            // A stored name that is no longer a SecurityMode constant makes valueOf throw, and the
            // box falls back to AUTO.
            securityBox.setSelectedItem(ImapExplorerService.SecurityMode.valueOf(PREFS.get("security", ImapExplorerService.SecurityMode.AUTO.name())));
        } catch (IllegalArgumentException ignored) {
            securityBox.setSelectedItem(ImapExplorerService.SecurityMode.AUTO);
        }
    }

    /**
     * Either separator counts, whichever comes last. For example, "A/B/C" gives "A/B", "A\B/C"
     * gives "A\B", and a name with no separator, such as "Inbox", gives null, which callers treat
     * as top level.
     */
    private static String parentFolder(String fullName) {
        int lastSeparator = Math.max(fullName.lastIndexOf('/'), fullName.lastIndexOf('\\'));
        return lastSeparator >= 0 ? fullName.substring(0, lastSeparator) : null;
    }

    /**
     * The inverse of parentFolder: "A/B/C" gives "C", and a name with no separator is returned
     * whole.
     */
    private static String displayName(String fullName) {
        int lastSeparator = Math.max(fullName.lastIndexOf('/'), fullName.lastIndexOf('\\'));
        return lastSeparator >= 0 ? fullName.substring(lastSeparator + 1) : fullName;
    }

    /**
     * The ampersand is replaced first; otherwise the "&" in "&lt;" produced by a later step would
     * be escaped again into "&amp;lt;". A null value becomes an empty string.
     */
    private static String escapeHtml(String value) {
        return value == null ? "" : value
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;");
    }

    // Matches ARCH/<yyyy>/... or Archive/<yyyy>/...
    private static boolean isArchivePath(String folderName) {
        String normalized = folderName.replace('\\', '/');
        String[] parts = normalized.split("/");
        // At least three segments are needed, so a folder below the year matches but the year
        // folder does not. For example, "ARCH/1234/Work" passes, while "ARCH/1234/" splits to two
        // parts, because split drops trailing empty strings, and fails. Prefix matching ignores
        // case.
        return parts.length >= 3
            && ("ARCH".equalsIgnoreCase(parts[0]) || "Archive".equalsIgnoreCase(parts[0]))
            && parts[1].matches("\\d{4}");
    }

    /**
     * "total" is the model row count and "visible" is the view row count after the search filter.
     * Nothing is shown while no folder is loaded.
     */
    private void updateVisibleCount() {
        String folderName = browserTableModel.currentFolderName();
        if (folderName != null) {
            setStatus("Folder: " + folderName + " | total: " + browserTableModel.getRowCount() + " | visible: " + browserTable.getRowCount());
        }
    }

    // Offset counts back from the newest message
    private void updatePaging(int totalMessages, int offset, int loadedMessages) {
        messagePageOffset = offset;
        // Worked example: 1000 messages, offset 200 and 200 loaded give newest 800 and oldest 601,
        // so the label reads "601-800 / 1000". Both buttons are enabled, since the offset is above
        // zero and 1000 > 400.
        int newestIndex = totalMessages - offset;
        // The clamp keeps the lower bound at 1 when fewer messages were loaded than the index
        // allows. For example, 150 messages at offset 0 with 150 loaded read "1-150 / 150".
        int oldestIndex = Math.max(1, newestIndex - loadedMessages + 1);
        if (loadedMessages == 0) {
            pageLabel.setText("0 / " + totalMessages);
        } else {
            pageLabel.setText(oldestIndex + "-" + newestIndex + " / " + totalMessages);
        }
        newerButton.setEnabled(offset > 0);
        olderButton.setEnabled(totalMessages > (offset + loadedMessages));
    }

    /**
     * Falls back to 200, the same value selected at startup, if the box ever has no selection.
     */
    private int currentPageSize() {
        Integer selected = (Integer) pageSizeBox.getSelectedItem();
        return selected == null ? 200 : selected;
    }

    /**
     * A blank query removes the filter, so the next table rows show unfiltered. Otherwise the
     * query is lowered once here rather than for each row.
     */
    private void applyBrowserFilter() {
        String query = searchField.getText().trim();
        if (query.isBlank()) {
            browserSorter.setRowFilter(null);
            return;
        }
        String lowered = query.toLowerCase(Locale.ROOT);
        browserSorter.setRowFilter(new RowFilter<>() {
            @Override
            public boolean include(Entry<? extends BrowserTableModel, ? extends Integer> entry) {
                // The entry identifier is the model row index, so the item is read straight from
                // the model with no view conversion.
                BrowserItem item = browserTableModel.itemAt(entry.getIdentifier());
                if (item instanceof BrowserFolderItem folderItem) {
                    // Folder rows match on their display name only; message rows match on subject
                    // or sender. Both comparisons ignore case, using Locale.ROOT.
                    return folderItem.displayName().toLowerCase(Locale.ROOT).contains(lowered);
                }
                BrowserMessageItem messageItem = (BrowserMessageItem) item;
                MessageSummary summary = messageItem.summary();
                return summary.subject().toLowerCase(Locale.ROOT).contains(lowered)
                    || summary.from().toLowerCase(Locale.ROOT).contains(lowered);
            }
        });
    }

    /**
     * After the change, the tree is rebuilt and the current table folder is reloaded, since the
     * subscription state can affect both views.
     */
    private void setSubscriptionRecursive(String folderName, boolean subscribed) {
        setStatus((subscribed ? "Subscribing " : "Unsubscribing ") + folderName + "...");
        runWorker(
            () -> {
                service.setSubscribedRecursive(folderName, subscribed);
                return null;
            },
            unused -> {
                refreshTree();
                if (browserTableModel.currentFolderName() != null) {
                    loadBrowserItems(browserTableModel.currentFolderName());
                }
                setStatus((subscribed ? "Subscribed " : "Unsubscribed ") + folderName + " recursively");
            }
        );
    }

    /**
     * Unlike Supplier, run may throw checked exceptions; runWorker reports them through showError.
     */
    private interface WorkerAction<T> {
        T run() throws Exception;
    }

    /**
     * Called on the event thread with the action's result, which is null for actions that only
     * have side effects.
     */
    private interface WorkerSuccess<T> {
        void accept(T value);
    }

    /**
     * Payload of a tree drag: only the full name of the dragged folder.
     */
    private record FolderMoveSelection(String sourceFolderName) {
    }

    /**
     * Payload of a table drag: the folder the table showed when the drag began, and the items
     * selected at that moment.
     */
    private record BrowserSelection(String sourceFolderName, List<BrowserItem> items) {
    }

    /**
     * Offers exactly one flavor and returns the stored object as it is, with no copying or
     * serialization.
     */
    private static final class SelectionTransferable implements Transferable {
        private final DataFlavor flavor;
        private final Object value;

        private SelectionTransferable(DataFlavor flavor, Object value) {
            this.flavor = flavor;
            this.value = value;
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[]{flavor};
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor queryFlavor) {
            return flavor.equals(queryFlavor);
        }

        @Override
        public Object getTransferData(DataFlavor queryFlavor) throws UnsupportedFlavorException {
            if (!isDataFlavorSupported(queryFlavor)) {
                throw new UnsupportedFlavorException(queryFlavor);
            }
            return value;
        }
    }

    /**
     * The label is the user object shown by the renderer, and folderName is the full server name
     * used for every service call. A node that holds one "Loading..." child has not had its
     * children fetched yet.
     */
    private static final class FolderTreeNode extends DefaultMutableTreeNode {
        private static final String PLACEHOLDER = "Loading...";

        private final String folderName;
        private final boolean subscribed;

        private FolderTreeNode(String label, String folderName, boolean subscribed) {
            super(label);
            this.folderName = folderName;
            this.subscribed = subscribed;
        }

        FolderTreeNode withPlaceholder() {
            add(new DefaultMutableTreeNode(PLACEHOLDER));
            return this;
        }

        boolean hasPlaceholder() {
            // Exactly one child whose text equals the placeholder; a node with several children or
            // none counts as already loaded.
            return getChildCount() == 1 && PLACEHOLDER.equals(getFirstChild().toString());
        }

        String folderName() {
            return folderName;
        }

        boolean subscribed() {
            return subscribed;
        }
    }

    private static final class BrowserTableModel extends AbstractTableModel {
        /**
         * Column positions are shared with getColumnClass and getValueAt: 4 is Size and 5 is UID,
         * so inserting a column means changing the indexes in both.
         */
        private static final String[] COLUMNS = {"Type", "Name", "From", "Date", "Size", "UID"};

        private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        private List<BrowserItem> items = List.of();
        private String currentFolderName;

        @Override
        public int getRowCount() {
            return items.size();
        }

        @Override
        public int getColumnCount() {
            return COLUMNS.length;
        }

        @Override
        public String getColumnName(int column) {
            return COLUMNS[column];
        }

        // Size and UID sort as numbers.
        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return columnIndex == 4 ? Integer.class : columnIndex == 5 ? Long.class : Object.class;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            BrowserItem item = items.get(rowIndex);
            if (item instanceof BrowserFolderItem folderItem) {
                return switch (columnIndex) {
                    case 0 -> folderItem.kind();
                    case 1 -> folderItem.displayName();
                    // Empty number cells of folder rows, which the sorter puts first.
                    case 4, 5 -> null;
                    default -> "";
                };
            }
            BrowserMessageItem messageItem = (BrowserMessageItem) item;
            MessageSummary message = messageItem.summary();
            return switch (columnIndex) {
                case 0 -> messageItem.kind();
                case 1 -> message.subject();
                case 2 -> message.from();
                // A message with no date shows an empty Date cell.
                case 3 -> message.date() == null ? "" : dateFormat.format(message.date());
                case 4 -> message.size();
                case 5 -> message.uid();
                default -> "";
            };
        }

        BrowserItem itemAt(int row) {
            return items.get(row);
        }

        String currentFolderName() {
            return currentFolderName;
        }

        /**
         * Replaces the rows and the current folder together; fireTableDataChanged makes the sorter
         * rebuild its view, which applies the search filter to the new rows.
         */
        void setItems(List<BrowserItem> items, String folderName) {
            this.items = items;
            this.currentFolderName = folderName;
            fireTableDataChanged();
        }
    }

    /**
     * Converts each selected view row to a model row and keeps only folder rows, by full name;
     * selected message rows are ignored.
     */
    private List<String> selectedBrowserFolders() {
        int[] rows = browserTable.getSelectedRows();
        List<String> folders = new ArrayList<>();
        for (int row : rows) {
            BrowserItem item = browserTableModel.itemAt(browserTable.convertRowIndexToModel(row));
            if (item instanceof BrowserFolderItem folderItem) {
                folders.add(folderItem.fullName());
            }
        }
        return folders;
    }

    /**
     * Every expansion passes through here, but loadChildFolders returns at once for nodes already
     * loaded; the root and placeholder nodes are skipped.
     */
    private final class FolderExpansionListener implements TreeExpansionListener {
        @Override
        public void treeExpanded(TreeExpansionEvent event) {
            Object node = event.getPath().getLastPathComponent();
            if (node instanceof FolderTreeNode folderTreeNode && folderTreeNode.folderName() != null) {
                loadChildFolders(folderTreeNode);
            }
        }

        @Override
        public void treeCollapsed(TreeExpansionEvent event) {
        }
    }

    /**
     * Captures the selected items, converted to model rows, together with the current folder when
     * the drag starts. The table does not accept drops, so the only drop targets are tree nodes.
     */
    private final class BrowserTableTransferHandler extends TransferHandler {
        @Override
        protected Transferable createTransferable(JComponent component) {
            int[] rows = browserTable.getSelectedRows();
            List<BrowserItem> items = new ArrayList<>();
            for (int row : rows) {
                int modelRow = browserTable.convertRowIndexToModel(row);
                items.add(browserTableModel.itemAt(modelRow));
            }
            return new SelectionTransferable(
                BROWSER_ITEMS_FLAVOR,
                new BrowserSelection(browserTableModel.currentFolderName(), items)
            );
        }

        @Override
        public int getSourceActions(JComponent component) {
            return MOVE;
        }
    }

    private final class BrowserTablePopupListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent event) {
            // A left double-click previews message rows only; folder rows and clicks outside a row
            // do nothing.
            if (event.getClickCount() == 2 && event.getButton() == MouseEvent.BUTTON1) {
                int row = browserTable.rowAtPoint(event.getPoint());
                if (row < 0) {
                    return;
                }
                BrowserItem item = browserTableModel.itemAt(browserTable.convertRowIndexToModel(row));
                if (item instanceof BrowserMessageItem messageItem && browserTableModel.currentFolderName() != null) {
                    previewMessage(browserTableModel.currentFolderName(), messageItem.summary());
                }
            }
        }

        @Override
        public void mousePressed(MouseEvent event) {
            // The popup is checked on both press and release, because platforms differ on which of
            // the two reports isPopupTrigger.
            showPopup(event);
        }

        @Override
        public void mouseReleased(MouseEvent event) {
            showPopup(event);
        }

        private void showPopup(MouseEvent event) {
            if (!event.isPopupTrigger()) {
                return;
            }
            int row = browserTable.rowAtPoint(event.getPoint());
            if (row < 0) {
                return;
            }
            // Right-clicking an unselected row selects only that row, while right-clicking inside
            // a multi-selection keeps it, so the menu acts on the whole group.
            if (!browserTable.isRowSelected(row)) {
                browserTable.setRowSelectionInterval(row, row);
            }
            // Without any folder row in the selection no menu opens; message rows have no context
            // actions here.
            List<String> folders = selectedBrowserFolders();
            if (folders.isEmpty()) {
                return;
            }
            JPopupMenu menu = new JPopupMenu();
            JMenuItem newSubfolderItem = new JMenuItem("New subfolder");
            newSubfolderItem.addActionListener(actionEvent -> {
                // The item is also disabled for more than one folder; this test keeps the action
                // to a single folder even so.
                if (folders.size() == 1) {
                    createSubfolder(folders.get(0));
                }
            });
            newSubfolderItem.setEnabled(folders.size() == 1);
            menu.add(newSubfolderItem);

            JMenuItem renameItem = new JMenuItem("Rename");
            renameItem.addActionListener(actionEvent -> {
                if (folders.size() == 1) {
                    renameFolder(folders.get(0));
                }
            });
            renameItem.setEnabled(folders.size() == 1);
            menu.add(renameItem);

            JMenuItem archiveItem = new JMenuItem("Archiwizuj");
            archiveItem.addActionListener(actionEvent -> {
                if (folders.size() == 1) {
                    archiveFolder(folders.get(0));
                }
            });
            archiveItem.setEnabled(folders.size() == 1);
            menu.add(archiveItem);

            JMenuItem restoreItem = new JMenuItem("Przywroc z archiwum");
            restoreItem.addActionListener(actionEvent -> {
                if (folders.size() == 1) {
                    restoreArchivedFolder(folders.get(0));
                }
            });
            // Restore is enabled only for a single folder whose path isArchivePath accepts.
            restoreItem.setEnabled(folders.size() == 1 && isArchivePath(folders.get(0)));
            menu.add(restoreItem);

            JMenuItem subscribeItem = new JMenuItem("Subscribe recursive");
            subscribeItem.addActionListener(actionEvent -> {
                if (folders.size() == 1) {
                    setSubscriptionRecursive(folders.get(0), true);
                }
            });
            subscribeItem.setEnabled(folders.size() == 1);
            menu.add(subscribeItem);

            JMenuItem unsubscribeItem = new JMenuItem("Unsubscribe recursive");
            unsubscribeItem.addActionListener(actionEvent -> {
                if (folders.size() == 1) {
                    setSubscriptionRecursive(folders.get(0), false);
                }
            });
            unsubscribeItem.setEnabled(folders.size() == 1);
            menu.add(unsubscribeItem);

            menu.addSeparator();
            JMenuItem deleteItem = new JMenuItem("Usun");
            // Delete is the only action that takes every selected folder at once.
            deleteItem.addActionListener(actionEvent -> deleteFoldersFromBrowser(folders));
            // Enabled according to the delete check box when the menu opens;
            // deleteFoldersFromBrowser tests the box again when clicked.
            deleteItem.setEnabled(deleteEnabledBox.isSelected());
            menu.add(deleteItem);
            menu.show(browserTable, event.getX(), event.getY());
        }
    }

    private final class FolderTreePopupListener extends MouseAdapter {
        @Override
        public void mousePressed(MouseEvent event) {
            showPopup(event);
        }

        @Override
        public void mouseReleased(MouseEvent event) {
            showPopup(event);
        }

        private void showPopup(MouseEvent event) {
            if (!event.isPopupTrigger()) {
                return;
            }
            int row = folderTree.getRowForLocation(event.getX(), event.getY());
            if (row < 0) {
                return;
            }
            // Selecting the clicked row fires the tree selection listener, which loads that folder
            // into the table before the menu is even shown.
            folderTree.setSelectionRow(row);
            FolderTreeNode node = selectedNode();
            if (node == null || node.folderName() == null) {
                return;
            }
            JPopupMenu menu = new JPopupMenu();
            JMenuItem newSubfolderItem = new JMenuItem("New subfolder");
            newSubfolderItem.addActionListener(actionEvent -> createSubfolder(node.folderName()));
            menu.add(newSubfolderItem);
            JMenuItem renameItem = new JMenuItem("Rename");
            renameItem.addActionListener(actionEvent -> renameFolder(node.folderName()));
            menu.add(renameItem);

            JMenuItem archiveItem = new JMenuItem("Archiwizuj");
            archiveItem.addActionListener(actionEvent -> archiveFolder(node.folderName()));
            menu.add(archiveItem);

            JMenuItem restoreItem = new JMenuItem("Przywroc z archiwum");
            restoreItem.addActionListener(actionEvent -> restoreArchivedFolder(node.folderName()));
            restoreItem.setEnabled(isArchivePath(node.folderName()));
            menu.add(restoreItem);

            JMenuItem subscribeItem = new JMenuItem("Subscribe recursive");
            subscribeItem.addActionListener(actionEvent -> setSubscriptionRecursive(node.folderName(), true));
            menu.add(subscribeItem);

            JMenuItem unsubscribeItem = new JMenuItem("Unsubscribe recursive");
            unsubscribeItem.addActionListener(actionEvent -> setSubscriptionRecursive(node.folderName(), false));
            menu.add(unsubscribeItem);
            menu.addSeparator();
            JMenuItem deleteItem = new JMenuItem("Usun");
            // Acts on the selected node, which is the clicked one because of setSelectionRow
            // above.
            deleteItem.addActionListener(actionEvent -> deleteSelectedFolder());
            deleteItem.setEnabled(deleteEnabledBox.isSelected());
            menu.add(deleteItem);
            menu.show(folderTree, event.getX(), event.getY());
        }
    }

    /**
     * Exports the selected tree folder as a FolderMoveSelection and accepts drops of both flavors
     * onto any real folder node.
     */
    private final class FolderTreeTransferHandler extends TransferHandler {
        @Override
        protected Transferable createTransferable(JComponent component) {
            FolderTreeNode node = selectedNode();
            if (node == null || node.folderName() == null) {
                // Returning null when no folder is selected cancels the drag.
                return null;
            }
            return new SelectionTransferable(TREE_FOLDER_FLAVOR, new FolderMoveSelection(node.folderName()));
        }

        @Override
        public int getSourceActions(JComponent component) {
            return MOVE;
        }

        /**
         * Only the drop target is checked here, not the flavor; importData returns false for a
         * flavor it does not know.
         */
        @Override
        public boolean canImport(TransferSupport support) {
            if (!support.isDrop()) {
                return false;
            }
            JTree.DropLocation location = (JTree.DropLocation) support.getDropLocation();
            if (location.getPath() == null) {
                return false;
            }
            Object node = location.getPath().getLastPathComponent();
            return node instanceof FolderTreeNode folderTreeNode && folderTreeNode.folderName() != null;
        }

        @Override
        public boolean importData(TransferSupport support) {
            if (!canImport(support)) {
                return false;
            }
            JTree.DropLocation location = (JTree.DropLocation) support.getDropLocation();
            FolderTreeNode targetNode = (FolderTreeNode) location.getPath().getLastPathComponent();
            try {
                // A table selection is checked before a tree folder. For each flavor the move is
                // started in a worker and true is returned at once, before the server has
                // finished.
                if (support.isDataFlavorSupported(BROWSER_ITEMS_FLAVOR)) {
                    BrowserSelection selection = (BrowserSelection) support.getTransferable().getTransferData(BROWSER_ITEMS_FLAVOR);
                    moveBrowserItems(selection.sourceFolderName(), selection.items(), targetNode.folderName());
                    return true;
                }
                if (support.isDataFlavorSupported(TREE_FOLDER_FLAVOR)) {
                    FolderMoveSelection selection = (FolderMoveSelection) support.getTransferable().getTransferData(TREE_FOLDER_FLAVOR);
                    moveFolderFromTree(selection.sourceFolderName(), targetNode.folderName());
                    return true;
                }
                return false;
            } catch (UnsupportedFlavorException | IOException ex) {
                showError(ex);
                return false;
            }
        }
    }

    /**
     * Insert, remove and attribute events all re-apply the filter and then refresh the visible
     * count, so the status line follows each keystroke.
     */
    private final class SearchListener implements DocumentListener {
        @Override
        public void insertUpdate(DocumentEvent e) {
            applyBrowserFilter();
            updateVisibleCount();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            applyBrowserFilter();
            updateVisibleCount();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            applyBrowserFilter();
            updateVisibleCount();
        }
    }

    /**
     * Real folder nodes get colored dot icons; the root and placeholder nodes keep the default
     * tree icons.
     */
    private static final class FolderTreeRenderer extends DefaultTreeCellRenderer {
        private static final Icon INBOX_ICON = new DotIcon(new Color(37, 99, 235));
        private static final Icon SENT_ICON = new DotIcon(new Color(217, 119, 6));
        private static final Icon ARCHIVE_ICON = new DotIcon(new Color(124, 58, 237));
        private static final Icon SUBSCRIBED_ICON = new DotIcon(new Color(46, 160, 67));
        private static final Icon UNSUBSCRIBED_ICON = new DotIcon(new Color(148, 163, 184));

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
            int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            // The border is set only on folder nodes; other nodes keep whatever border the
            // superclass set.
            if (value instanceof FolderTreeNode node && node.folderName() != null) {
                setIcon(iconFor(node));
                setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 0));
            }
            return this;
        }

        private Icon iconFor(FolderTreeNode node) {
            // Names are normalized to "/" and lower case before the last segment is taken. For
            // example, "Projects\Sent Items" becomes "sent items" and gets the sent icon; a name
            // with no separator is used whole, since lastIndexOf gives -1 and the substring starts
            // at 0.
            String normalized = node.folderName().replace('\\', '/').toLowerCase(Locale.ROOT);
            String lastSegment = normalized.substring(normalized.lastIndexOf('/') + 1);
            if ("inbox".equals(lastSegment)) {
                return INBOX_ICON;
            }
            if (lastSegment.equals("sent") || lastSegment.equals("sent items") || lastSegment.equals("sent messages")) {
                return SENT_ICON;
            }
            if (lastSegment.equals("archive") || lastSegment.equals("arch")) {
                return ARCHIVE_ICON;
            }
            // Only names that match none of the special names above are colored by subscription
            // state.
            return node.subscribed() ? SUBSCRIBED_ICON : UNSUBSCRIBED_ICON;
        }
    }

    /**
     * Draws a filled 10-pixel circle inside a 16-by-16 area, offset 2 right and 4 down from the
     * given origin.
     */
    private static final class DotIcon implements Icon {
        private final Color color;

        private DotIcon(Color color) {
            this.color = color;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            g.setColor(color);
            g.fillOval(x + 2, y + 4, 10, 10);
        }

        @Override
        public int getIconWidth() {
            return 16;
        }

        @Override
        public int getIconHeight() {
            return 16;
        }
    }
}
