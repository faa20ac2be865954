/*
 * Iteration helpers that wrap any exception thrown while iterating or from the callback in a
 * BubbleRunTimeException. splitLoop passes a collection, or a map's entry set, to a consumer in
 * batches of a fixed size. loopList and loopMap let the callback stop the loop or remove the
 * current element through the returned LoopControl.
 */
package net.zenviren.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.zenviren.common.exception.BubbleRunTimeException;
import net.zenviren.common.function.LoopBiConsumer;
import net.zenviren.common.function.LoopConsumer;
import net.zenviren.common.function.ThrowableConsumer;

public class LoopUtil {
	
	/**
	 * 以splitCnt为分隔值循环处理集合数据
	 * @param sourceList		数据源
	 * @param splitCnt		分割数量
	 * @param comsumer		处理方法
	 */
	public static <T> void splitLoop(Collection<T> sourceList, int splitCnt, 
			ThrowableConsumer<Collection<T>> comsumer) {
		if(sourceList==null) return;
		// This check sits outside the try, so it is not wrapped in BubbleRunTimeException.
		if(splitCnt <= 0) throw new RuntimeException("splitCnt必须大于0！");
		
		try {
			if(sourceList.size() <= splitCnt){
				// A source that fits in one batch is passed as the original collection, not a
				// copy.
				comsumer.accept(sourceList);
			}else{
				List<T> sublist = new ArrayList<>();
				for(T item : sourceList){
					sublist.add(item);
					if(sublist.size() == splitCnt){
						// The same list object is reused and cleared after each call, so the
						// consumer must copy anything it wants to keep. For example, 7 items with
						// splitCnt 3 give batches of 3, 3 and 1.
						comsumer.accept(sublist);
						sublist.clear();
					}
				}
				if(sublist.size() > 0) comsumer.accept(sublist);
			}
		} catch (Exception e) {
			throw new BubbleRunTimeException("LoopUtil.splitLoop出错！", e);
		}
	}
	
	/**
	 * 以splitCnt为分隔值循环处理map数据
	 * @param sourceMap		数据源
	 * @param splitCnt		分割数量
	 * @param comsumer		处理方法
	 */
	public static <K, V> void splitLoop(Map<K, V> sourceMap, int splitCnt, 
			ThrowableConsumer<Collection<Map.Entry<K, V>>> comsumer) {
		if(sourceMap==null) return;
		// Splitting the entry set reuses the collection path, so each batch holds Map.Entry
		// objects.
		splitLoop(sourceMap.entrySet(), splitCnt, comsumer);
	}
	
	/**
	 * 循环处理数据
	 * @param list			数据源
	 * @param consumer		用于循环处理的接口
	 */
	public static <T> void loopList(Collection<T> list, LoopConsumer<T> consumer){
		Iterator<T> iter = list.iterator();
		try {
			while(iter.hasNext()){
				T en = iter.next();
				LoopConsumer.LoopControl ctrl = consumer.accept(en);
				if(ctrl == LoopConsumer.LoopControl.BREAK) return;
				// Removal goes through the iterator, so the collection is changed in place and
				// iteration continues without a ConcurrentModificationException. A LoopControl
				// value other than BREAK or REMOVE just moves on to the next element.
				if(ctrl == LoopConsumer.LoopControl.REMOVE) iter.remove();
			}
		} catch (Exception e) {
			throw new BubbleRunTimeException("LoopUtil.loopList出错！", e);
		}
	}
	
	/**
	 * 循环处理数据
	 * @param map			数据源
	 * @param consumer		用于循环处理的接口
	 */
	public static <K, V> void loopMap(Map<K, V> map, LoopBiConsumer<K, V> consumer){
		Iterator<Map.Entry<K, V>> iter = map.entrySet().iterator();
		try {
			while(iter.hasNext()){
				Map.Entry<K, V> en = iter.next();
				LoopConsumer.LoopControl ctrl = consumer.accept(en.getKey(),en.getValue());
				if(ctrl == LoopConsumer.LoopControl.BREAK) return;
				if(ctrl == LoopConsumer.LoopControl.REMOVE) iter.remove();
			}
		} catch (Exception e) {
			throw new BubbleRunTimeException("LoopUtil.loopMap出错！", e);
		}
	}
}
