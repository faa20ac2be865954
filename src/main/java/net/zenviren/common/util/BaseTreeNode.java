/*
 * Abstract tree node whose subclasses report their own id and their parent's id through the two
 * abstract methods, while the base class holds the child list and a top-level flag. The child list
 * starts as null and is created on the first addChildren call.
 */
package net.zenviren.common.util;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseTreeNode {
    
    @JsonIgnore
    protected boolean topNode = false;
    
    protected List<BaseTreeNode> children;
    
    public abstract String fetchNodeId();
    
    public abstract String fetchNodeParentId();
    
    public boolean isTopNode() {
        return topNode;
    }
    public void setTopNode(boolean topNode) {
        this.topNode = topNode;
    }
    
    public List<BaseTreeNode> getChildren() {
        return children;
    }
    public void setChildren(List<BaseTreeNode> children) {
        this.children = children;
    }
    
    /**
     * Creates the list on first use, so a node that never received a child still returns null from
     * getChildren.
     */
    public void addChildren(BaseTreeNode obj) {
        if(children==null) children = new ArrayList<>();
        children.add(obj);
    }
}
