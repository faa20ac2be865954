/*
 * Describes one bound SQL parameter: its value, the DbColumnConfig used to bind it, whether it
 * came from a named reference, and an array flag. The private constructor derives the column type
 * in a set order. An explicit type wins; otherwise a ColumnTypeValue wrapper supplies its type and
 * format and is unwrapped. Failing that, null binds as String, InValue and collections use their
 * first element, and anything else uses its class. The static helpers check and unwrap values
 * meant for IN conditions.
 */
package net.zenviren.common.jdbc;

import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;

import net.zenviren.common.jdbc.value.ColumnTypeValue;
import net.zenviren.common.jdbc.value.InValue;
import net.zenviren.common.util.TimeUtil;

public class ParamValueInfo {

    private boolean isFromRefName; //是否是引用的占位符
    private Object value;
    private DbColumnConfig columnConfig;
    private boolean setArrayFlag = false;

    /**
     * Takes the column config as given, with no type inference and no ColumnTypeValue unwrapping.
     */
    ParamValueInfo(boolean isFromRefName, Object value, DbColumnConfig fieldConfig){
        this.isFromRefName = isFromRefName;
        this.value = value;
        this.columnConfig = fieldConfig;
    }

    ParamValueInfo(Object value){
        // Passes no type and no format, so both are inferred from the value.
        this(false, value, null, null);
    }

    ParamValueInfo(Object value, DbColumn.ColumnType columnType, TimeUtil.FmtType fmtType){
        this(false, value, columnType, fmtType);
    }

    /**
     * Example: a plain List of Integers gets its type from Integer.class through its first
     * element. A null value is bound as String.
     */
    private ParamValueInfo(boolean isFromRefName, Object orgv, DbColumn.ColumnType columnType, TimeUtil.FmtType fmtType){
        this.isFromRefName = isFromRefName;
        ColumnTypeValue ctv = null;
        if(orgv instanceof ColumnTypeValue){
            ctv = (ColumnTypeValue)orgv;
        }
        if(ctv == null){
            value = orgv;
        }else {
            value = ctv.getValue();
        }
        columnConfig = new DbColumnConfig();
        if(columnType == null){
            if(value == null){
                columnConfig.setColumnType(DbColumn.ColumnType.String);
            }else if(ctv != null) {
                columnConfig.setColumnType(ctv.getColumnType());
            }else if(value instanceof InValue){
                InValue inv = (InValue)value;
                setCollectionColumnType(columnConfig, inv.getValueList());
            }else if(value instanceof Collection){
                Collection inv = (Collection)value;
                setCollectionColumnType(columnConfig, inv);
            }else {
                columnConfig.setColumnTypeByClassType(value.getClass());
            }
        }else{
            columnConfig.setColumnType(columnType);
        }
        // An explicitly passed format takes precedence over the wrapper's own format.
        if(fmtType == null && ctv != null){
            fmtType = ctv.getFmtType();
        }
        if(fmtType != null){
            columnConfig.setFmtType(fmtType);
        }
    }

    /**
     * Only the first element is inspected. An empty collection falls back to the String type, and
     * a null collection throws NullPointerException with the given message.
     */
    private void setCollectionColumnType(DbColumnConfig columnConfig, Collection invalues){
        Objects.requireNonNull(invalues, "setCollectionColumnType requires collection should not be null.");
        if(invalues.size() > 0){
            Iterator iter = invalues.iterator();
            if(iter.hasNext()){
                Object ov = iter.next();
                if(ov instanceof ColumnTypeValue){
                    ColumnTypeValue ctv = (ColumnTypeValue)ov;
                    columnConfig.setColumnType(ctv.getColumnType());
                    if(ctv.getFmtType() != null){
                        columnConfig.setFmtType(ctv.getFmtType());
                    }
                }else {
                    columnConfig.setColumnTypeByClassType(ov.getClass());
                }
            }
        }else{
            columnConfig.setColumnTypeByClassType(String.class);
        }
    }

    void setValue(Object value) {
        this.value = value;
    }

    boolean isFromRefName() {
        return isFromRefName;
    }

    //对In的值的一些处理
    public static void checkIsInValue(Object value) throws Exception{
        if(value == null){
            return;
        }
        if(value instanceof InValue){
            return;
        }
        if(value instanceof Collection){
            return;
        }
        throw new Exception("In的值必须为InValue类型或者Collection类型! value="+value);
    }

    /**
     * InValue is unwrapped to its value list and anything else is cast. A value that is neither
     * type throws ClassCastException, so checkIsInValue should pass first.
     */
    public static Collection getAsInValue(Object value){
        if(value == null){
            return null;
        }
        if(value instanceof InValue){
            return ((InValue)value).getValueList();
        }
        return (Collection)value;
    }

    public Collection getAsInValue(){
        return ParamValueInfo.getAsInValue(value);
    }


    public Object getValue() {
        return value;
    }


    public DbColumnConfig getColumnConfig() {
        return columnConfig;
    }


    public boolean isSetArrayFlag() {
        return setArrayFlag;
    }


    public void setSetArrayFlag(boolean setArrayFlag) {
        this.setArrayFlag = setArrayFlag;
    }

}
