// Stand-in for the VexView API: what a window holds.
package lk.vexview.gui.components;

public abstract class VexComponents {
}
