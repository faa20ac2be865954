/*
 * Describes a set of names in one of two modes: all() accepts every name except those later passed
 * to minus, while of() accepts only the names added. contains answers membership for either mode,
 * and the static sort helpers order name arrays alphabetically.
 */
package net.zenviren.cloud.http;

import java.util.Arrays;
import java.util.Collection;

import net.zenviren.common.util.LinkedIgnoreCaseMap;

public class NameSet {
	private boolean all=false;
	private LinkedIgnoreCaseMap<String> colList;
	private LinkedIgnoreCaseMap<String> minusColList;
	
	private NameSet() {
	}
	
	public static String[] sort(String... names) {
		// Sorts the given array in place and returns that same array.
		Arrays.sort(names);
		return names;
	}
	
	public static String[] sort(Collection<String> names) {
		return sort(names.toArray(new String[0]));
	}
	
	/**
	 * 全部列均可以使用
	 * @return
	 */
	public static NameSet all() {
		NameSet set=new NameSet();
		set.all=true;
		return set;
	}
	
	/**
	 * 包含name中列可以使用
	 * @param name
	 * @return
	 */
	public static NameSet of(String... name) {
		NameSet set=new NameSet();
		set.add(name);
		return set;
	}

	/**
	 * 用于在all方式时，排除某些列
	 * @param name
	 * @return
	 */
	public NameSet minus(String... name) {
		if(minusColList==null) minusColList=new LinkedIgnoreCaseMap<String>();
		for(int i=0;i<name.length;i++) {
			minusColList.put(name[i],null);
			// Removing from colList as well means that, in of() mode, a name that was added and
			// then subtracted is no longer contained.
			if(this.colList!=null) this.colList.remove(name[i]);
		}
		return this;
	}
	
	/**
	 * 用于在of方式时，累加名称
	 * @param name
	 * @return
	 */
	public NameSet add(String... name) {
		if(colList==null) colList=new LinkedIgnoreCaseMap<String>();
		for(int i=0;i<name.length;i++) {
			colList.put(name[i],null);
		}
		return this;
	}
	
	/**
	 * 是否包含指定的字段，如果是排除模式，则name必须不在排除名单中才会返回true
	 * @param name 指定字段名称
	 * @return 
	 */
	public boolean contains(String name) {
		// In all mode colList is ignored, so add has no effect; e.g. all().minus("id") contains
		// "name" but not "id".
		if(all) {
			if(minusColList!=null && minusColList.containsKey(name)) return false;
			else return true;
		}
		else {
			if(colList==null) return false;
			return colList.containsKey(name);
		}
	}
	
	@Override
	public String toString() {
		StringBuffer sb=new StringBuffer();
		if(all) sb.append("ALL; ");
		if(colList!=null) sb.append("+"+colList.toString()+"; ");
		if(minusColList!=null) sb.append("-"+minusColList.toString()+"; ");
		return sb.toString();
	}
}
