// Stand-in for the platform's tree control: its nodes, the node that has the focus and the listeners
// a node click reaches; what the user sees of it is kept on the view so that the host shows it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.mvc.form.FormView;

public class TreeView extends Control {
    private final TreeState treeState = new TreeState();
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<TreeNodeClickListener> listeners = new ArrayList<>();

    public TreeView(String key, IFormView view) {
        super(key, view);
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public static class TreeState {
        private String focusNodeId;

        public String getFocusNodeId() {
            return focusNodeId;
        }
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    /** A node click from code: the node gets the focus and the listeners hear of it. */
    public void treeNodeClick(String parentId, String nodeId) {
        treeState.focusNodeId = nodeId;
        shown();
        TreeNodeEvent e = new TreeNodeEvent(this);
        listeners.forEach(l -> l.treeNodeClick(e));
    }

    /** The user clicks a node; a disabled node does not react. */
    public void click(String nodeId) {
        TreeNode node = nodes.stream().filter(n -> nodeId.equals(n.getId())).findFirst()
                .orElseThrow(() -> new IllegalArgumentException(getKey() + " has no node " + nodeId));
        if (!node.isDisabled()) {
            treeNodeClick(node.getParentid(), nodeId);
        }
    }

    public void focusNode(TreeNode node) {
        treeState.focusNodeId = node.getId();
        shown();
    }

    /** Shows a node by opening its parents: the stand-in's tree shows every node. */
    public void showNode(String nodeId) {
    }

    /** The nodes go, and with them the focus. */
    public void deleteAllNodes() {
        nodes.clear();
        treeState.focusNodeId = null;
        shown();
    }

    public void addNodes(List<TreeNode> added) {
        nodes.addAll(added);
        shown();
    }

    private void shown() {
        ((FormView) getView()).controlState(getKey()).put("nodes", nodes.toString());
        ((FormView) getView()).controlState(getKey()).put("focus", treeState.focusNodeId);
    }
}
