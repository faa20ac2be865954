/*
 * Checks the reflection and conversion helpers: map-to-bean conversion with type coercion, dotted
 * and indexed property paths on beans and Mongo documents, SpEL with root maps and variables, and
 * string, enum and case conversion. The nested Person type with an inherited id lets the paths
 * cross objects, lists and superclass properties.
 */
package net.zenviren.common.el;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import net.zenviren.common.jdbc.DbColumn;
import net.zenviren.common.jdbc.DbEnumValue;
import net.zenviren.common.mongo.MongoHelper;

class ElTest {

    /**
     * Keeps id in a superclass so the conversions must also see inherited properties.
     */
    public static class Base {
        private Long id;
        public Long getId() { return id; }
        public void setId(Long id) { this.id = id; }
    }

    public static class Person extends Base {
        private String name;
        private int age;
        private Person friend;
        private List<String> tags;
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public int getAge() { return age; }
        public void setAge(int age) { this.age = age; }
        public Person getFriend() { return friend; }
        public void setFriend(Person friend) { this.friend = friend; }
        public List<String> getTags() { return tags; }
        public void setTags(List<String> tags) { this.tags = tags; }
    }

    enum Color { RED, GREEN }

    enum Level {
        LOW("l"), HIGH("h");
        private final String code;
        Level(String code) { this.code = code; }
        @DbEnumValue
        public String getCode() { return code; }
    }

    @Test
    void mapConvertBothWays() {
        Map<String, Object> m = new HashMap<>();
        m.put("id", 7);
        m.put("name", "ann");
        // A String for an int field and an Integer for a Long field check that values are coerced
        // to the property type.
        m.put("age", "12");
        Person p = MapConvert.mapToObject(m, Person.class);
        assertEquals(7L, p.getId());
        assertEquals(12, p.getAge());
        Map<String, Object> back = MapConvert.objectToMap(p);
        assertEquals("ann", back.get("name"));
        assertEquals(7L, back.get("id"));
        // objectToMap keeps null properties as keys, while the IfNotNull variant leaves friend
        // out.
        assertTrue(back.containsKey("friend"));
        assertFalse(MapConvert.objectToMapIfNotNull(p).containsKey("friend"));
    }

    @Test
    void expressionGetAndSetByPath() throws Exception {
        Person p = new Person();
        p.setFriend(new Person());
        p.setTags(new ArrayList<>(List.of("a", "b")));
        assertTrue(Expression.setValue("friend.name", p, "bob", false));
        assertTrue(Expression.setValue("friend.age", p, "41", false));
        assertEquals("bob", Expression.getValue("friend.name", p, false).get());
        assertEquals(41, p.getFriend().getAge());
        assertEquals("b", Expression.getValue("tags[1]", p, false).get());
        // With the last flag true, a null step or an unknown property yields null instead of an
        // error; with it false, the unknown property throws.
        assertNull(Expression.getValue("friend.friend.name", p, true));
        assertNull(Expression.getValue("nothing", p, true));
        assertThrows(Exception.class, () -> Expression.getValue("nothing", p, false));
        // A null leaf still returns a holder, and the holder's value is null.
        assertTrue(Expression.getValue("friend.tags", p, false).get() == null);
    }

    @Test
    void mongoHelperPaths() {
        Document d = new Document("user", new Document("name", "ann").append("age", 3).append("list", List.of(new Document("x", 1))));
        assertEquals("ann", MongoHelper.getString(d, "user.name", null));
        assertEquals(3, MongoHelper.getInt(d, "user.age", 0));
        assertEquals(9, MongoHelper.getInt(d, "user.none", 9));
        assertEquals(1, MongoHelper.getInt(d, "user.list[0].x", 0));
        assertEquals(1, MongoHelper.getList(d, "user.list", null).size());
    }

    @Test
    void spelWithVariables() {
        SpEL el = SpEL.build(Map.of("a", 2)).setVariable("b", 3);
        // Keys of the root map are read as ['a'] and variables as #b, so the result is 2 × 3 = 6.
        assertEquals(6, el.getValue("['a'] * #b"));
        assertEquals("x-3", SpEL.build().setVariables(Map.of("v", 3)).getValue(String.class, "'x-' + #v"));
    }

    @Test
    void stringEnumAndCaseConversions() throws Exception {
        assertEquals(5L, StringConvert.stringConvert("5", Long.class));
        // An empty string becomes 0 for a primitive int, and enum names match regardless of case.
        assertEquals(0, StringConvert.stringConvert("", int.class));
        assertEquals(new BigDecimal("12.50"), StringConvert.stringConvert("12.50", BigDecimal.class));
        assertEquals(LocalDate.of(2024, 1, 31), StringConvert.stringConvert("2024-01-31", LocalDate.class));
        assertEquals(Color.GREEN, StringConvert.stringConvert("green", Color.class));
        assertThrows(Exception.class, () -> StringConvert.stringConvert("x", Object.class));

        // Color has no @DbEnumValue, so its ordinal is used: "1" maps to GREEN, and GREEN is
        // stored as 1 in an Int column but as its name in a String column.
        assertEquals(Color.GREEN, DbEnumValueConvert.fromDbValue("1", Color.class));
        assertEquals(1, DbEnumValueConvert.toDbValue(Color.GREEN, DbColumn.ColumnType.Int));
        assertEquals("GREEN", DbEnumValueConvert.toDbValue(Color.GREEN, DbColumn.ColumnType.String));
        assertEquals("h", DbEnumValueConvert.toDbValue(Level.HIGH, DbColumn.ColumnType.String));
        // For Level the code is matched ignoring case, and the constant name does not match.
        assertEquals(Level.HIGH, DbEnumValueConvert.fromDbValue("H", Level.class));
        assertNull(DbEnumValueConvert.fromDbValue("HIGH", Level.class));

        assertEquals("user_name_id", CamelCaseUtil.camelToUnderline("userNameId"));
        assertEquals("userNameId", CamelCaseUtil.underlineToCamel("user_name_id"));
    }
}
