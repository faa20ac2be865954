/*
 * Row map variant whose changeKey lowercases keys and leaves null keys as they are.
 */
package net.zenviren.common.jdbc;

public class LowerCaseRowDataMap extends CamelRowDataMap {
	private static final long serialVersionUID = 1L;

	@Override
	protected String changeKey(String key) {
		if(key != null){
			key = key.toLowerCase();
		}
		return key;
	}
}
