/*
 * Holds one keyword expression: parse turns its text into AND groups of OR keywords and registers
 * each keyword with a KeyWordExpMatcher, and isMatcher checks a set of found keywords against
 * those groups. Equality and hash use only the expression text, not the priority.
 */
package net.zenviren.common.keyword;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 关键字表达式<br>
 * 表达式说明：<br>
 * 1.&连接表示且<br>
 * 2.|连接表示或<br>
 * 如 ：应付帐款|应收帐款&(你好|您好|你们好)&(早|早上好|下午好)，表示当同时满足以下条件1、条件2和条件3时才认为是此关键字组匹配
 * 条件1(或者关系):应付帐款或者应收帐款;条件2(或者关系):包含关键字”你好”或者”您好”或者”你们好” ;条件3:(或者关系):包含关键字”早”或者”早上好”或者”下午好”
 */
public class KeyWordExpression {
	/**
	 * One set of alternative keywords for each non-empty &-separated part, in order.
	 */
	private List<Set<String>> analyseList = new ArrayList<>();
	private String expstr = null;
	private int priority;
	/**
	 * Maps each keyword to the indexes of the groups that contain it, e.g. "a|b&(b|c)" maps b to
	 * [0,1].
	 */
	private Map<String,List<Integer>> indexMap = new HashMap<>();
	public KeyWordExpression(String exp,int priority) {
		expstr = exp;
		this.priority = priority;
	}
	public String getExpstr() {return expstr;}
	public int getPriority() {return priority;}
	/**
	 * 解析表达式
	 * @param groupMatcher
	 */
	void parse(KeyWordExpMatcher groupMatcher){
		String[] andarr = expstr.split("&");// 优先级 |比 & 高
		int index = 0;
		for(String ands:andarr) {
			// 去掉括号
			ands = ands.replace("(", "").replace(")", "").trim();
			if(ands.length()>0) {
				Set<String> orset = new HashSet<>();
				String[] orarr = ands.split("\\|");
				for(String ors : orarr) {
					ors = ors.trim();
					if(ors.length()>0) {
						// 加入或集合
						orset.add(ors);
						// 给匹配器添加关键字并关联到自身
						groupMatcher.putWordMap(ors, this);
						// 添加到indexMap
						List<Integer> ilist = indexMap.get(ors);
						if(ilist==null) {
							ilist = new ArrayList<>();
							indexMap.put(ors, ilist);
						}
						ilist.add(index);
					}
				}
				// 添加到分析列表
				analyseList.add(orset);
				index ++;
			}
		}
	}
	/**
	 * 是否可匹配，若有一组不满足条件就不匹配
	 * @param kwset
	 * @return
	 */
	boolean isMatcher(Set<String> kwset) {
		// Matches when the found keywords together hit every group: for "a|b&c|d", {b,d} covers
		// groups 0 and 1 and matches, {a,b} covers only 0 and fails. An expression with no groups
		// always matches.
		Set<Integer> indexset = new HashSet<>();
		for(String kw:kwset) {
			List<Integer> list = indexMap.get(kw);
			if(list!=null) {
				indexset.addAll(list);
			}
		}
		for(int i=0;i<analyseList.size();i++) {
			if(!indexset.contains(i)) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public String toString() {
		return expstr;
	}
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof KeyWordExpression) {
			return expstr.equals(((KeyWordExpression)obj).getExpstr());
		}else {
			return false;
		}
	}
	@Override
	public int hashCode() {
		return expstr.hashCode();
	}
	
	
}
