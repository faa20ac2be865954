/*
 * Passes its value unchanged to the Result constructor.
 */
package net.zenviren.common.jdbc.value;

import net.zenviren.common.entity.Result;

/**
 * 插入的返回结果，包括自动生成的id
 */
public class DbIdValue extends Result {

    protected DbIdValue(Object value) {
        super(value);
    }

}
