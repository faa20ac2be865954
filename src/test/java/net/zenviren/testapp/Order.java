/*
 * Row type for table t_order, named by @DbTable, with @DbId marking id; the fields hold an order's
 * user and amount.
 */
package net.zenviren.testapp;

import net.zenviren.common.jdbc.DbId;
import net.zenviren.common.jdbc.DbTable;

@DbTable("t_order")
public class Order {
    @DbId
    private Long id;
    private Long userId;
    private Integer amount;

    public Order() {
    }

    /**
     * Leaves id null; the t_order id column is auto_increment.
     */
    public Order(Long userId, Integer amount) {
        this.userId = userId;
        this.amount = amount;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getUserId() { return userId; }
    public void setUserId(Long userId) { this.userId = userId; }
    public Integer getAmount() { return amount; }
    public void setAmount(Integer amount) { this.amount = amount; }
}
