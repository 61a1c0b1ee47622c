// Stand-in for the VexView API
package lk.vexview.gui.components;

public class VexButton extends VexComponents {
    private final Object id;
    private final String text;
    private String webUrl;

    /**
     * This stub ignores images, hover image, position and size.
     */
    public VexButton(Object id, String text, String url, String hoverUrl, int x, int y, int w, int h) {
        this.id = id;
        this.text = text;
    }

    public Object getId() {
        return id;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    @Override
    public String toString() {
        return "[按钮 " + id + "] " + text + (webUrl == null ? "" : " -> " + webUrl);
    }
}
