/*
 * Selects which entity columns an operation covers: either an explicit list, or everything minus
 * exclusions, with an optional value predicate. Build it with all() or of(), then refine it with
 * add, minus and ifTrue; contains checks a field by column name first and then by field name.
 * isAll reports the plain everything case only when neither exclusions nor a predicate were set.
 */
package net.zenviren.common.jdbc;

import java.util.function.Predicate;

import net.zenviren.common.util.LinkedIgnoreCaseMap;

public class ColumnSet {
    /**
     * When true, contains ignores colList entirely and consults only minusColList.
     */
    private boolean all = false;
    /**
     * Only keys matter; values are always null, so each map serves as an ordered set of names.
     */
    private LinkedIgnoreCaseMap<String> colList;
    private LinkedIgnoreCaseMap<String> minusColList;
    private Predicate<Object> predicate;

    private ColumnSet() {
    }

    public static ColumnSet all() {
        ColumnSet cs = new ColumnSet();
        cs.all = true;
        return cs;
    }

    public static ColumnSet of(String... name) {
        ColumnSet cs = new ColumnSet();
        cs.add(name);
        return cs;
    }

    public boolean isAll() {
        return this.all && this.minusColList == null && this.predicate == null;
    }

    /**
     * Also removes the names from colList, so minus after add cancels them; the exclusions
     * themselves are consulted only when all is true.
     */
    public ColumnSet minus(String... name) {
        if (this.minusColList == null) {
            this.minusColList = new LinkedIgnoreCaseMap<>();
        }

        for(int i = 0; i < name.length; ++i) {
            this.minusColList.put(name[i], null);
            if (this.colList != null) {
                this.colList.remove(name[i]);
            }
        }

        return this;
    }

    public ColumnSet add(String... name) {
        if (this.colList == null) {
            this.colList = new LinkedIgnoreCaseMap<>();
        }

        for(int i = 0; i < name.length; ++i) {
            this.colList.put(name[i], null);
        }

        return this;
    }

    /**
     * Replaces any earlier predicate; the last of ifTrue, ifNotNull or ifNotEmpty wins.
     */
    public ColumnSet ifTrue(Predicate<Object> test) {
        this.predicate = test;
        return this;
    }

    public ColumnSet ifNotNull() {
        return this.ifTrue(IAndWhere::isNotNull);
    }

    public ColumnSet ifNotEmpty() {
        return this.ifTrue(IAndWhere::isNotEmpty);
    }

    public Predicate<Object> getPredicate() {
        return this.predicate;
    }

    public boolean contains(PojoFieldConfig fconfig, PojoFieldConfigSet configSet) {
        String cn = fconfig.getColumnName();
        String fn = fconfig.getFieldName();
        // Example: all().minus("user_id") rejects a field whose column or field name is user_id
        // and accepts every other field.
        if (this.all) {
            if (this.minusColList != null) {
                if (this.minusColList.containsKey(cn)) {
                    return false;
                }

                if (this.minusColList.containsKey(fn)) {
                    configSet.getSingleConfigByField(fn);
                    return false;
                }

                return true;
            } else {
                return true;
            }
        } else if (this.colList == null) {
            return false;
        } else if (this.colList.containsKey(cn)) {
            return true;
        } else if (this.colList.containsKey(fn)) {
            configSet.getSingleConfigByField(fn);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks a single name, with no field-name fallback.
     */
    public boolean contains(String column) {
        if (this.all) {
            return this.minusColList != null && this.minusColList.containsKey(column) ? false : true;
        } else if (this.colList == null) {
            return false;
        } else {
            return this.colList.containsKey(column);
        }
    }

    /**
     * Lists ALL, then added names with +, then excluded names with -, each part ending in "; ".
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        if (this.all) {
            sb.append("ALL; ");
        }

        if (this.colList != null) {
            sb.append("+" + this.colList.keySet().toString() + "; ");
        }

        if (this.minusColList != null) {
            sb.append("-" + this.minusColList.keySet().toString() + "; ");
        }

        return sb.toString();
    }
}
