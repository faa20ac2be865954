package net.zenviren.common.jdbc.xml;

/**
 * choose节点<br>
 * choose元素相当于Java 中的switch语句<br>
 * 一般与<when>和 <otherwise>一起使用<br>
 * SQL如下:<br>
 * <pre>
&lt;<select id="selectActiveBlog" parameterType="Blog" resultMap="blogResult">
    SELECT * FROM BLOG WHERE state = ‘ACTIVE’
    &lt;choose>
    &lt;when test="title != null">
    AND title like #{title}
    &lt;/when>
    &lt;when test="author != null">	
    AND author_name like #{author.name}
    &lt;/when>
    &lt;otherwise>
    AND featured = 1
    &lt;/otherwise>
    &lt;/choose>
&lt;/select>
</pre>
 *
 */
public class ChooseNode extends XmlSqlNode{

}
