/*
 * Immutable named reference that typed values hold in place of a literal when built through
 * ofRefValue.
 */
package net.zenviren.common.jdbc.value;

public class RefValue {
    private String name;

    private RefValue(String name){
        this.name = name;
    }

    public static RefValue of(String name){
        return new RefValue(name);
    }

    public String getName(){
        return name;
    }
}
