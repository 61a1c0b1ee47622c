// Stand-in for the VexView API: a window open on a player's screen.
package lk.vexview.gui;

public class OpenedVexGui {
    private final VexGui gui;

    public OpenedVexGui(VexGui gui) {
        this.gui = gui;
    }

    public VexGui getVexGui() {
        return gui;
    }
}
