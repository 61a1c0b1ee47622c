// Stand-in for the VexView API
package lk.vexview.gui.components;

import java.util.List;

public class VexText extends VexComponents {
    private final List<String> lines;

    /**
     * Ignores x and y.
     */
    public VexText(int x, int y, List<String> lines) {
        this.lines = lines;
    }

    @Override
    public String toString() {
        return String.join("\n    ", lines);
    }
}
