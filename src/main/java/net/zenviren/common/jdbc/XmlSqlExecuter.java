/*
 * SqlExecuter variant whose SQL can come from an XML node. On each buildSql it merges the named
 * parameters into one root object, renders the node through XmlSqlNodeToSql, replaces the original
 * SQL with the trimmed result and registers the parameters the renderer collected. It then
 * delegates to the superclass. Built from a plain string, xmlSqlInfo stays null and only the
 * superclass logic runs.
 */
package net.zenviren.common.jdbc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.zenviren.common.el.MapConvert;
import net.zenviren.common.entity.NameAndValue;
import net.zenviren.common.function.LoopConsumer;
import net.zenviren.common.jdbc.xml.CachedMapObject;
import net.zenviren.common.jdbc.xml.XmlSqlExecuterParamMap;
import net.zenviren.common.jdbc.xml.XmlSqlInfo;
import net.zenviren.common.jdbc.xml.XmlSqlNodeToSql;
import net.zenviren.common.util.LoopUtil;

public class XmlSqlExecuter extends SqlExecuter {

	private XmlSqlInfo xmlSqlInfo;
	/**
	 * Replaced only when a new root is built, so an earlier root stays when the parameter list
	 * yields none.
	 */
	private CachedMapObject rootParam;

	XmlSqlExecuter(JdbcUtil jdbcUtil, String sql) {
		super(jdbcUtil, sql);
	}

	XmlSqlExecuter(JdbcUtil jdbcUtil, XmlSqlInfo xmlSqlInfo) {
		super(jdbcUtil, xmlSqlInfo.getSql());
		this.xmlSqlInfo = xmlSqlInfo;
	}

	private void buildRootParam() {
		Object tmpRootParam = null;
		List<Object> nameParamList = getNameParamList();
		try {

			if (nameParamList != null) {
				// Drops XmlSqlExecuterParamMap entries, the type buildSql fills with rendered
				// parameters, so they are not merged into the root.
				LoopUtil.loopList(nameParamList, item -> {
					if (item instanceof XmlSqlExecuterParamMap) {
						return LoopConsumer.LoopControl.REMOVE;
					} else {
						return LoopConsumer.LoopControl.CONTINUE;
					}
				});
			}

			if (nameParamList != null && nameParamList.size() > 0) {
				// A single NameAndValue becomes a one-entry map, for example name "id" and value 5
				// give {id=5}; any other single object is used directly as the root.
				if (nameParamList.size() == 1) {
					Object obj = nameParamList.get(0);
					if (obj instanceof NameAndValue) {
						NameAndValue nv = (NameAndValue) obj;
						Map root = new HashMap();
						root.put(nv.getName(), nv.getValue());
						tmpRootParam = root;
					} else {
						tmpRootParam = obj;
					}
				} else {
					// Several entries merge into one map: null entries are skipped, NameAndValue
					// pairs are put directly, and other objects are flattened by
					// MapConvert.objectToMap.
					Map root = new HashMap();
					for (Object v : nameParamList) {
						if (v == null) {
							continue;
						}
						if (v instanceof NameAndValue) {
							NameAndValue nv = (NameAndValue) v;
							root.put(nv.getName(), nv.getValue());
						} else {
							MapConvert.objectToMap(v, root, null);
						}
					}
					tmpRootParam = root;
				}
			}

			if (tmpRootParam != null) {
				rootParam = CachedMapObject.wrap(tmpRootParam);
			}
		} catch (Exception e) {
			throw new JdbcUtilException("XmlSqlExecuter.buildRootParam()出错！xmlsqlid=" + this.xmlSqlInfo.getMapKey() + "; nameParamList=" + nameParamList, e);
		}
	}

	@Override
	protected XmlSqlExecuter getReturnObject() {
		return this;
	}

	@Override
	protected String buildSql(List<ParamValueInfo> paramValueList) throws Exception {
		if (this.xmlSqlInfo != null) {
			buildRootParam();
			Map<String, Object> paramMap = new XmlSqlExecuterParamMap();
			// The placeholder index restarts at zero on every build.
			AtomicInteger paramIndex = new AtomicInteger();
			XmlSqlNodeToSql nodeToSql = new XmlSqlNodeToSql(paramMap, paramIndex, rootParam, this.xmlSqlInfo.getSqlNode(), this.xmlSqlInfo.getSqlFileInfo());
			String sql = nodeToSql.buildSql();
			// The rendered SQL must be set before super.buildSql, which works from the original
			// SQL.
			setOrgSql(sql.trim());
			if (paramMap.size() > 0) {
				addNameParamByObject(paramMap);
			}
		}
		return super.buildSql(paramValueList);
	}

}
