/*
 * Runs a caller-supplied function with timing and attribute logging, and on any exception lets
 * handlers registered per exception class observe it or supply a replacement result. Handlers are
 * stored by class in registration order. During run, each registered class that the exception is
 * an instance of fires all its handlers in turn. The collected log is printed at the end unless
 * printing is off, and failures are also logged at error together with the exception.
 */
package net.zenviren.common.log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.zenviren.common.function.ThrowableBiConsumer;
import net.zenviren.common.function.ThrowableBiFunction;
import net.zenviren.common.function.ThrowableConsumer;
import net.zenviren.common.function.ThrowableFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Executer<T> extends AbstractAutoLog<Executer<T>>{
	
	private static final Logger log = LoggerFactory.getLogger(Executer.class);
	
	/**
	 * Created on the first registration; null means no handlers are registered.
	 */
	private LinkedHashMap<Class<?>, List<?>> dealExMap = null;
	
	private Executer() {
		super("[Executer]", log);
	}
	
	protected Executer(String tag, Logger defaultLog) {
		super(tag, defaultLog);
	}
	
	public static <T> Executer<T> build() {
		return new Executer<T>();
	}
	
	public static <T> Executer<T> build(@SuppressWarnings("unused") Class<T> cls) {
		return new Executer<T>();
	}
	
	@Deprecated
	public Executer<T> setNotLogResult() {
		setNotPrint();
		return this;
	}
	
	@Override
	protected Executer<T> getReturnObject() {
		return this;
	}

	@Override
	protected void onLogConstTime(long time) {
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void addToDealExMap(Class cls, Object fun) {
		if(dealExMap == null) dealExMap = new LinkedHashMap<>();
		List list = dealExMap.get(cls);
		if(list == null) {
			list = new ArrayList<>();
			dealExMap.put(cls, list);
		}
		list.add(fun);
	}
	
	public <E extends Exception> void convertException(Class<E> exCls, ThrowableBiFunction<E, IAttrLog, T> fun) {
		addToDealExMap(exCls, fun);
	}
	
	public <E extends Exception> void comsumerException(Class<E> exCls, ThrowableBiConsumer<E, IAttrLog> consumerEx) {
		addToDealExMap(exCls, consumerEx);
	}
	
	public <E extends Exception> void convertException(Class<E> exCls, ThrowableFunction<E, T> fun) {
		addToDealExMap(exCls, fun);
	}

	public <E extends Exception> void comsumerException(Class<E> exCls, ThrowableConsumer<E> consumerEx) {
		addToDealExMap(exCls, consumerEx);
	}
	
	@SuppressWarnings("unchecked")
	public T run(ThrowableFunction<IAttrLog, T> exec) {
		T resp = null;
		Exception ex = null;
		try {
			long l1 = System.currentTimeMillis();
			// The function gets the shared attribute log, so it can add its own entries.
			resp = exec.apply(alog);
			long l2 = System.currentTimeMillis();
			alog.log("耗时", l2-l1);
			if (isPrintLog) {
				alog.log("result", IAutoLog.autoCutString(String.valueOf(resp)));
			}
		}catch(Exception e) { // 所有异常都会被处理
			alog.logError(e);
			if(dealExMap != null) {
				for(Class<?> cls : dealExMap.keySet()) {
					// A handler for a superclass also fires for its subclasses, and if several
					// registered classes match, all of them fire in registration order.
					if(cls.isInstance(e)) { // 只执行与异常类型匹配的处理函数
						for(Object fun : dealExMap.get(cls)) {
							try {
								alog.log("dealEx", cls.getName());
								if(fun instanceof ThrowableBiConsumer<?, ?>) 
									((ThrowableBiConsumer<Object, IAttrLog>)fun).accept(e, alog);
								else if(fun instanceof ThrowableConsumer<?>) 
									((ThrowableConsumer<Object>)fun).accept(e);
								else if(fun instanceof ThrowableBiFunction) 
									resp = ((ThrowableBiFunction<Object, IAttrLog, T>)fun).apply(e, alog);
								else if(fun instanceof ThrowableFunction) 
									resp = ((ThrowableFunction<Object, T>)fun).apply(e);
								else throw new RuntimeException("unkonw dealEx function!"+fun.getClass().getName());
							}catch(Exception e1) {
								// A failing handler, including an unknown handler type, is logged
								// here and the remaining handlers still run.
								alog.logError("Executer异常处理执行出错！" + cls.getName(), e1);
								postLogger.error(alog.toString(), e1);
							}
						}
					}
				}
			}
			ex = e;
		}finally {
			// The print switch only affects this print; an exception is logged at error below
			// regardless.
			if(isPrintLog) {
				alog.print(postLogger);
			}
			if(ex != null) {
				postLogger.error("Executer执行出错！"+alog.toString(), ex);
			}
		}
		return resp;
	}
	
}
