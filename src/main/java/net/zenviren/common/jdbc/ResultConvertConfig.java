/*
 * Set once in the constructor and exposed only through getters, with no setters. It names a source
 * field, a target field and the IResultConvert applied between them.
 */
package net.zenviren.common.jdbc;

import net.zenviren.common.jdbc.convert.IResultConvert;

/**
 * 查询结果的转换配置：fromField的值经convert转换后写入toField
 */
public class ResultConvertConfig {
    private String fromField;
    private String toField;
    private IResultConvert convert;

    public ResultConvertConfig(String fromField, String toField, IResultConvert convert) {
        this.fromField = fromField;
        this.toField = toField;
        this.convert = convert;
    }

    public String getFromField() {
        return fromField;
    }

    public String getToField() {
        return toField;
    }

    public IResultConvert getConvert() {
        return convert;
    }
}
