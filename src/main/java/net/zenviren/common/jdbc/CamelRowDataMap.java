/*
 * Row map whose keys are lowercased and then converted by CamelCaseUtil.underlineToCamel on every
 * put, putIfAbsent and putAll.
 */
package net.zenviren.common.jdbc;

import java.util.Map;

import net.zenviren.common.el.CamelCaseUtil;
import net.zenviren.common.util.LinkedIgnoreCaseMap;

public class CamelRowDataMap extends LinkedIgnoreCaseMap<Object> implements IRowDataMap<Object> {
    private static final long serialVersionUID = 1L;

    public CamelRowDataMap() {
    }

    protected String changeKey(String key) {
        if (key != null) {
            // Lowercasing first means upper-case column labels reach the conversion in one case;
            // null keys pass through unchanged.
            key = key.toLowerCase();
            key = CamelCaseUtil.underlineToCamel(key);
        }

        return key;
    }

    public Object putIfAbsent(String key, Object value) {
        return super.putIfAbsent(this.changeKey(key), value);
    }

    public Object put(String key, Object value) {
        return super.put(this.changeKey(key), value);
    }

    public void putAll(Map<? extends String, ? extends Object> map) {
        // Routes each entry through put so every incoming key is converted as well.
        map.forEach((k, v) -> {
            this.put(k, v);
        });
    }
}
