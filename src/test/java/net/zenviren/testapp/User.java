/*
 * Row type for table t_user: @DbId marks id, and @DbColumn maps email onto the column mail; the
 * other fields carry no column annotation.
 */
package net.zenviren.testapp;

import net.zenviren.common.jdbc.DbColumn;
import net.zenviren.common.jdbc.DbId;
import net.zenviren.common.jdbc.DbTable;

@DbTable("t_user")
public class User {
    @DbId
    private Long id;
    private String userName;
    private Integer age;
    /**
     * Tables creates this column as mail, so the field name alone would not match.
     */
    @DbColumn(columnName = "mail")
    private String email;

    public User() {
    }

    /**
     * Leaves id null for the auto_increment column; user_name is unique, so a repeated name fails
     * on insert.
     */
    public User(String userName, Integer age, String email) {
        this.userName = userName;
        this.age = age;
        this.email = email;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public Integer getAge() { return age; }
    public void setAge(Integer age) { this.age = age; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
}
