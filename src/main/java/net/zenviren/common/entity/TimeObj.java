package net.zenviren.common.entity;

/**
 * 含有时间戳(long)的对象
 * @param <T> 对象类型
 */
public class TimeObj<T> {
	private long time;
	private T obj;
	
	/**
	 * Private so instances come only from the factories; fields are never reassigned afterwards.
	 */
	private TimeObj(long time,T obj) {
		this.time=time;
		this.obj=obj;
	}

	/**
	 * 创建TimeObj
	 * @param <T> 泛型参数
	 * @param time 时间戳
	 * @param obj 携带对象
	 * @return TimeObj
	 */
	public static <T> TimeObj<T> create(long time,T obj) {
		return new TimeObj<>(time,obj);
	}

	/**
	 * 创建TimeObj(当前时间)
	 * @param <T> 泛型参数
	 * @param obj 携带对象
	 * @return TimeObj
	 */
	public static <T> TimeObj<T> createNowTime(T obj) {
		// Uses wall-clock milliseconds, which can jump if the system clock is adjusted.
		return new TimeObj<>(System.currentTimeMillis(),obj);
	}
	
	// ======= getters =======
	
	/**
	 * getTime
	 * @return long
	 */
	public long getTime() {
		return time;
	}

	/**
	 * getObj
	 * @return T
	 */
	public T getObj() {
		return obj;
	}
	

	
	
}
