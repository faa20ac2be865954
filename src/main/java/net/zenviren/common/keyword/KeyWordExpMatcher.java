/*
 * Indexes keyword expressions by the keywords they contain and picks the best expression a text
 * satisfies. Adding an expression makes it parse itself and call putWordMap for each keyword,
 * which feeds KeyWordMatcher. matcherExp finds the keywords in a text, gathers the expressions
 * using them, keeps those whose every group is hit, and returns the one with the highest priority
 * or null.
 */
package net.zenviren.common.keyword;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * 关键字表达式匹配器
 *
 */
public class KeyWordExpMatcher {
	private KeyWordMatcher kwmatcher = new KeyWordMatcher();
	private Map<String,Map<String,KeyWordExpression>> wordMap = new HashMap<>();
	void putWordMap(String keyword, KeyWordExpression exp) {
		// Registers a keyword with the scanner only the first time it is seen; an expression with
		// the same text is stored once per keyword.
		Map<String, KeyWordExpression> expmap = wordMap.get(keyword);
		if(expmap == null) {
			expmap = new HashMap<>();
			wordMap.put(keyword, expmap);
			kwmatcher.addKeyWord(keyword);// 添加关键字
		}
		if(!expmap.containsKey(exp.getExpstr())){
			expmap.put(exp.getExpstr(), exp);
		}
	}
	/**
	 * 添加表达式
	 * @param exp
	 */
	public void addKeyWordExpression(KeyWordExpression exp) {
		exp.parse(this);
	}
	/**
	 * 找出满足优先级的表达式，若有一句满足找到返回，若都不满足返回null
	 * @param msgContent
	 * @return
	 */
	public KeyWordExpression matcherExp(String msgContent) {
		// 找出所有关键字
		Set<String> findset = kwmatcher.findAllKeyWordSet(msgContent);
		// 找出所有可能表达式
		Set<KeyWordExpression> unicodeset = new HashSet<>();
		for(String find : findset) {
			Map<String,KeyWordExpression> expmap = wordMap.get(find);
			for(KeyWordExpression exp : expmap.values()) {
				unicodeset.add(exp);
			}
		}
		// 按优先级降序
		TreeSet<KeyWordExpression> orderSet = new TreeSet<>(new Comparator<KeyWordExpression>() {
			@Override
			public int compare(KeyWordExpression o1, KeyWordExpression o2) {
				// Distinct expressions with equal priority never compare as 0, so both are kept
				// and their order follows HashSet iteration.
				if(o1.getExpstr().equals(o2.getExpstr()))return 0;
				if(o1.getPriority()>o2.getPriority())return -1;
				return 1;
			}
		});
		// 按优先级移除不匹配的表达式
		for(KeyWordExpression exp:unicodeset) {
			if(exp.isMatcher(findset))orderSet.add(exp);
		}
		// 取第1个,如果有
		if(orderSet.size()>0)return orderSet.first();
		return null;
	}
	
	
}
