/*
 * Gathers values into a mutable list, from varargs or a collection through the of factories. add
 * appends more while keeping order and duplicates.
 */
package net.zenviren.common.jdbc.value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class InValue<T> {

    private List<T> list = new ArrayList<>();

    private InValue() {
    }

    /**
     * Returns the live list, so changes a caller makes to it are seen here.
     */
    public List<T> getValueList() {
        return list;
    }

    public void add(T... vs) {
        for (T v : vs) {
            list.add(v);
        }
    }

    @SafeVarargs
    public static <T> InValue<T> of(T... vs) {
        InValue<T> inv = new InValue<>();
        inv.add(vs);

        return inv;
    }

    public static <T> InValue<T> of(Collection<T> list) {
        InValue<T> v = new InValue<>();
        v.list.addAll(list);

        return v;
    }
}
