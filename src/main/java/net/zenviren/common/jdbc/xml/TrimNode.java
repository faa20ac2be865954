package net.zenviren.common.jdbc.xml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * trim节点<br>
 * 用于辅助SQL拼接；一般是用于在SQL语句前面或者后面拼接前缀或者后缀<br>
 * trim元素主要有5个属性<br>
 * 
 * 1.prefix: 代表前缀，需要给要拼接的SQL语句前面拼接该前缀；<br>
 * <pre>
 &lt;select id="findByDocName" parameterType="FindDoc" resultType="Doc">
        select * from tb_wendang
        &lt;trim prefix="where">
            &lt;if test="docName!=null and docName != ''">
                and docName like '%${docName}%'
            &lt;/if>
        &lt;/trim>
    &lt;/select>
 </pre>
 * 上述代码表示给内部的SQL语句的动态前面拼接一个where关键字，如果if中的条件成立，那么返回的SQL语句为<br>
 * <pre>
 select * from tb_wendang where docName like %${docName}%
</pre>
 * 但是如果if中的条件不成立，那么返回的SQL语句为<br>
 * 
 * <pre>select * from tb_wendang</pre>
 * 
 * 2.prefixOverrides: 该属性可以覆盖 prefix，即如果属性prefixOverrides 中的内容在trim标签中SQL语句的开头部分出现，则将该内容替换为prefix中的内容；如下所示：
 * <pre>
   &lt;select id="findByDocName" parameterType="FindDoc" resultType="Doc">
        select * from tb_wendang
        &lt;trim prefix="where" prefixOverrides="and | or">
            &lt;if test="docName!=null and docName != ''">
                and docName like '%${docName}%'
            &lt;/if>
        &lt;/trim>
    &lt;/select>
</pre>
 * 
 * 
 * 当and在where之前出现的时候，那么该and将被where替换，最终生成的SQL语句为：<pre>select * from tb_wendang where docName like '%${docName}%'</pre><br>
 * 通过prefixOverrides属性，我们可以省略SQL语句的一些杂碎的判断；如<pre> if test="null!=docName"
 									  where docName like  ..
        else if null!=docKey
                    where docKey like ...</pre>
 * 上述语句的拼接，通过prefix和prefixOverrides可以很轻松的处理掉；
 * 
 * 3.suffix：在SQL语句最后面拼接suffix指定的示例
 * <pre>
 	&lt;select id="findByDocName" parameterType="FindDoc" resultType="Doc">
        select * from tb_wendang
        &lt;trim  suffix="end">
            &lt;if test="docName!=null and docName != ''">
                and docName like '%${docName}%'
            &lt;/if>
        &lt;/trim>
    &lt;/select>
 
 * </pre>
 * <br>
 * 最终的SQL语句为：<br>
 * select * from tb_wendang and docName like  '%${docName}%' end
 * <br>
 * 4.suffixOverrides：类似于prefixOverrides的作用，当suffixOverrides中的内容在SQL语句尾部出现的时候，那么就是用suffix代替suffixOverrides的内容<br>
 * 5.当prefix，suffix都有内容的时候，整个SQL语句在拼接prefix，suffix时，还需要在SQL语句之前和之后增加一个空格；<br>
 * 6.当prefixOverrides和suffixOverrides都有内容的时候，那么prefixOverrides和suffixOverrides具有相同的权重，等于允许两者都替换；<br>
 *
 */
public class TrimNode extends XmlSqlNode{
	private String prefix;
	private String prefixOverrides;
	private List<String> prefixOverrideList;
	private String suffix;
	private String suffixOverrides;
	private List<String> suffixOverrideList;
	
	public String getPrefix() {
		return prefix;
	}
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	public String getPrefixOverrides() {
		return prefixOverrides;
	}
	public void setPrefixOverrides(String prefixOverrides) {
		this.prefixOverrides = prefixOverrides;
		// The parsed list is rebuilt on every set, keeping it in step with the raw string.
		this.prefixOverrideList=parseOverrides(prefixOverrides);
	}
	public String getSuffix() {
		return suffix;
	}
	
	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}
	public String getSuffixOverrides() {
		return suffixOverrides;
	}
	public void setSuffixOverrides(String suffixOverrides) {
		this.suffixOverrides = suffixOverrides;
		// Same as for the prefix: the list always reflects the latest raw value.
		this.suffixOverrideList=parseOverrides(suffixOverrides);
	}
	
	public List<String> getPrefixOverrideList() {
		return prefixOverrideList;
	}
	
	public List<String> getSuffixOverrideList() {
		return suffixOverrideList;
	}

	/**
	 * Splits on "|" and trims each piece, dropping empty pieces. Example: "and | or" gives
	 * ["and","or"]. Returns null, not an empty list, for null, blank or all-empty input, which is
	 * why callers check for null.
	 */
	private List<String> parseOverrides(String overrides){
		if(overrides!=null){
			overrides=overrides.trim();
			if(overrides.length()>0){
				List<String> list=new ArrayList<String>();
				String[] s=overrides.split("\\|");
				for(String ss:s){
					ss=ss.trim();
					if(ss.length()>0){
						list.add(ss);
					}
				}
				
				if(list.size()>0){
					return list;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Order matters: trim first, then strip at most one prefix override and at most one suffix
	 * override, then pad with spaces, then add prefix and suffix. Null input gives "" without any
	 * prefix or suffix.
	 */
	public String buildSql(String sql){
		if(sql==null)return "";
		
		sql=sql.trim();
		
		if(prefixOverrideList!=null){
			for(String s:prefixOverrideList){
				// Matching is case-sensitive, and a word override matches only a whole word, so
				// "or" does not match the start of "order". Only the first matching entry in list
				// order is removed.
				if(sql.startsWith(s) && !splitsWord(sql, s.length())){
					sql=sql.substring(s.length());
					break;
				}
			}
		}
		
		if(suffixOverrideList!=null){
			for(String s:suffixOverrideList){
				// Checked against the text left after prefix stripping; only the first matching
				// entry is removed.
				if(sql.endsWith(s) && !splitsWord(sql, sql.length()-s.length())){
					sql=sql.substring(0,sql.length()-s.length());
					break;
				}
			}
		}
		
		// The padding keeps prefix and suffix from fusing with the body. Example: prefix "where"
		// and body "and a=1" with override "and" give "where a=1 ".
		sql=" "+sql+" ";
		
		if(this.prefix!=null){
			sql=this.prefix+sql;
		}
		
		if(this.suffix!=null){
			sql=sql+this.suffix;
		}
		
		return sql;
	}

	// True when the characters on both sides of index at belong to one word, as at 2 in "order".
	private static boolean splitsWord(String sql, int at){
		return at>0 && at<sql.length() && Character.isJavaIdentifierPart(sql.charAt(at-1)) && Character.isJavaIdentifierPart(sql.charAt(at));
	}
}
