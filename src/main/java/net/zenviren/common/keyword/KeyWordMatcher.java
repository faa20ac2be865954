/*
 * Finds which registered keywords occur in a text. With up to 30 keywords it calls indexOf for
 * each one; once a 31st is added it switches permanently to walking a character trie from every
 * start position. The trie is built on every addKeyWord in either mode, so the switch needs no
 * rebuild.
 */
package net.zenviren.common.keyword;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 文字内容匹配,不超过30个匹配关键字用index，否则用进度匹配查找
 */
public class KeyWordMatcher {
    /**
     * Trie key marking that the characters on the path so far form a whole keyword.
     */
    private final char END = (char) 0;
    private boolean useIndexMode = true;// 关键字大于30个使用非索引模式
    private Collection<String> kwlist = new ArrayList<>();// 所有关键字列表
    /**
     * Nested trie: each level maps a character to the next level, with END present where a keyword
     * ends, e.g. "ab" and "abc" share the a and b levels.
     */
    private Map<Character, Map> keymap = new HashMap<>();// 关键字匹配map key=关键字（链） values=内容为adc>>effff (effff代表结束，用char（0）表示） 或者为map则继续
    
    public void addKeyWordList(Collection<String> addlist) {
    	for(String kw:addlist)addKeyWord(kw);
    }
    public void addKeyWord(String kw){
    	if(kw==null)return;
    	kw = kw.trim();
        if(kw.length() == 0)return;
        // Keywords are trimmed and kept in a list, so a keyword added twice appears twice here and
        // can be reported twice by findAllKeyWordList in index mode.
        kwlist.add(kw);
        if(kwlist.size()>30)useIndexMode = false;
        char[] charr = kw.toCharArray();
        Map<Character,Map> nowmap = keymap;
        for (int k = 0; k < charr.length; k++) {
            char ch = charr[k];
            Map<Character,Map> next = nowmap.get(ch);
            if (next == null) {
                next = new HashMap<>();
                nowmap.put(ch, next);
            }
            if (k == charr.length - 1) {
                next.put(END, null);// 0表示结束
                break;
            }
            nowmap = next;
        }
    }
    /**
     * 查找所有关键字
     * @param text
     * @return
     */
    public List<String> findAllKeyWordList(String text){
    	List<String> list = new ArrayList<>();
    	findAllKeyWord(text,list);
    	return list;
    }
    /**
     * 查找所有关键字
     * @param text
     * @return
     */
    public Set<String> findAllKeyWordSet(String text){
    	Set<String> list = new HashSet<>();
    	findAllKeyWord(text,list);
    	return list;
    }
    /**
     * 查找所有关键字
     * @param text 待匹配的文字文本
     * @param list 找到的关键字加入此集合
     */
    public void findAllKeyWord(String text,Collection<String> list) {
    	if(text!=null) {
            // Index mode reports keywords in insertion order; trie mode reports them by start
            // position, once per occurrence in list output.
            if(useIndexMode) {
            	for(String kw:kwlist) {
            		if(text.indexOf(kw)!=-1)list.add(kw);
            	}
            }else {
            	StringBuffer sb = new StringBuffer();
                for (int i = 0; i < text.length(); i++) {
                	// 从表达式匹配当前是否匹配
                	sb.delete(0, sb.length());
                    // sb is cleared so it holds only the path walked from this start.
                    checkAllKeyWord(i, text, keymap, sb,list);
                }
            }
    	}
    }
    /**
     * 查找1个关键字
     * @param text 待匹配的文字文本
     * @return 关键字，如果没有匹配则返回null
     */
    public String findKeyWord(String text) {
    	if(text==null)return null;
    	// Index mode returns the first registered keyword found anywhere in the text, while trie
    	// mode returns the shortest keyword at the earliest start; with keywords "b" then "ab" and
    	// text "ab", index mode gives "b" and trie mode gives "ab".
    	if(useIndexMode) {
    		for(String kw:kwlist) {
    			if(text.indexOf(kw)!=-1)return kw;
    		}
    		return null;
    	}else {
    		StringBuffer sb = new StringBuffer();
            for (int i = 0; i < text.length(); i++) {
            	sb.delete(0, sb.length());
                boolean b = checkKeyWord(i, text, keymap,sb);
                if (b)return sb.toString();
            }
            return null;
    	}
    }
    
    private boolean checkKeyWord(int begin, String text, Map<Character,Map> nowmap,StringBuffer sb) {
        for (int i = begin; i < text.length(); i++) {
            char ch = text.charAt(i);
            Map<Character,Map> next = nowmap.get(ch);
            if (next == null)return false;
            sb.append(ch);
            // Stops at the first keyword end, so with "早" and "早上好" registered only "早" is
            // returned for that start.
            if (next.containsKey(END))return true;
            nowmap = next;
        }
        return false;
    }
    private void checkAllKeyWord(int begin, String text, Map<Character,Map> nowmap,StringBuffer sb,Collection<String> list) {
        for (int i = begin; i < text.length(); i++) {
            char ch = text.charAt(i);
            Map<Character,Map> next = nowmap.get(ch);
            if (next == null)return;
            sb.append(ch);
            // Keeps walking after a keyword ends, so "早上好" in the text yields both "早" and "早上好"
            // from one start.
            if (next.containsKey(END))list.add(sb.toString());
            nowmap = next;
        }
    }
    
}
