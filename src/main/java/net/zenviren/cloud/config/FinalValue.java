/*
 * Pairs a resolved property string with the name of the resource that supplied it.
 * RefreshValueBeansMgr gets one per matching field from the properties manager and hands it to
 * that field. Both values are mutable and may be null, and toString prints null as null inside the
 * quotes.
 */
package net.zenviren.cloud.config;

/**
 * 最终换算出一个value值
 * 如：这里有一个value的情况，1：可能在application.properties中被替换了；2、也可能在recources中。
 * 如果第1中情况没有，则以后面的为准。
 */
public class FinalValue {
    //最终的值
    private String value;
    //值所在的资源名
    private String valueResName;

    public FinalValue(String value, String valueResName) {
        this.value = value;
        this.valueResName = valueResName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValueResName() {
        return valueResName;
    }

    public void setValueResName(String valueResName) {
        this.valueResName = valueResName;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("{");
        sb.append("value='").append(value).append('\'');
        sb.append(", valueResName='").append(valueResName).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
