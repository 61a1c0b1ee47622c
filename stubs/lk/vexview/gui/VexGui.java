// Stand-in for the VexView API: a window and its components, printed as text.
package lk.vexview.gui;

import java.util.ArrayList;
import java.util.List;
import lk.vexview.gui.components.VexButton;
import lk.vexview.gui.components.VexComponents;
import lk.vexview.gui.components.VexTextField;

public class VexGui {
    private final String url;
    private final List<VexComponents> components = new ArrayList<>();

    /**
     * Position and size are dropped here, unlike VexView, which lays out the window by them.
     */
    public VexGui(String url, int x, int y, int w, int h) {
        this.url = url;
    }

    public void addComponent(VexComponents component) {
        components.add(component);
    }

    public VexButton getButtonById(Object id) {
        for (VexComponents c : components) {
            if (c instanceof VexButton && ((VexButton) c).getId().equals(id)) {
                return (VexButton) c;
            }
        }
        return null;
    }

    public VexTextField getTextField() {
        for (VexComponents c : components) {
            if (c instanceof VexTextField) {
                return (VexTextField) c;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(url);
        components.forEach(c -> sb.append("\n    ").append(c));
        return sb.toString();
    }
}
