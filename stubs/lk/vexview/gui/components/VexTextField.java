// Stand-in for the VexView API: the console host types into it.
package lk.vexview.gui.components;

public class VexTextField extends VexComponents {
    private String typedText = "";

    public VexTextField(int x, int y, int w, int h, int maxLength, int id) {
    }

    public String getTypedText() {
        return typedText;
    }

    public void setTypedText(String typedText) {
        this.typedText = typedText;
    }

    @Override
    public String toString() {
        return "[输入框]";
    }
}
