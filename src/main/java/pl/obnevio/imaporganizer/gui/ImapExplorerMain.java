/*
 * Program entry point: it ignores its arguments and starts the window through
 * ImapWorkbenchFrame.launch.
 */
package pl.obnevio.imaporganizer.gui;

public final class ImapExplorerMain {
    private ImapExplorerMain() {
    }

    public static void main(String[] args) {
        ImapWorkbenchFrame.launch();
    }
}
