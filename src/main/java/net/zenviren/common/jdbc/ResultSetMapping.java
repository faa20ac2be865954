/*
 * Maps each row of a JDBC ResultSet to one value of the row class that an
 * IResultSetMappingSupplier gives: a Map keyed by column label, a Collection of column values in
 * column order, one simple value, or a POJO filled through its PojoFieldConfigSet. The constructor
 * sorts the row class into one of these kinds once. The first row's metadata is turned into a
 * per-column read plan, cached in rscolList and reused for later rows. Each column is read into a
 * string form and a typed form, and the target takes whichever fits. getResultRowValue then
 * applies the registered ResultConvertConfig entries in the order they were added.
 */
package net.zenviren.common.jdbc;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.zenviren.common.el.Expression;
import net.zenviren.common.el.StringConvert;
import net.zenviren.common.entity.Result;
import net.zenviren.common.util.TimeUtil;

/**
 * 根据结果类型生成映射规则；
 * 通过ResultSet对其具体的值进行映射；
 *
 */
class ResultSetMapping<T> {

	/**
	 * 结果集映射类型
	 */
	private enum RowClassType {
		/**
		 * 结果集是Map的实现，或者resultcls是Map的实现类 
		 */
		Map,
		/**
		 * 结果集为Collection类型，或resultcls是Collection的实现类 
		 */
		Collection,
		/**
		 * 实体类
		 */
		Pojo,
		/**
		 * 简单类型
		 */
		SimpleType
	}
	
	/**
	 * Only set when the row class is a POJO; it stays null for the other kinds.
	 */
	private PojoFieldConfigSet<T> pojoConfigSet = null;
	IResultSetMappingSupplier<T> rowClassSupplier;

	private Class<T> rowClass;
	private RowClassType rowClassType;
	
	/**
	 * The tests run in a fixed order: Map, then Collection, then simple type, with POJO as the
	 * fallback. A class that is both a Map and a Collection is therefore treated as a Map.
	 */
	ResultSetMapping(IResultSetMappingSupplier<T> rowClassSupplier) throws Exception {
		this.rowClassSupplier = rowClassSupplier;
		
		rowClass = rowClassSupplier.getRowCls();
		if (Map.class.isAssignableFrom(rowClass)) {
			rowClassType = RowClassType.Map;
			// newInstance cannot build an interface, so a plain Map request becomes LinkedHashMap,
			// which also keeps the ResultSet column order.
			if (rowClass.isInterface()) {
				rowClass = (Class<T>) LinkedHashMap.class;
			}
		} else if (Collection.class.isAssignableFrom(rowClass)) {
			rowClassType = RowClassType.Collection;
			if (rowClass.isInterface()) {
				rowClass = (Class<T>) ArrayList.class;
			}
		} else if(StringConvert.isSupportObjectType(rowClass)) {
			rowClassType = RowClassType.SimpleType;	
		} else {
			rowClassType = RowClassType.Pojo;
		}
		
		if(rowClassType == RowClassType.Pojo) {
			pojoConfigSet = PojoAnalyseCache.getInstance().getPojoFieldConfigSet(rowClass);
		} 
	}
	
	public PojoFieldConfigSet<T> getPojoConfigSet() {
		return pojoConfigSet;
	}
	

	private enum RsGetType {
		Long,
		Double,
		BigDecimal,
		Date,
		Time,
		Timestamp,
		String,
		Blob,
		Boolean
	}
	
	/**
	 * Read plan for one column: its 1-based JDBC index, its label, the getter kind to use, and the
	 * matching POJO field config, which is null for non-POJO rows.
	 */
	private class ResultSetColumnInfo {
		int rsIndex;
		String columnName;
		RsGetType rsGetType;
		PojoFieldConfig<T> pojoConfig;
	}
	
	/**
	 * Built on the first row and never rebuilt, so every ResultSet passed to this instance must
	 * have the same column layout.
	 */
	private List<ResultSetColumnInfo> rscolList = null;

	private void analyseResultSetColumnInfo(ResultSet rs) throws Exception {
		if(rscolList!=null)
			return;
		rscolList = new ArrayList<ResultSetMapping<T>.ResultSetColumnInfo>();
		ResultSetMetaData meta = rs.getMetaData();
		final int count = meta.getColumnCount();
		for (int i=1; i<=count; ++i) {
			ResultSetColumnInfo rscolinfo = new ResultSetColumnInfo();
			rscolinfo.rsIndex = i;
			int columnType = meta.getColumnType(i);
			//获取列名
			rscolinfo.columnName = meta.getColumnLabel(i);
			// The label is used instead of the column name, so SQL aliases become keys. It is
			// uppercased only when a JdbcConfig exists and asks for it, and this affects both Map
			// keys and POJO field lookup.
			if(JdbcUtil.getJdbcConfig()!=null && JdbcUtil.getJdbcConfig().isColumnNameToUpperCase())
				rscolinfo.columnName = rscolinfo.columnName.toUpperCase();
			if(rowClassType == RowClassType.Pojo) {
				// For POJO rows, a column with no matching field is left out of the plan by the
				// continue and is never read. Map, Collection and simple rows keep every column.
				PojoFieldConfig<T> pojoConfig = pojoConfigSet.getSingleConfigByColumnOrField(rscolinfo.columnName);
				//不在映射的结构中,则不处理
				if(pojoConfig==null)
					continue;
				else
					rscolinfo.pojoConfig = pojoConfig;
				rscolList.add(rscolinfo);
			} else {
				rscolList.add(rscolinfo);
			}
			// Integer types are read as Long, and BIT is read as Boolean or Long depending on
			// bitToBoolean. DECIMAL and NUMERIC become BigDecimal, and binary types become Blob.
			// Any type not listed, for example VARCHAR or REAL, is read with getString.
			switch(columnType) {
						//整数提取用Long
						 case Types.BIGINT:
						 case Types.INTEGER:
						 case Types.TINYINT:
						 case Types.SMALLINT:{
							rscolinfo.rsGetType = RsGetType.Long;
							break;
						}
						case Types.FLOAT:
						case Types.DOUBLE: {
							rscolinfo.rsGetType = RsGetType.Double;
							break;
						}
						case Types.BIT: {
							if(rowClassSupplier.bitToBoolean()){
								rscolinfo.rsGetType = RsGetType.Boolean;
							} else {
								rscolinfo.rsGetType = RsGetType.Long;
							}
							break;
						}
						case Types.DECIMAL:
						case Types.NUMERIC: {
							rscolinfo.rsGetType = RsGetType.BigDecimal;
							break;
						}
						case Types.DATE: {
							rscolinfo.rsGetType = RsGetType.Date;
							break;
						}
						case Types.TIME: {
							rscolinfo.rsGetType = RsGetType.Time;
							break;
						}
						case Types.TIMESTAMP: {
							rscolinfo.rsGetType = RsGetType.Timestamp;
							break;
						}
						
						case Types.LONGVARBINARY:
						case Types.VARBINARY:
						case Types.BLOB: {
							rscolinfo.rsGetType = RsGetType.Blob;
							break;
						}
						default: {
							rscolinfo.rsGetType = RsGetType.String;
							break;
						}
			}
		}
	}
	
	
	private List<ResultConvertConfig> convertConfigList = null;
	
	/**
	 * A null config is ignored, and the list is created only when the first config arrives.
	 */
	public void addResultConvertConfig(ResultConvertConfig rconfig) {
		if(rconfig==null)
			return;
		if(convertConfigList==null)
			convertConfigList = new ArrayList<ResultConvertConfig>();
		convertConfigList.add(rconfig);
	}
	public void addResultConvertConfig(List<ResultConvertConfig> rconfiglist) {
		if(rconfiglist==null)
			return;
		if(convertConfigList==null)
			convertConfigList = new ArrayList<ResultConvertConfig>();
		convertConfigList.addAll(rconfiglist);
	}
	
	public Class<T> getRowClass() {
		return rowClass;
	}

	
	/**
	 * 形成一行结果
	 * @param rs
	 * @return
	 * @throws Exception
	 */
	public T getResultRowValue(final ResultSet rs) throws Exception {
		// Simple types have no instance to fill: the value of the first planned column is returned
		// directly, and convert configs are not applied.
		if(rowClassType == RowClassType.SimpleType) {
			return setResultRowValue(rs, null);
		}
		// This needs an accessible no-argument constructor. For Map and Collection it uses the
		// replacement class chosen in the constructor.
		final T row = rowClass.newInstance();
		setResultRowValue(rs, row);
		//提取完成后设置转换
		if(convertConfigList!=null) {
			for(ResultConvertConfig rc : convertConfigList) {
				Object rcv = null;
				// When the source path yields no Result, the converter is still called, with null.
				Result result = Expression.getValue(rc.getFromField(), row, true);
				if(result != null)
					rcv = result.get();
				rcv = rc.getConvert().convert(rcv);
				Expression.setValue(rc.getToField(), row, rcv, true);
			}
		}
		return row;
	}

	
	/**
	 * 形成一行结果
	 * @param rs
	 * @param row
	 * @return
	 * @throws Exception
	 */
	public T setResultRowValue(final ResultSet rs, final T row) throws Exception {
		// Only the first call does any work; later calls reuse the cached plan.
		analyseResultSetColumnInfo(rs);
		for (ResultSetColumnInfo rscol : rscolList) {
			final int rsIndex = rscol.rsIndex;
			PojoFieldConfig<T> pojoConfig = rscol.pojoConfig;
			
			// value holds the string form and justValue the typed form. The typed form is used
			// when it is non-null for Map and Collection, or when its class matches the target
			// exactly; otherwise the string is converted.
			String value = null;
			Object justValue = null;
					
			try {
				switch (rscol.rsGetType) {
					case Boolean:{
						// getObject is checked first because getBoolean returns false for SQL
						// NULL, which would hide the null.
						justValue = rs.getObject(rsIndex);
						if(justValue!=null) {
							boolean b = rs.getBoolean(rsIndex);
							justValue = b;
							value = String.valueOf(b);
						}
						break;
					}
					case Long:{
						justValue = rs.getObject(rsIndex);
						if(justValue!=null) {
							value = String.valueOf(justValue);
							//转换为字符串，则用value
							if(rowClassSupplier.longToString())
								justValue = value;
						}
						break;
					}
					case Double:{
						justValue = rs.getObject(rsIndex);
						if(justValue!=null) {
							value = String.valueOf(justValue);
							//转换为Long
							if(rowClassSupplier.doubleToLong()) {
								// For a column holding 3.0, getLong gives 3, which equals 3.0, so
								// value becomes "3" and justValue becomes Long 3.
								double d = rs.getDouble(rsIndex);
								long dl = rs.getLong(rsIndex);
								if(dl == d) {
									value = String.valueOf(dl);
									justValue = dl;
								}
							}
							// This runs after the Long check, so doubleToString wins over
							// doubleToLong.
							if(rowClassSupplier.doubleToString())
								justValue = value;
						}
						break;
					}
					case BigDecimal:{
						// The flags apply in order and the last one wins. For 12.00,
						// demicalToDouble gives 12.0, then doubleToLong gives "12" and Long 12,
						// and doubleToString would turn that into the string "12".
						BigDecimal bd = rs.getBigDecimal(rsIndex);
						if(bd!=null) {
							value = bd.toString();
							justValue = bd;
							//转换为double
							if( rowClassSupplier.demicalToDouble() )
								justValue = bd.doubleValue();
							//转换为Long
							if( rowClassSupplier.doubleToLong()
								&& bd.longValue() == bd.doubleValue()) {
								value = String.valueOf(bd.longValue());
								justValue = bd.longValue();
							}
							//转换为字符串，则用value
							if(rowClassSupplier.doubleToString())
								justValue = value;
						}
						
						break;
					}
					case String: {
						value = rs.getString(rsIndex);
						justValue = value;
						break;
					}
					case Date:{
						 // A convertDateFunc takes priority and receives the column label and a
						 // possibly null date. Without a func and without toDateObject, justValue
						 // stays null, so Maps store the string form. A LocalDate field overrides
						 // the func's result. A String field is formatted with the field's format,
						 // defaulting to Day. A long field gets the millisecond string.
						 java.sql.Date sqlDate = rs.getDate(rsIndex);
						 if(rowClassSupplier.convertDateFunc()!=null)
							 justValue = rowClassSupplier.convertDateFunc().apply(rscol.columnName, sqlDate); 
						 else if(rowClassSupplier.toDateObject() && sqlDate!=null) {
							 justValue = new java.util.Date(sqlDate.getTime());
						 }
						 if(sqlDate!=null){
							//按LocalDate处理
							 if(pojoConfig!=null && LocalDate.class.equals(pojoConfig.getFieldClass())) {
								 justValue = sqlDate.toLocalDate();
							 }
							//按日期格式的字符串处理
							 else if(pojoConfig!=null && String.class.equals(pojoConfig.getFieldClass())) {
								 LocalDate ld = sqlDate.toLocalDate();
								 value = ld.format(pojoConfig.getFmtType(TimeUtil.DefaultFmtType.Day).getFormatter());
							 }//按时间戳long处理
							 else if(pojoConfig!=null && (pojoConfig.getFieldClass().equals(Long.class) || pojoConfig.getFieldClass() == long.class) ) {
								 value = String.valueOf(sqlDate.getTime());
							 }
							 else {
								value = sqlDate.toString();
							 }
						}
						 break;
					}
					case Time:{
						 // There is no toDateObject branch here and no long branch. A field that
						 // is not LocalTime or String receives the plain time string.
						 java.sql.Time sqltime = rs.getTime(rsIndex);
						 if(rowClassSupplier.convertTimeFunc()!=null)
							 justValue = rowClassSupplier.convertTimeFunc().apply(rscol.columnName, sqltime);
						 if(sqltime!=null){
							//按LocalTime处理
							 if(pojoConfig!=null && LocalTime.class.equals(pojoConfig.getFieldClass())) {
								 justValue = sqltime.toLocalTime();
							 }
							else if(pojoConfig!=null && String.class.equals(pojoConfig.getFieldClass())) {
								 LocalTime lt = sqltime.toLocalTime();
								 value = lt.format(pojoConfig.getFmtType(TimeUtil.DefaultFmtType.Time).getFormatter());
							 } else {
								 value = sqltime.toString();
							 }
						}
						 break;
					}
					case Timestamp:{
						 // Unless a func or toDateObject supplies the typed value, Maps receive a
						 // string formatted with the View format rather than the Timestamp itself.
						 java.sql.Timestamp tv = rs.getTimestamp(rsIndex);
						 if(rowClassSupplier.convertTimestampFunc()!=null)
							 justValue = rowClassSupplier.convertTimestampFunc().apply(rscol.columnName, tv);
						 else if(rowClassSupplier.toDateObject() && tv!=null) {
							 justValue = new java.util.Date(tv.getTime());
						 }
						 if(tv!=null){
							// A String field uses its own format, defaulting to View. A field
							// declared as Timestamp gets tv itself afterwards, overriding any func
							// result.
							if(pojoConfig!=null && String.class.equals(pojoConfig.getFieldClass())) {
								 value = TimeUtil.format(tv.getTime(), pojoConfig.getFmtType(TimeUtil.DefaultFmtType.View) );
							 } else if(pojoConfig!=null && (pojoConfig.getFieldClass().equals(Long.class) || pojoConfig.getFieldClass() == long.class) ) {
								 //long类型直接用时间戳的字符格式
								 value = String.valueOf(tv.getTime());
							 }
							 else {
								 //不指定fmttype则使用默认的时间格式
								value = TimeUtil.format(tv.getTime(), TimeUtil.DefaultFmtType.View);
							 }
							//单独指定时间时，覆盖justValue
							if(pojoConfig!=null && Timestamp.class.equals(pojoConfig.getFieldClass()) )
								justValue = tv;
						}
						 break;
					}
					case Blob:{
						// Without field info, the whole blob is read as bytes starting at position
						// 1, because Blob positions are 1-based. Fields of any type other than
						// byte[] or InputStream cause an exception, which the catch below wraps.
						java.sql.Blob blob = rs.getBlob(rsIndex);
						if(blob!=null) {
							if(pojoConfig == null) {
								//默认转成byte[];
								long  len = blob.length();
								justValue = blob.getBytes(1, (int)len);
							}else {
								if(byte[].class.equals(pojoConfig.getFieldClass()) ){
									long  len = blob.length();
									justValue = blob.getBytes(1, (int)len);
								} 
								else if(InputStream.class.equals(pojoConfig.getFieldClass()) ){
									justValue = blob.getBinaryStream();
								} else {
									throw new JdbcUtilException("getBlob仅支持字段定义为byte[]和InputStream类型！pojoField="+pojoConfig.getFieldClass());
								}
							 }
						}
	
						
						break;
					}
				}
			} catch (Exception e1) {
				// Wraps every read failure with the column index and field config so the failing
				// column can be found.
				throw new JdbcUtilException("ResultSet取值出错！rsIndex="+rsIndex
										+"; pojoConfig="+pojoConfig
						,e1);
			}
			
			// When both forms are null, the column is still stored, as a null entry.
			if(rowClassType==RowClassType.Map) {
				if(justValue!=null)
					((Map)row).put(rscol.columnName, justValue);
				else
					((Map)row).put(rscol.columnName, value);
			} else if(rowClassType==RowClassType.Collection) {
				if(justValue!=null)
					((Collection)row).add(justValue);
				else
					((Collection)row).add(value);
			} else if(rowClassType==RowClassType.SimpleType) {
				// Returns after the first planned column. The class check is exact: when the
				// driver returns an Integer but the row class is Long, the string "5" is converted
				// instead.
				if(justValue!=null && justValue.getClass().equals(rowClass)) {
					return (T) justValue;
				}else {
					Object tv = StringConvert.stringConvert(value, rowClass );
					return (T)tv;
				}
			} else {
				try {
					// getClass never returns a primitive class, so fields such as long or int
					// always go through StringConvert. For example, Long 5 becomes "5" and is then
					// converted to long.
					if(justValue!=null && justValue.getClass().equals(pojoConfig.getFieldClass()))
						pojoConfig.setValue(row, justValue);
					else {
						Object tv = StringConvert.stringConvert(value, pojoConfig.getFieldClass() );
						pojoConfig.setValue(row, tv);
					}
				}catch(Exception e) {
					throw new JdbcUtilException("stringConvert出错！rsIndex="+rsIndex
											+"; columnName="+rscol.columnName
											+"; rsGetType="+rscol.rsGetType
											+"; pojoConfig="+rscol.pojoConfig
							,e);
				}
				
			}
		}
		
		// For simple types this is reached only when the plan has no columns, and it then returns
		// the null row.
		return row;
	}
}
