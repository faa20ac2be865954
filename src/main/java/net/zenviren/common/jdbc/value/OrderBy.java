/*
 * Holds an order type and a column string for sorting. isSetted is true only when both are
 * non-null, so a half-filled instance counts as unset.
 */
package net.zenviren.common.jdbc.value;

import net.zenviren.common.jdbc.JdbcUtil;

public class OrderBy {
    private JdbcUtil.OrderType orderType;
    private String orderColumns;

    public boolean isSetted(){
        return orderType != null && orderColumns != null;
    }

    public JdbcUtil.OrderType getOrderType() {
        return orderType;
    }

    public void setOrderType(JdbcUtil.OrderType orderType) {
        this.orderType = orderType;
    }

    public String getOrderColumns() {
        return orderColumns;
    }

    public void setOrderColumns(String orderColumns) {
        this.orderColumns = orderColumns;
    }
}
