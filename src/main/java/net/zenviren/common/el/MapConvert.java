/*
 * Converts between maps and plain objects in both directions. Map-to-object writes each non-null
 * key, taken as a string, into the target through Expression.setValue, optionally filtered by a
 * NameSet. Object-to-map copies the entries when the input is already a Map. Otherwise it reads
 * attribute values through a per-class getter/setter cache from ClassMethodCacheMgr. There are two
 * filtering styles: a NameSet plus source-class names, or a BiPredicate on name and value. Results
 * go into a LinkedHashMap, and any failure while reading or writing an attribute is wrapped in
 * BubbleRunTimeException.
 */
package net.zenviren.common.el;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;

import net.zenviren.cloud.http.NameSet;
import net.zenviren.common.entity.Result;
import net.zenviren.common.exception.BubbleRunTimeException;

/**
 * Object与Map类型之间的转换处理类
 * 此类为工具类，所有静态方法为对外接口方法，直接调用，无需getInstance
 * */
public class MapConvert {

	/**
	 * 将mapList转换为T泛型类型的List
	 * @param mapList 元素为Map的集合类型
	 * @param cls 需要转换的强类型
	 * @return 转换后的对象列表，mapList为null时返回空列表
	 */
	public static<T>  List<T> mapListToObjectList(final Collection mapList,Class<T> cls){
		// The list is created before the null check, so a null input yields an empty list rather
		// than null.
		List<T> relist=new ArrayList<T>();
		if(mapList != null) {
			mapList.forEach(k->{
				// Every element must be a Map, and each one becomes a fresh instance of cls filled
				// by the single-map overload.
				relist.add(MapConvert.mapToObject((Map) k, cls));
			});
		}
		return relist;
	}

	
	/**
	 * map转换为obj
	 * obj的属性名=将map的key，一一映射到Obj的属性名
	 * @param map
	 * @param   cls 转换为obj的类型
	 * @return 新建的cls类型对象
	 */
	public static<T>  T mapToObject(final Map map, Class<T> cls){
		try {
			// cls.newInstance needs an accessible no-argument constructor, and a failure there or
			// while filling the object ends up as BubbleRunTimeException.
			T obj = cls.newInstance();
			MapConvert.mapToObject(map,obj,null);
			return obj;
		}catch (Exception e) {
			throw new BubbleRunTimeException("MapConvert.mapToObject出错！",e);
		}
	}


	/**
	 * map转换为obj
	 * obj的属性名=将map的key，一一映射到Obj的属性名
	 * @param map   
	 * @param       obj 需要转换为目标obj对象浅copy map的数据
	 */ 
	public static void mapToObject(Map map,Object obj){
		MapConvert.mapToObject(map,obj,null);
	}

	/**
	 * map转换为obj
	 * obj的属性名=将map的key，一一映射到Obj的属性名
	 * @param map
	 * @param obj  obj需要转换map的数据类型
	 * @param attrNameSet obj 需要转换map数据的属性名集合，若为null，则map中所有的key都转换，否则按集合过滤
	 */
	public static void mapToObject(Map map,Object obj,NameSet attrNameSet){
		// A null map leaves obj untouched.
		if(map == null) {
			return;
		}

		map.forEach((k,v)->{
			// Null keys are skipped silently, and other keys go through toString, so an Integer
			// key 1 targets an attribute named "1".
			if(k!=null) {
				try {
				    String attr = k.toString();
				    boolean set = true;
					// A null NameSet disables filtering, so every key is written.
					if(attrNameSet!=null&&!attrNameSet.contains(attr)) {
						set=false;
					}
					if(set) {
						Expression.setValue(attr,obj,v,true);
					}
				}catch (Exception e) {
					// The first failing entry stops the loop, and entries written before it stay
					// applied to obj.
					throw new BubbleRunTimeException("MapConvert.mapToObject出错！",e);
				}
			}
		});
		
	}
	


	/**
	 * obj转换为map
	 * map中key=obj中的属性名
	 * map中value=obj中属性名的值
	 * @param obj
	 * @return 返回Map至少保证有值得属性都包含其中
	 */
	public static Map<String,Object> objectToMap(final Object obj) {
		// Unlike the other objectToMap overloads, which return an empty map, a null input here
		// gives null.
		if(obj == null) {
			return null;
		}
		if(obj instanceof Map) {
			// The same Map instance is returned, not a copy, so changes to the result also change
			// the caller's map.
			return (Map)obj;
		}
		Map<String,Object> map = new LinkedHashMap<>();
		// With three arguments the null binds to the fixed-arity BiPredicate overload, because
		// varargs overloads are only tried when no fixed-arity method fits, so every readable
		// attribute is put without filtering.
		MapConvert.objectToMap(obj,map,null);
		return map;
	}	

	
	/**
	 * 
	 * @param obj
	 * @param attrNameSet 指可以转换属性名集合，若为空转换全部，若配置为集合则过滤
	 * @param matchCls  按obj属性的来源类进行过滤，若为空，直接忽略过滤，存一个或多个，则只保留来源类为其中之一的属性
	 * @return 转换结果
	 */
	public static Map<String,Object> objectToMap(final Object obj, final NameSet attrNameSet, final Class... matchCls) {
		Map<String,Object> map = new LinkedHashMap<>();
		// matchCls is passed on as an array, so this reaches the NameSet/class-filter overload.
		MapConvert.objectToMap(obj,map,attrNameSet,matchCls);
		return map;
	}




	
	/**
	 * obj转换为map
	 * map中key=obj中的属性名
	 * map中value=obj中属性名的值
	 * @param obj
	 * @param map 用于存放转换后的数据结果，key=obj属性名，value=obj属性名对应的值
	 * @param attrNameSet 指可以转换属性名集合，若为空转换全部，若配置为集合则过滤
	 * @param matchCls  按obj属性的来源类进行过滤，若为空，直接忽略过滤，存一个或多个，则只保留来源类为其中之一的属性
	 */
	public static void objectToMap(final Object obj, final Map map,final NameSet attrNameSet, final Class... matchCls) {
		if(obj == null) {
			return;
		}

		// Classes are compared by their names, so the match is exact: matchCls Integer.class keeps
		// the value 5 but drops 5L or "5", and a subclass does not match its parent.
		Set<String> clsSet = new HashSet<>();
		// An empty matchCls leaves clsSet empty, which disables the class filter below.
		if(matchCls.length>0) {
			for (Class cls : matchCls) {
				clsSet.add(cls.getName());
			}
		}
		
		if(obj instanceof Map) {
			Map objmap = (Map) obj;
			// For Map input the class tested is the runtime class of the value, so a null value
			// has no class and is dropped whenever a class filter is active.
			objmap.forEach((k,v)->{
				String fname = null;
				String mrefcls = null;
				if(k!=null) {
					fname = k.toString();
				}
				if(v!=null) {
					mrefcls = v.getClass().getName();
				}
				
				boolean put = true;
				if(attrNameSet!=null&&!attrNameSet.contains(fname)) {
					put=false;
				}
				if(clsSet.size()>0&&!clsSet.contains(mrefcls)) {
					put=false;
				}
				if(put) {
					//放入map转换结果
					map.put(fname,v);
				}
			});
		}else {
			// Object
			ClassGetSetMethodCache cc = ClassMethodCacheMgr.getInstance().getClassGetSetMethodCache(obj.getClass());
			// Only attributes whose cache entry has both a getter and a field are considered, and
			// all others are skipped without error.
			cc.getAllAttr().forEach(attr->{
				ClassGetSetMethodCache.AttrMethods ms = cc.getAttrMethodsByAttr(attr);
				if(ms.containsGetMethod() && ms.containsField()) {
					String fname = ms.field.getName();
					// For objects the class tested is the refClass recorded in the attribute's
					// cache entry, not the class of the value.
					String mrefcls = ms.refClass.getName();
					//检测是否符合过滤条件

					boolean put = true;
					if(attrNameSet!=null&&!attrNameSet.contains(fname)) {
						put=false;
					}
					if(clsSet.size()>0&&!clsSet.contains(mrefcls)) {
						put=false;
					}
					if(put){
						try {
							//放入map转换结果
							Result ar = cc.getAttrValue(fname,obj,true);
							// A null Result skips the attribute, while a non-null Result is put
							// with whatever its get() returns, including null.
							if(ar!=null){
								map.put(fname,ar.get());
							}
						}catch (Exception e) {
							// The first failure stops the loop, and keys already put into the
							// caller's map stay there.
							throw new BubbleRunTimeException("MapConvert.objectToMap出错！",e);
						}
					}
				}
			});
			
		}

	
	}



	/**
	 * obj转换为map
	 * map中key=obj中的属性名
	 * map中value=obj中属性名的值
	 * @param obj
	 * @return 返回Map按condi保证有值得属性都包含其中
	 */
	public static Map<String,Object> objectToMap(final Object obj, BiPredicate<String, Object> condi) {
		Map<String,Object> map = new LinkedHashMap<>();
		MapConvert.objectToMap(obj,map,condi);
		return map;
	}

	/**
	 * obj转换为map，只包含值不为null的属性
	 * map中key=obj中的属性名
	 * map中value=obj中属性名的值
	 * @param obj
	 * @return 转换结果
	 */
	public static Map<String,Object> objectToMapIfNotNull(final Object obj) {

		Map<String,Object> map = new LinkedHashMap<>();
		// The predicate looks only at the value, so keys with null values are left out and every
		// other key is kept.
		MapConvert.objectToMap(obj,map,(k,v)->{
			return v!=null;
		});

		return map;
	}

	/**
	 * obj转换为map
	 * map中key=obj中的属性名
	 * map中value=obj中属性名的值
	 * @param obj
	 * @param map 用于存放转换后的数据结果，key=obj属性名，value=obj属性名对应的值
	 * @param condi 过滤条件，为null时全部放入
	 */
	public static void objectToMap(final Object obj, final Map map,BiPredicate<String, Object> condi) {
        if(obj == null) {
            return;
        }

        if(obj instanceof Map) {
            Map objmap = (Map) obj;
            // A null key is put as a null key, which a LinkedHashMap target accepts once.
            objmap.forEach((k,v)->{
                String key = null;
                if(k!=null) {
                    key = k.toString();
                }
                if(condi!=null) {
                    if(condi.test(key,v)) {
                        map.put(key,v);
                    }
                }else {
                    //放入map转换结果
                    map.put(key,v);
                }

            });
        }else {
            // Object
            ClassGetSetMethodCache cc = ClassMethodCacheMgr.getInstance().getClassGetSetMethodCache(obj.getClass());
            cc.getAllAttr().forEach(attr->{
                ClassGetSetMethodCache.AttrMethods ms = cc.getAttrMethodsByAttr(attr);
                // The same getter-plus-field rule as the NameSet variant applies, but condi sees
                // the attribute name and its current value, e.g. (name, v) -> v != null.
                if(ms.containsGetMethod() && ms.containsField()) {
                    String fname = ms.field.getName();

                    try {
                        //放入map转换结果
                        Result ar = cc.getAttrValue(fname,obj,true);
                        if(ar!=null){
                            if(condi!=null) {
                                if(condi.test(fname,ar.get())) {
                                    map.put(fname,ar.get());
                                }
                            }else {
                                map.put(fname,ar.get());
                            }
                        }
                    }catch (Exception e) {
                        throw new BubbleRunTimeException("MapConvert.objectToMap出错！",e);
                    }
                }
            });

        }


	}
	
}
