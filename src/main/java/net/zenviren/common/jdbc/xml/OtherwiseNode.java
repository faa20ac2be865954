package net.zenviren.common.jdbc.xml;

/**
 * Otherwise节点<br>
 * choose中的otherwise元素<br>
 * 与<when>类似,不同的地方是它不需要属性,当test中所有的条件都不满足时则执行<otherwise></otherwise>中的sql片段.类似于Java 中的default.
 * 
 *
 */
public class OtherwiseNode extends XmlSqlNode{

}
