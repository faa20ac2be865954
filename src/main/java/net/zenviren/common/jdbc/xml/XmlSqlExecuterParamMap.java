package net.zenviren.common.jdbc.xml;

import java.util.HashMap;

/**
 * sql执行时参数Map集合，为了方法实现重载，此子类为空<br>
 * 若为Map，则被当成Where部分替换内容<br>
 * 若为XmlSqlExecuterParamMap实例，则被当成一个搜寻上下文使用<br>
 * 
 *
 */
public class XmlSqlExecuterParamMap<K,V> extends HashMap<K,V>{
	
}
