/*
 * Concrete BaseAttrMap whose fluent put methods return AttrMap itself.
 */
package net.zenviren.common.collection;

/**
 * 支持扩展字段的JavaBean父类
 */
public class AttrMap extends BaseAttrMap<AttrMap> {

	public static AttrMap of(){
		return new AttrMap();
	}

}
