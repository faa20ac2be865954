/*
 * Mutable holder for one page of query output, filled through setters and read through getters.
 * The paging numbers have no setters of their own and come only from a PageBy passed to
 * setTotalCountAndPageBy.
 */
package net.zenviren.web.component.table;

import java.util.Collection;
import java.util.Map;

import net.zenviren.common.jdbc.value.PageBy;

/**
 * 分页查询的结果：总行数、分页参数、行数据、列结构和附加属性
 */
public class TableResult<T> {
    private int totalCount;
    /**
     * perPage and pageIndex stay 0 unless a non-null PageBy has been given.
     */
    private int perPage;
    private int pageIndex;
    private Collection<T> rows;
    private Collection<TableColumn> columns;
    /**
     * Extra key-value data sent along with the rows; null until set.
     */
    private Map<String, Object> attr;

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * pageBy为null时只设置总行数
     */
    public void setTotalCountAndPageBy(int totalCount, PageBy pageBy) {
        this.totalCount = totalCount;
        // With a null PageBy, any paging values set earlier are kept rather than reset.
        if (pageBy != null) {
            this.perPage = pageBy.getPerPage();
            this.pageIndex = pageBy.getPageIndex();
        }
    }

    public int getPerPage() {
        return perPage;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public Collection<T> getRows() {
        return rows;
    }

    public void setRows(Collection<T> rows) {
        this.rows = rows;
    }

    public Collection<TableColumn> getColumns() {
        return columns;
    }

    public void setColumns(Collection<TableColumn> columns) {
        this.columns = columns;
    }

    public Map<String, Object> getAttr() {
        return attr;
    }

    public void setAttr(Map<String, Object> attr) {
        this.attr = attr;
    }
}
