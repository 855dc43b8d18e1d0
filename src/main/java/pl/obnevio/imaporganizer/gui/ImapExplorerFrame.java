/*
 * Non-instantiable holder whose launch call only delegates to ImapWorkbenchFrame.launch.
 */
package pl.obnevio.imaporganizer.gui;

final class ImapExplorerFrame {
    private ImapExplorerFrame() {
    }

    static void launch() {
        ImapWorkbenchFrame.launch();
    }
}
