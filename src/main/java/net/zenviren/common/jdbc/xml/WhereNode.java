package net.zenviren.common.jdbc.xml;

/**
 * where节点<br>
 * where用于辅助处理where子语句片段;以便SQL拼接更加方便<br>
 * 
 * &lt;select id="findByDocName" parameterType="FindDoc" resultType="Doc"><br>
	&lt;bind name="docName" value="'%'+_parameter.docName+'%'"/><br>
	select * from tb_wendang<br>
	&lt;where>doc_name like #{docName} &lt;/where><br>
&lt;/select><br>

mysql中slqId为findByDocName的语句将变为：<br>
select * from tb_wendang where doc_name like '%wen%'<br>

但是如果docName为空，或者null，之前的动态SQL默认是书写成这样<br>子：select * from tb_wendang where <br>
而where处理后，就会将where多余进行了，变为：<br>select * from tb_wendang<br>

所以这就是where的功能，其中where可以省略，也可以不省略<br>

需要注意的是where子语句参数必须为_parameter，否则将无法处理
 *
 */
public class WhereNode extends XmlSqlNode{

}
