/*
 * Decides whether a class counts as a simple value type, which the mapper proxy uses to choose how
 * to bind a parameter and how to read a return value.
 */
package net.zenviren.cloud.jdbc.mapper;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import net.zenviren.common.el.StringConvert;

public class MapperConst {

    /**
     * The simple types, primitives among them, beside those StringConvert supports.
     */
    private static Set<Class> sampleTypeClassSet = new HashSet<>();
    static {
        // Primitives are listed because reflected parameter and return types report int.class and
        // the like, not their wrappers.
        sampleTypeClassSet.add(byte.class);
        sampleTypeClassSet.add(short.class);
        sampleTypeClassSet.add(char.class);
        sampleTypeClassSet.add(int.class);
        sampleTypeClassSet.add(long.class);
        sampleTypeClassSet.add(double.class);
        sampleTypeClassSet.add(float.class);
        sampleTypeClassSet.add(boolean.class);

        sampleTypeClassSet.add(Byte.class);
        sampleTypeClassSet.add(Short.class);
        sampleTypeClassSet.add(Integer.class);
        sampleTypeClassSet.add(Character.class);
        sampleTypeClassSet.add(Double.class);
        sampleTypeClassSet.add(Long.class);
        sampleTypeClassSet.add(Float.class);
        sampleTypeClassSet.add(Boolean.class);

        sampleTypeClassSet.add(String.class);

        //其他能支持字符串类型自动转换的类型（StringConvert）
        sampleTypeClassSet.add(BigDecimal.class);
        sampleTypeClassSet.add(Date.class);
        sampleTypeClassSet.add(LocalDateTime.class);
        sampleTypeClassSet.add(LocalDate.class);
        sampleTypeClassSet.add(LocalTime.class);
        sampleTypeClassSet.add(Calendar.class);
    }

    /**
     * True for the listed primitives, wrappers, String, BigDecimal and date-time types, or for any
     * class StringConvert reports as supported; e.g. int.class and LocalDate.class qualify, but a
     * bean class does not unless StringConvert accepts it.
     */
    public static boolean isSampleTypeClass(Class cls) {
        return sampleTypeClassSet.contains(cls) || StringConvert.isSupportObjectType(cls);
    }

}
