/*
 * Assembles a TableResult step by step: column definitions are collected in colMap, one key at a
 * time or from a class's field configurations, while sort rules and parent-child groupings are
 * only recorded. Row data and total count go straight into the shared result, and extra attributes
 * into their own map. Each setter returns the builder for chaining. Only build() applies the
 * recorded sort and child settings to the columns, so those calls may come in any order before it;
 * it then stores columns and attributes on the result and returns it.
 */
package net.zenviren.web.component.table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.zenviren.common.function.LoopConsumer;
import net.zenviren.common.jdbc.ColumnSet;
import net.zenviren.common.jdbc.JdbcUtil;
import net.zenviren.common.jdbc.value.PageBy;
import net.zenviren.common.jdbc.vo.BaseTableVO;
import net.zenviren.common.util.LinkedIgnoreCaseMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 构建{@link TableResult}
 */
public class TableResultBuilder {
    private static final Logger log = LoggerFactory.getLogger(TableResultBuilder.class);

    /** 可排序的列类型 */
    public static enum SortableType {
        custom
    }

    /**
     * build() fills and returns this same instance.
     */
    private TableResult result = new TableResult<>();

    /**
     * Insertion order here is the order columns appear in the built result, apart from columns
     * moved under a parent.
     */
    private Map<String, TableColumn> colMap = new LinkedIgnoreCaseMap<>(); // 列结构
    private Map<String, List<String>> colChildrenMap = null; // [列key:[子列key]]
    private List<SortableValue> svlist = null;
    private Map<String, Object> attr = null;

    /** 构建实例 */
    public static TableResultBuilder create() {
        return new TableResultBuilder();
    }

    /**
     * 增加或更新列
     * @param key 列key
     * @param tcfun 根据现存的TableColumn执行操作并返回，如果返回null则会删除该列，如果是新增参数为null
     */
    public TableResultBuilder addOrUpdateTableColumn(String key, Function<TableColumn, TableColumn> tcfun) {
        // The function gets null for a new key; for example, returning null for an existing key
        // removes it, and returning a value for a new key adds it.
        TableColumn tc = colMap.get(key);
        tc = tcfun.apply(tc);
        if (tc != null) {
            colMap.put(key, tc);
        } else {
            colMap.remove(key);
        }
        return this;
    }

    /**
     * 增加或更新列
     * @param cls 用于获取字段属性
     * @param filter 字段过滤条件
     */
    public <T> TableResultBuilder addTableColumns(Class<T> cls, ColumnSet filter) {
        try {
            // Each selected field becomes a column keyed by its field name, replacing any existing
            // column with that key.
            JdbcUtil.loopPojoFieldConfigSet(cls, filter, pfc -> {
                TableColumn tc = new TableColumn();
                tc.setKey(pfc.getFieldName());
                tc.setTitle(pfc.getTitle());
                colMap.put(tc.getKey(), tc);
                return LoopConsumer.LoopControl.CONTINUE;
            });
        } catch (Exception e) {
            // Failures are only logged, so columns added before the exception stay and the chain
            // continues.
            log.error("addTableColumns出错！", e);
        }
        return this;
    }

    /** 为表格列添加或更新子列 */
    public TableResultBuilder setTableColumnChilden(String parentKey, String... children) {
        if (colChildrenMap == null) {
            colChildrenMap = new LinkedIgnoreCaseMap<>();
        }
        // Calling again with the same parent replaces its whole child list instead of adding to
        // it.
        colChildrenMap.put(parentKey, Arrays.asList(children));
        return this;
    }

    /** 设置可排序列 */
    public TableResultBuilder setSortable(SortableType sortType, ColumnSet filter) {
        SortableValue sv = new SortableValue();
        sv.sortType = sortType;
        sv.filter = filter;
        if (svlist == null) {
            svlist = new ArrayList<>();
        }
        svlist.add(sv);
        return this;
    }

    /** 生成最后的列信息 */
    private Collection<TableColumn> buildColList() {
        Collection<TableColumn> relist = new ArrayList<>(); // 最后的列数据
        if (colMap != null && colMap.size() > 0) {
            // The list holds the same TableColumn objects as colMap, so the changes below also
            // affect the stored columns.
            relist.addAll(colMap.values());
        }
        // 排序设置
        if (svlist != null) {
            // Rules are applied in the order they were added, so a later rule matching the same
            // key overwrites an earlier sort type.
            for (SortableValue sv : svlist) {
                relist.forEach(tc -> {
                    if (sv.filter.contains(tc.getKey())) {
                        tc.setSortable(sv.sortType);
                    }
                });
            }
        }

        // 子列处理
        if (colChildrenMap != null) {
            colChildrenMap.forEach((k, list) -> {
                TableColumn tc = colMap.get(k);
                // An unknown parent key skips its whole child list, and unknown child keys are
                // skipped one by one.
                if (tc != null) {
                    for (String ck : list) {
                        TableColumn ctc = colMap.get(ck);
                        if (ctc != null) {
                            tc.addChildren(ctc);
                            // A child is listed only under its parent; for example, parent "a"
                            // with children "b","c" leaves only "a" at top level when all three
                            // exist.
                            relist.remove(ctc); // 从主列表中清除该列
                        }
                    }
                }
            });
        }

        return relist;
    }

    /**
     * 设置总行数
     * @param rowcount 总行数
     * @param baseTableVO 分页参数
     */
    public TableResultBuilder setRowCount(int rowcount, BaseTableVO baseTableVO) {
        // A null baseTableVO is passed on as a null PageBy.
        return setRowCount(rowcount, (baseTableVO != null ? baseTableVO.toPageBy() : null));
    }

    /**
     * 设置总行数
     * @param rowcount 总行数
     */
    public TableResultBuilder setRowCount(int rowcount, PageBy pageBy) {
        result.setTotalCountAndPageBy(rowcount, pageBy);
        return this;
    }

    /** 设置行数据 */
    public TableResultBuilder setRowData(Collection<?> rowData) {
        result.setRows(rowData);
        return this;
    }

    /** 增加附加属性 */
    public TableResultBuilder putAttr(String name, Object value) {
        if (attr == null) {
            attr = new LinkedHashMap<>();
        }
        attr.put(name, value);
        return this;
    }

    /** 构造最终结果 */
    public TableResult build() {
        result.setColumns(buildColList());
        // Stays null when putAttr was never called.
        result.setAttr(attr);
        return result;
    }

    /** 排序设置记录 */
    private class SortableValue {
        SortableType sortType;
        ColumnSet filter;
    }
}
