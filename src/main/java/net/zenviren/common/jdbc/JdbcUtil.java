/*
 * Hands out statement builders over one JDBC connection source, plus static helpers for POJO field
 * mapping and id values. Each instance wraps a ConnectionSource and passes itself to every builder
 * it creates: raw SQL, XML-defined SQL, sharded SQL, single-table select/insert/delete/update, DAO
 * and join. Select and SQL builders call autoUseReadonlyConnection, while insert, delete and
 * update builders do not. Process-wide static slots hold a default instance, a read-only instance
 * and a shared JdbcUtilConfig. Set them before the getters or the debug accessors are used,
 * because those return or dereference whatever is stored there.
 */
package net.zenviren.common.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import net.zenviren.cloud.jdbc.JdbcUtilConfig;
import net.zenviren.common.function.LoopConsumer;
import net.zenviren.common.jdbc.dao.DefaultDao;
import net.zenviren.common.jdbc.value.PageBy;
import net.zenviren.common.jdbc.xml.XmlSqlInfo;
import net.zenviren.common.util.BasicUtil;
import net.zenviren.common.util.LoopUtil;

public class JdbcUtil {
	/**
	 * One configuration shared by all instances; setDebugDetail and isDebugDetail read it
	 * directly, so it must be set first.
	 */
	private static JdbcUtilConfig jdbcConfig;
	
	private static JdbcUtil defaultInstance;
	private static JdbcUtil readOnlyInstance;
	
	/**
	 * Mysql is the only constant, and the dbType field starts with it and has no setter here.
	 */
	public static enum DbType{
		Mysql
	}
	
	public static enum SqlFun{
		SUM, AVG, MIN, MAX, COUNT_ANY, COUNT_COLUMN, DISTINCT, CONCAT, GROUP_CONCAT;
		
		/**
		 * A null alias falls back to the column, e.g. SUM.toSql("price", null) gives "SUM(price)
		 * as price". The default branch uses the constant's own name, so AVG, MIN, MAX, CONCAT and
		 * GROUP_CONCAT render as NAME(column). COUNT_ANY ignores the column except as the fallback
		 * alias.
		 */
		public String toSql(String column, String asName) {
			if(asName == null) {
				asName = column;
			}
			switch(this) {
			case COUNT_ANY:
				return "COUNT(*) as "+asName;
			case COUNT_COLUMN:
				return String.format("COUNT(%s) as %s", column, asName);
			case DISTINCT:
				return String.format("DISTINCT %s as %s", column, asName);
			default:
				return String.format("%s(%s) as %s", toString(), column, asName);
			}
			
		}
	}
	
	public static enum OrderType{
		ASC, DESC
	}

	public static enum Operator{
		EQ, NE, LT, GT, LE, GE,
		LeftLike, RightLike, BothLike,
		In, NotIn, IsNull, IsNotNull;

		/**
		 * Fragments are padded with spaces so they can sit between a column and its operand. The
		 * three Like variants all give the same " like " keyword, so this method does not say
		 * where the wildcard goes. IsNull and IsNotNull take no operand.
		 */
		public static String toSql(Operator optr) {
			switch(optr) {
				case EQ:
					return " = ";
				case NE:
					return " <> ";
				case LT:
					return " < ";
				case GT:
					return " > ";
				case LE:
					return " <= ";
				case GE:
					return " >= ";
				case LeftLike:
				case RightLike:
				case BothLike:
					return " like ";
				case In:
					return " in ";
				case NotIn:
					return " not in ";
				case IsNull:
					return " is null ";
				case IsNotNull:
					return " is not null ";
				default:
					return "";
			}
		}
	}
	/**
	 * Defaults to 2000 rows; a value of zero or less makes initQueryStatement leave the driver's
	 * fetch size untouched.
	 */
	private int fatchSize = 2000;
	private ConnectionSource connSource;
	private DbType dbType = DbType.Mysql;

	public JdbcUtil(ConnectionSource connSource) {
		this.connSource = connSource;
	}


	public static void setDefaultInstance(JdbcUtil defaultInstance) {
		JdbcUtil.defaultInstance = defaultInstance;
	}
	public static void setReadonlyInstance(JdbcUtil readOnlyInstance) {
		JdbcUtil.readOnlyInstance = readOnlyInstance;
	}

	public static JdbcUtil getDefault() {
		return defaultInstance;
	}

	public static JdbcUtil getReadonly() {
		return readOnlyInstance;
	}

	public static JdbcUtilConfig getJdbcConfig() {
		return jdbcConfig;
	}

	public static void setJdbcConfig(JdbcUtilConfig jdbcConfig) {
		JdbcUtil.jdbcConfig = jdbcConfig;
	}

	public static void setDebugDetail(boolean b) {
		jdbcConfig.setDebug(b);
	}
	
	public static boolean isDebugDetail() {
		return jdbcConfig.isDebug();
	}
	
	public void setFatchSize(int fatchSize) {
		this.fatchSize = fatchSize;
	}
	
	public int getFatchSize() {
		return fatchSize;
	}

	public ConnectionSource getConnSource() {
		return connSource;
	}

	public DbType getDbType() {
		return dbType;
	}

	/**
	 * Package-private hook for query statements; it applies fatchSize only when it is positive.
	 */
	void initQueryStatement(Statement stmt) throws SQLException {
		if(fatchSize >0) {
			stmt.setFetchSize(fatchSize);
		}
	}

	/**
	 * Runs the statements in list order on one connection with auto-commit off and commits once
	 * after all succeed. Any failure rolls back and rethrows as JdbcUtilException, so the method
	 * returns true or throws; it never returns false.
	 */
	public boolean executeByTransaction(List<String> sqllist) {
		boolean flag = true;
		String recentSql = "";
		Connection conn = null;
        PreparedStatement stmt = null;
		try {
            conn = connSource.getConnection();
            connSource.setAutoCommit(conn, false);
            for(String sql : sqllist){
                // Remembered so the error message names the statement that was running when the
                // failure happened.
                recentSql = sql;
                stmt = conn.prepareStatement(sql);
                stmt.executeUpdate();
                // Closes each statement before the next one is prepared; if executeUpdate throws
                // first, the finally block closes the one still open.
                stmt.close();
            }

            connSource.commit(conn);
            flag = true;

		} catch (Exception e) {
			connSource.rollback(conn);
			flag = false;
			throw new JdbcUtilException("执行executeByTransaction出错，执行回滚！errorSql="+recentSql, e);
		}finally {
			// Restores auto-commit on both success and failure, before the statement and
			// connection are closed.
			connSource.setAutoCommit(conn, true);
			connSource.close(stmt);
			connSource.close(conn);
		}
		return flag;
	}

	public SqlExecuter sql(XmlSqlInfo xmlSqlInfo) {
		// Like sql(String), but also logs the XML entry's map key under "sqlid".
		return new XmlSqlExecuter(this, xmlSqlInfo).autoUseReadonlyConnection().log("sqlid", xmlSqlInfo.getMapKey());
	}

	public SqlExecuter sql(String sql) {
		return new SqlExecuter(this, sql).autoUseReadonlyConnection();
	}

	/**
	 * Always throws; the message says only SpringJdbcUtil supports this method. The same holds for
	 * the file-and-id and sharding variants below.
	 */
	public SqlExecuter sqlById(String id) {
		throw new RuntimeException("SpringJdbcUtil才支持此方法！");
	}

	public SqlExecuter sqlByFileAndId(String fileName, String id) {
		throw new RuntimeException("SpringJdbcUtil才支持此方法！");
	}

	//----------------------------------------sharding

	public ShardingSqlExecuter shardingSql(String sql) {
		return new ShardingSqlExecuter(this, sql).autoUseReadonlyConnection();
	}

	public ShardingSqlExecuter shardingSqlById(String id) {
		throw new RuntimeException("SpringJdbcUtil才支持此方法！");
	}

	public ShardingSqlExecuter shardingSqlByFileAndId(String fileName, String id) {
		throw new RuntimeException("SpringJdbcUtil才支持此方法！");
	}

	//----------------------------------------单表
	public <T> SelectExecuter<T> select(Class<T> cls) {
		return new SelectExecuter<T>(this, cls).autoUseReadonlyConnection();
	}

	/**
	 * A Class passed in as the target is treated like select(Class). Any other object fixes the
	 * entity class from its runtime type and is registered as the builder's target. A null target
	 * throws NullPointerException with the given message.
	 */
	public <T> SelectExecuter<T> select(T target) {
		Objects.requireNonNull(target, "target should not be null！");
		if(target instanceof Class){
			return new SelectExecuter<T>(this, (Class)target).autoUseReadonlyConnection();
		}
		// getClass gives the runtime class, so a subclass instance yields a builder for the
		// subclass, not the declared type.
		Class<T> cls = (Class<T>)(target.getClass());
		return new SelectExecuter<T>(this, cls).target(target).autoUseReadonlyConnection();
	}

	public <T> ShardingSelectExecuter<T> shardingSelect(Class<T> cls) {
		return new ShardingSelectExecuter<T>(this, cls).autoUseReadonlyConnection();
	}

	public <T> ShardingSelectExecuter<T> shardingSelect(T target) {
		Objects.requireNonNull(target, "target should not be null！");
		if(target instanceof Class){
			return new ShardingSelectExecuter<T>(this, (Class)target).autoUseReadonlyConnection();
		}
		Class<T> cls = (Class<T>)(target.getClass());
		ShardingSelectExecuter<T> sse = new ShardingSelectExecuter<T>(this, cls);
		sse.target(target);
		sse.autoUseReadonlyConnection();
		return sse;
	}

	/**
	 * Unlike the select builders, write builders are not switched to the read-only connection.
	 */
	public <T> InsertExecuter<T> insert(Class<T> cls) {
		return new InsertExecuter<T>(this, cls);
	}

	public <T> InsertExecuter<T> insert(T target) {
		Objects.requireNonNull(target, "target should not be null！");
		if(target instanceof Class){
			return new InsertExecuter<T>(this, (Class)target);
		}
		Class<T> cls = (Class<T>)(target.getClass());
		return new InsertExecuter<T>(this, cls).target(target);
	}

	/**
	 * A null or empty collection is rejected. The entity class comes from the first element alone;
	 * the other elements are not checked here.
	 */
	public <T> InsertExecuter<T> insertList(Collection<T> targetList) {
		if(BasicUtil.isEmpty(targetList)) {
			throw new RuntimeException("targetList should not be null or empty！");
		}
		Class<T> cls = (Class<T>)(BasicUtil.getFirst(targetList).getClass());
		return new InsertExecuter<T>(this, cls).targetList(targetList);
	}

	public <T> DeleteExecuter<T> delete(Class<T> cls) {
		return new DeleteExecuter<T>(this, cls);
	}

	public <T> DeleteExecuter<T> delete(T target) {
		Objects.requireNonNull(target, "target should not be null！");
		if(target instanceof Class){
			return new DeleteExecuter<T>(this, (Class)target);
		}
		Class<T> cls = (Class<T>)(target.getClass());
		return new DeleteExecuter<T>(this, cls).target(target);
	}

	public <T> DeleteExecuter<T> deleteList(Collection<T> targetList) {
		if(BasicUtil.isEmpty(targetList)) {
			throw new RuntimeException("targetList should not be null or empty！");
		}
		Class<T> cls = (Class<T>)(BasicUtil.getFirst(targetList).getClass());
		return new DeleteExecuter<T>(this, cls).targetList(targetList);
	}

	public <T> UpdateExecuter<T> update(Class<T> cls) {
		return new UpdateExecuter<T>(this, cls);
	}

	public <T> UpdateExecuter<T> update(T target) {
		Objects.requireNonNull(target, "target should not be null！");
		if(target instanceof Class){
			return new UpdateExecuter<T>(this, (Class)target);
		}
		Class<T> cls = (Class<T>)(target.getClass());
		return new UpdateExecuter<T>(this, cls).target(target);
	}

	public <T> UpdateExecuter<T> updateList(Collection<T> targetList) {
		if(BasicUtil.isEmpty(targetList)) {
			throw new RuntimeException("targetList should not be null or empty！");
		}
		Class<T> cls = (Class<T>)(BasicUtil.getFirst(targetList).getClass());
		return new UpdateExecuter<T>(this, cls).targetList(targetList);
	}

	public <T> DefaultDao<T> defaultDao(Class<T> cls) {
		return new DefaultDao<T>(this, cls);
	}

	public JoinExecuter join() {
		return new JoinExecuter(this);
	}
	
	
	/**
	 * Holds an offset/limit pair. toPageBy turns it into a 1-based page: startIndex 40 with
	 * maxCount 20 gives page 40/20+1 = 3. Integer division rounds a misaligned offset down, so 45
	 * also gives page 3. maxCount must be positive.
	 */
	static class PageLimit{
		private int startIndex = -1;
		private int maxCount = -1;
		PageLimit(int startIndex, int maxCount){
			this.startIndex = startIndex;
			this.maxCount = maxCount;
		}
		public int getStartIndex() {
			return startIndex;
		}
		public int getMaxCount() {
			return maxCount;
		}
		public PageBy toPageBy() {
			PageBy pb = new PageBy();
			pb.setPerPage(getMaxCount());
			pb.setPageIndex(getStartIndex()/getMaxCount()+1);
			return pb;
		}
	}

	/**
	 * Copies the varargs into a new mutable ArrayList. A null array or no arguments gives an empty
	 * list, while toList((Object) null) gives a list holding one null.
	 */
	public static List<Object> toList(Object ... objarr){
		List<Object> list = new ArrayList<Object>();
		if(objarr != null && objarr.length >0){
			for(int i=0;i< objarr.length;i++){
				list.add(objarr[i]);
			}
		}
		return list;
	}

	public static <T> PojoFieldConfigSet<T> getPojoFieldConfig(Class<T> cls) {
		return PojoAnalyseCache.getInstance().getPojoFieldConfigSet(cls);
	}

	/**
	 * The id helpers below delegate to IdValueProcessor and turn any exception into an unchecked
	 * JdbcUtilException.
	 */
	public static <T> Object getIdValueFromTarget(T target){
		try {
			return IdValueProcessor.getIdValueFromTarget(target);
		}catch(Exception e){
			throw new JdbcUtilException("getIdValueFromTarget出错！", e);
		}
	}

	public static <T> T setIdValueToTarget(Class<T> targetCls, Object idValue){
		try {
			return IdValueProcessor.setIdValueToTarget(targetCls, idValue);
		}catch(Exception e){
			throw new JdbcUtilException("setIdValueToTarget出错！", e);
		}
	}

	public static <T> void setIdValueToTarget(T target, Object idValue){
		try {
			IdValueProcessor.setIdValueToTarget(target, idValue);
		}catch(Exception e){
			throw new JdbcUtilException("setIdValueToTarget出错！", e);
		}
	}

	public static <T,K> List<T> setIdValueListToTargetList(Class<T> targetCls, Collection<K> idValueList){
		try {
			return IdValueProcessor.setIdValueListToTargetList(targetCls, idValueList);
		}catch(Exception e){
			throw new JdbcUtilException("setIdValueListToTargetList出错！cls="+targetCls, e);
		}
	}

	public static <T> String getIdColumnName(Class<T> cls){
		try {
			PojoFieldConfigSet<T> pojoFieldConfigSet = PojoAnalyseCache.getInstance().getPojoFieldConfigSet(cls);
			return pojoFieldConfigSet.getIdColumnName();
		}catch(Exception e){
			throw new JdbcUtilException("getIdColumnName出错！cls="+cls, e);
		}
	}

	public static <T> void loopPojoFieldConfigSet(Class<T> cls, ColumnSet filter, LoopConsumer<PojoFieldConfig<T>> consumer) {
		loopPojoFieldConfigSet(cls, 0, filter, consumer);
	}

	/**
	 * Walks the class's field configs for the given version. Configs the filter rejects return
	 * CONTINUE, so skipping never stops the loop; for accepted configs, the consumer's own
	 * LoopControl decides. The filter must be non-null whenever the list has entries, since it is
	 * called per config.
	 */
	public static <T> void loopPojoFieldConfigSet(Class<T> cls, int version, ColumnSet filter, LoopConsumer<PojoFieldConfig<T>> consumer) {
		try {
			PojoFieldConfigSet<T> pojoFieldConfigSet = PojoAnalyseCache.getInstance().getPojoFieldConfigSet(cls);
			LoopUtil.loopList(pojoFieldConfigSet.getAllConfigList(version), pfc ->{
						if(filter.contains(pfc, pojoFieldConfigSet)) {
							return consumer.accept(pfc);
						}
						return LoopConsumer.LoopControl.CONTINUE;
					}
			);
		}catch(Exception e){
			throw new JdbcUtilException("loopPojoFieldConfigSet出错！cls="+cls, e);
		}
	}
}
