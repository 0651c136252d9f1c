// Stand-in for the platform's tree node: its id, its parent's id, its text and whether it is disabled.
package kd.bos.entity.tree;

import java.util.List;

public class TreeNode {
    private String id;
    private String parentid;
    private String text;
    private boolean disabled;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * Adds the nodes whose text holds the text to the list, down to the given level; the stand-in's
     * nodes have no children, so only this node is looked at.
     */
    public List<TreeNode> getTreeNodeListByText(List<TreeNode> list, String text, int level) {
        if (level > 0 && this.text != null && this.text.contains(text)) {
            list.add(this);
        }
        return list;
    }

    @Override
    public String toString() {
        return id + " " + text + (disabled ? " (disabled)" : "");
    }
}
