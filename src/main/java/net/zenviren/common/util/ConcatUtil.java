/*
 * Joins the elements of a collection into a delimited string through a fluent builder.
 * ConcatObject is created by one of the source methods, given an optional filter (condition) and
 * an optional value extractor (value), and then run with a concat overload. The overloads all
 * funnel into the StringBuilder version with the lists, which makes one pass over the source. That
 * pass can also record the accepted elements and their string values and returns how many were
 * joined.
 */
package net.zenviren.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

import net.zenviren.common.exception.BubbleRunTimeException;
import net.zenviren.common.function.ThrowableBiFunction;
import net.zenviren.common.function.ThrowableBiPredicate;
import net.zenviren.common.function.ThrowableFunction;
import net.zenviren.common.function.ThrowablePredicate;

/**
 * 字符拼接工具
 */
public class ConcatUtil {
	/**
	 * The source methods are what set the collection; it is read each time concat runs.
	 */
	public static class ConcatObject<T> {
		private Collection<T> source;
		private ThrowableFunction<T, String> valueFun;
		/**
		 * When set, this takes precedence over valueFun. The AtomicBoolean it receives must be set
		 * to true, or the element is left out.
		 */
		private ThrowableBiFunction<T, AtomicBoolean, String> valueBiFun;
		private ThrowablePredicate<T> predicate;
		private ThrowableBiPredicate<T, Object> biPredicate;
		private Object biarg;

		public ConcatObject<T> value(ThrowableFunction<T, String> valueFun) {
			this.valueFun = valueFun;
			return this;
		}

		public ConcatObject<T> value(ThrowableBiFunction<T, AtomicBoolean, String> valueFun) {
			this.valueBiFun = valueFun;
			return this;
		}

		public ConcatObject<T> condition(ThrowablePredicate<T> condiFun) {
			this.predicate = condiFun;
			return this;
		}

		public ConcatObject<T> condition(ThrowableBiPredicate<T, Object> condiFun, Object arg) {
			this.biPredicate = condiFun;
			this.biarg = arg;
			return this;
		}

		/**
		 * 返回拼接后的字符串
		 */
		public String concat(String delimiter) {
			StringBuilder sb = new StringBuilder();
			concat(delimiter, sb);
			return sb.toString();
		}

		/**
		 * 拼接指定的StringBuffer并返回拼接的数量
		 */
		public int concat(String delimiter, StringBuffer sb) {
			return concat(delimiter, sb, null, null);
		}

		/**
		 * 拼接StringBuffer并返回拼接的数量，同时将通过筛选的对象和对应的属性值放入到对应的集合中
		 */
		public int concat(String delimiter, StringBuffer sb, List<T> acceptedList, List<String> valueList) {
			// The result is built in a separate StringBuilder and appended to the StringBuffer in
			// a single call.
			StringBuilder str = new StringBuilder();
			int cnt = concat(delimiter, str, acceptedList, valueList);
			sb.append(str.toString());
			return cnt;
		}

		/**
		 * 拼接指定的StringBuilder并返回拼接的数量
		 */
		public int concat(String delimiter, StringBuilder sb) {
			return concat(delimiter, sb, null, null);
		}

		/**
		 * 拼接StringBuilder并返回拼接的数量，同时将通过筛选的对象和对应的属性值放入到对应的集合中
		 */
		public int concat(String delimiter, StringBuilder sb, List<T> acceptedList, List<String> valueList) {
			AtomicInteger count = new AtomicInteger(0);
			AtomicBoolean first = new AtomicBoolean(true);
			// Returning inside the lambda skips only the current element, just as continue would
			// in a loop.
			source.forEach(t -> {
				boolean condi = true;
				if (predicate != null) {
					try {
						condi = predicate.test(t);
					} catch (Exception e) {
						throw new RuntimeException("predicate执行出错！t=" + t, e);
					}
				}
				// If both filters are set, the biPredicate result replaces the predicate result,
				// so only the biPredicate decides.
				if (biPredicate != null) {
					try {
						condi = biPredicate.test(t, biarg);
					} catch (Exception e) {
						throw new RuntimeException("biPredicate执行出错！t=" + t, e);
					}
				}
				if (condi) {
					String v = null;
					if (valueBiFun != null) {
						// The flag starts false, so a value function that never sets it excludes
						// every element.
						AtomicBoolean ab = new AtomicBoolean();
						try {
							v = valueBiFun.apply(t, ab);
						} catch (Exception e) {
							throw new BubbleRunTimeException("valueBiFun执行出错！", e);
						}
						if (!ab.get())
							return;
					} else if (valueFun != null) {
						try {
							v = valueFun.apply(t);
						} catch (Exception e) {
							throw new BubbleRunTimeException("valueFun执行出错！", e);
						}
					} else {
						// With no extractor set, String.valueOf is used, which turns a null
						// element into "null".
						v = String.valueOf(t);
					}
					// The delimiter is written only before accepted elements after the first; for
					// example, [1,2,3] filtered to t > 1 with "," gives "2,3" and a count of 2.
					if (!first.get()) {
						sb.append(delimiter);
					}
					sb.append(v);
					first.getAndSet(false);
					count.getAndIncrement();
					if (acceptedList != null)
						acceptedList.add(t);
					if (valueList != null)
						valueList.add(v);
				}
			});
			return count.get();
		}
	}

	public static <T> ConcatObject<T> source(Collection<T> sourceList) {
		ConcatObject<T> ce = new ConcatObject<>();
		ce.source = sourceList;
		return ce;
	}

	public static ConcatObject<Integer> source(int count) {
		// Produces 0 to count-1; a count of zero or less gives an empty source.
		if (count > 10000)
			throw new RuntimeException("count值太大！count="+count);
		List<Integer> list = new ArrayList<>();
		IntStream.range(0, count).forEach(i -> list.add(i));
		return source(list);
	}

	public static ConcatObject<Integer> source(int min, int max) {
		// Both ends are included, so source(3, 5) yields [3, 4, 5].
		if(max - min > 10000) throw new RuntimeException("sourceList数量太多！max-min="+(max-min));
		List<Integer> list = new ArrayList<>();
		IntStream.rangeClosed(min, max).forEach(i -> list.add(i));
		return source(list);
	}
}
