/*
 * Plain bean for one table column, holding its key, title and sort mode, with optional child
 * columns that make the columns a tree.
 */
package net.zenviren.web.component.table;

import java.util.ArrayList;
import java.util.List;

/**
 * 表格的列
 */
public class TableColumn {
    private String key;
    private String title;
    private TableResultBuilder.SortableType sortable;
    /**
     * Stays null until the first child is added, so getChildren returns null for a leaf column
     * rather than an empty list.
     */
    private List<TableColumn> children;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public TableResultBuilder.SortableType getSortable() {
        return sortable;
    }

    public void setSortable(TableResultBuilder.SortableType sortable) {
        this.sortable = sortable;
    }

    public List<TableColumn> getChildren() {
        return children;
    }

    /**
     * Appends one child per call and creates the list on first use.
     */
    public void addChildren(TableColumn child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }
}
