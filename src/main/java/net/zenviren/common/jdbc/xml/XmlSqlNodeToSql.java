/*
 * Renders a parsed XML SQL node tree into SQL text. xmlSqlInfo2Sql walks the tree recursively and
 * replaces each child's placeholder in its parent's text with output chosen by the child's node
 * type. bindMap carries bind and foreach values down to descendants, and those values become
 * numbered #{…} names whose values land in the shared paramMap. buildSql then fills the remaining
 * ${…} from rootParam and leaves #{…} for the caller. A foreach creates a new renderer for each
 * item that shares paramMap and paramIndex, so generated names stay unique across the whole
 * statement.
 */
package net.zenviren.common.jdbc.xml;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.zenviren.common.collection.CombinedMap;
import net.zenviren.common.function.ThrowableTeFunction;
import net.zenviren.common.jdbc.JdbcUtilException;
import net.zenviren.common.util.BasicUtil;

public class XmlSqlNodeToSql {
	/**
	 * Matches ${…} or #{…} non-greedily, so "${a} and ${b}" gives two matches rather than one
	 * spanning both.
	 */
	private static Pattern paramPattern = Pattern.compile("(\\$\\{.+?\\})|(#\\{.+?\\})");
	private XmlSqlFileInfo sqlFileInfo;
	/**
	 * Output map that receives each generated _XmlSqlExecP_ name with its bound value; it is
	 * shared with every foreach item renderer.
	 */
	private Map<String,Object> paramMap;
	/**
	 * Counter behind buildExecParamName; sharing it across nested renderers keeps the generated
	 * names unique.
	 */
	private AtomicInteger paramIndex;
	private CachedMapObject rootParam;
	private XmlSqlNode sqlNode;
	// 当有iterator或bind的情况出现时不为null
	private Map<XmlSqlNode,Map> bindMap = null;
	// when用过 key:chooseNode,value:true
	private Map<ChooseNode,Boolean> chooseSelectedMap = null;
	public XmlSqlNodeToSql(Map<String,Object> paramMap,AtomicInteger paramIndex,CachedMapObject rootParam,XmlSqlNode sqlNode,XmlSqlFileInfo sqlFileInfo){
		this.paramMap = paramMap;
		this.paramIndex = paramIndex;
		this.rootParam = rootParam;
		this.sqlNode = sqlNode;
		this.sqlFileInfo = sqlFileInfo;
	}
	/**
	 * 生成最终sql
	 * @return
	 */
	public String buildSql(){
		String sql = xmlSqlInfo2Sql(sqlNode);
		// Second pass over the assembled text: ${name} is replaced by its OGNL value from
		// rootParam and must not be null, while #{…} and generated exec names stay as placeholders
		// for later binding.
		sql = execParamMatcher(sql, (justReplace,exp,text)->{
			if(isExecParamName(exp)){
				return text;// execParam
			}
			if(justReplace){
				Object value = OgnlCache.getValue(exp, rootParam);
				if(value==null)throw new JdbcUtilException("从xml中生成sql出错，尚未设置" + exp + "的参数值!");
				return String.valueOf(value);
			}else{
				return text;
			}
		});
		return sql;
	}
	/**
	 * 当有iterator或bind的情况出现时，为了可以从父传递到子，需要使用bindMap
	 * 使用了bindNode中有设置子sqlNode(chole或when)中不能使用
	 * @param bindNode
	 * @param useParentScope
	 * @param name
	 * @param value
	 */
	private void addToBindParam(XmlSqlNode bindNode,boolean useParentScope,String name,Object value){
		if(bindMap==null){
			bindMap = new HashMap<>();
		}
		// A bind element stores its value on its parent, so the parent's whole assembled text,
		// including its siblings' output, gets the name replaced.
		if(useParentScope)bindNode = bindNode.getParentXmlSqlNode();
		Map map = bindMap.get(bindNode);
		if(map==null){
			map = new HashMap<>();
			bindMap.put(bindNode, map);
		}
		map.put(name, value);
	}
	/**
	 * 替换到bindNode中设置的参数值,替换到execParam
	 * @param sql
	 * @param sqlNode
	 * @return
	 */
	private String replaceBindParamNames(String sql,XmlSqlNode sqlNode,Map<String,Object> paramMap,AtomicInteger paramIndex){
		// Runs only when this node has bound values and
		// XmlSqlFileParser.containsParentReplaceName(sql) is false. ${name} becomes the value's
		// text inline, and #{name} becomes a fresh #{_XmlSqlExecP_n} whose value goes into
		// paramMap, e.g. item bound to 5 turns #{item} into #{_XmlSqlExecP_0} with paramMap
		// _XmlSqlExecP_0=5. Names not bound here are left for an outer scope or buildSql.
		if(bindMap!=null && bindMap.containsKey(sqlNode) && !XmlSqlFileParser.containsParentReplaceName(sql)){
			Map bpmap = bindMap.get(sqlNode);
			sql = execParamMatcher(sql, (justReplace,exp,text)->{
				if(bpmap.containsKey(exp)){
					if(justReplace){
						return String.valueOf(bpmap.get(exp));
					}else{
						String paramName = buildExecParamName(paramIndex);
						paramMap.put(paramName, bpmap.get(exp));
						return "#{" + paramName + "}";
					}
				}else{
					return text;
				}
			});
		}
		return sql;
	}
	
	/**
	 * 获取绑定的params(bindNode的所有父node)，创建OGNL参数
	 * @param sqlNode
	 * @return
	 */
	private Object buildOgnlRootParam(XmlSqlNode sqlNode){
		if(bindMap==null)return rootParam;// 没有绑定的params
		CombinedMap cmap = new CombinedMap();
		XmlSqlNode parent = sqlNode; // 设置 parent为 向上查找父
		int i = 0;
		// Collects the bound maps of this node and at most nine ancestors, nearest first, then
		// appends rootParam as a map last.
		while(i<10 && parent!=null) {
			if(bindMap.containsKey(parent)) {
				cmap.addToMapList(bindMap.get(parent));
			}
			parent = parent.getParentXmlSqlNode();
			i++;
		}
		if(cmap.containsOtherMap()) {
			cmap.addToMapList(rootParam.objectToMap());
			return cmap;
		}else {
			return rootParam;  //只有1个默认对象 就不需要 CombinedMap
		}
	}
	/**
	 * 把XmlSqlInfo转换为sql,注：参数替换为#(name)的形式,将要使用的参数实名放入paramMap,名字设为 参数在paramIndex内的顺序号
	 * @return
	 */
	private String xmlSqlInfo2Sql(XmlSqlNode sqlNode){
		// Children are handled in the order getReplaceNodeMap yields its keys; bind values and the
		// choose bookkeeping depend on that order.
		String sql = sqlNode.getSql();
		for(String name:sqlNode.getReplaceNodeMap().keySet()){
			XmlSqlNode childNode = sqlNode.getReplaceNodeMap().get(name);
			String childSql = "";
			if(childNode instanceof IfNode){
				IfNode in = (IfNode)childNode;
				// A false test leaves childSql empty, so the placeholder is erased.
				boolean b = ExpressionEvaluator.evaluateBoolean(in.getTestExp(), buildOgnlRootParam(sqlNode));
				if(b) {
					childSql = xmlSqlInfo2Sql(childNode);
				}
			}else if(childNode instanceof ForeachNode) {
				ForeachNode fn = (ForeachNode)childNode;
				//拼接 collection
				StringBuilder sb = new StringBuilder();
				// 生成 open
				if(BasicUtil.isNotEmpty(fn.getOpen())) {
					sb.append(fn.getOpen());
				}
				// 拼接 参数
				Iterable iter = ExpressionEvaluator.evaluateIterable(fn.getCollection(), buildOgnlRootParam(sqlNode));
				AtomicInteger index = new AtomicInteger();
				// Item renderers get the combined scope as their root, so values bound above the
				// foreach stay visible inside it.
				CachedMapObject rootParam = CachedMapObject.wrap(buildOgnlRootParam(sqlNode));
				iter.forEach(obj->{
					int currIndex = index.getAndIncrement();
					if(currIndex>0 && BasicUtil.isNotEmpty(fn.getSeparator())) {
						sb.append(fn.getSeparator()); //非第一项设置分隔符
					}
					//拼接 collection(item)
					ForeachItemNode itemNode = fn.toForeachItemNode(currIndex);
					// Each item gets its own renderer, so its bindMap and chooseSelectedMap start
					// empty while paramMap and paramIndex are shared.
					XmlSqlNodeToSql itemToSql = new XmlSqlNodeToSql(paramMap,paramIndex, rootParam, itemNode, sqlFileInfo);
					itemToSql.addToBindParam(itemNode, false, fn.getIndex(), currIndex);
					itemToSql.addToBindParam(itemNode, false, fn.getItem(), obj);
					// foreach内的下级节点的父节点是ForeachNode，也在其上绑定，以便各级节点都能取到item和index
					itemToSql.addToBindParam(fn, false, fn.getIndex(), currIndex);
					itemToSql.addToBindParam(fn, false, fn.getItem(), obj);
					sb.append(" ");                               
					// buildSql resolves the item's ${…} and bound names before the text is trimmed
					// and appended.
					sb.append( itemToSql.buildSql().trim());
				});
				// 生成 close
				if(BasicUtil.isNotEmpty(fn.getClose())) {
					sb.append(fn.getClose());
				}
				childSql = sb.toString();
			}
			else if(childNode instanceof WhereNode){
				// 递归获取sql
				String wsql = xmlSqlInfo2Sql(childNode);
				// 添加where 或去掉匹配的 and/or
				String wsqltrim = wsql.trim();
				if(wsqltrim.length()>0){
					if(wsqltrim.length()>3) {
						String s = wsqltrim.substring(0,3).toLowerCase();
						// and/or is dropped only when a non-identifier character follows it, so
						// "and a=1" becomes " where  a=1" but "android=1" and "order" stay whole;
						// text of three characters or fewer is only prefixed.
						if(s.startsWith("and") && !Character.isJavaIdentifierPart(wsqltrim.charAt(3))) {
							childSql = " where " + wsqltrim.substring(3); // 去掉了 "and"
						}else if(s.startsWith("or") && !Character.isJavaIdentifierPart(wsqltrim.charAt(2))) {
							childSql = " where " + wsqltrim.substring(2); // 去掉了 "or"
						}else {
							childSql = " where " + wsqltrim;
						}
					}else {
						childSql = " where " + wsqltrim;
					}
				}
			}
			else if(childNode instanceof BindNode){
				BindNode bn = (BindNode)childNode;
				// 计算表达式
				Object value = OgnlCache.getValue(bn.getValue(), buildOgnlRootParam(sqlNode));
				// 添加bind参数
				addToBindParam(bn,true,bn.getName(),value);
			}
			else if(childNode instanceof ChooseNode){
				// 递归获取sql
				childSql = xmlSqlInfo2Sql(childNode);
			}
			else if(childNode instanceof WhenNode){
				// 子node是否符合when的条件
				WhenNode in = (WhenNode)childNode;
				XmlSqlNode parentXmlSqlNode = in.getParentXmlSqlNode();
				ChooseNode chooseNode = null;
				if(parentXmlSqlNode instanceof ChooseNode) {
					chooseNode = (ChooseNode)parentXmlSqlNode;
				}else {
					throw new JdbcUtilException("WhenNode的父节点必须为ChooseNode！");
				}
				// 该choose已有when被选择时，后面的when不再判断
				boolean selected = chooseSelectedMap!=null && chooseSelectedMap.containsKey(chooseNode);
				if(!selected && ExpressionEvaluator.evaluateBoolean(in.getTestExp(), buildOgnlRootParam(sqlNode))){
					childSql = xmlSqlInfo2Sql(childNode);
					// 放入chooseSelectedMap表示已选择
					if(chooseSelectedMap==null)
						chooseSelectedMap = new HashMap<>();
					chooseSelectedMap.put(chooseNode, true);
				}
			}
			else if(childNode instanceof OtherwiseNode){
				OtherwiseNode in = (OtherwiseNode)childNode;
				XmlSqlNode parentXmlSqlNode = in.getParentXmlSqlNode();
				ChooseNode chooseNode = null;
				if(parentXmlSqlNode instanceof ChooseNode) {
					chooseNode = (ChooseNode)parentXmlSqlNode;
				}else {
					throw new JdbcUtilException("OtherwiseNode的父节点必须为ChooseNode！");
				}
				// 检测chooseSelectedMap，检测是否有when选择过
				if(chooseSelectedMap==null || !chooseSelectedMap.containsKey(chooseNode)){
					// 没有选择，递归获取sql
					childSql = xmlSqlInfo2Sql(childNode);
				}
			}
			else if(childNode instanceof IncludeNode){
				IncludeNode in = (IncludeNode)childNode;
				// The referenced statement text is inserted as it is; a missing refid is an error.
				String sqlById = sqlFileInfo.getSqlById(in.getRefid());
				if(sqlById==null)throw new JdbcUtilException("IncludeNode没有找到refid对应的sql语句！refid=" + in.getRefid());
				childSql = sqlById;
			}
			else if(childNode instanceof TrimNode){
				// 递归获取sql
				String wsql = xmlSqlInfo2Sql(childNode);
				// 匹配TrimNode，并生成sql
				String wsqltrim = wsql.trim();
				// Empty bodies produce no output, so TrimNode.buildSql only receives non-empty
				// trimmed text.
				if(wsqltrim.length()>0){
					TrimNode tn = (TrimNode)childNode;
					childSql = tn.buildSql(wsqltrim);
				}
			}
			else if(childNode instanceof SetNode){
				// 递归获取sql
				String wsql = xmlSqlInfo2Sql(childNode);
				// 匹配SetNode，并生成sql
				String wsqltrim = wsql.trim();
				// Same rule as trim: SetNode.buildSql only receives non-empty trimmed text.
				if(wsqltrim.length()>0){
					SetNode tn = (SetNode)childNode;
					childSql = tn.buildSql(wsqltrim);
				}
			}
			else{
				throw new JdbcUtilException("无法处理该XmlSqlNode！XmlSqlNode=" + childNode);
			}
			// Every child replaces its placeholder, with an empty string for bind nodes and failed
			// tests.
			sql = sql.replace(childNode.getParentReplaceFullName(), childSql);
		}
		// 替换bind参数
		sql = replaceBindParamNames(sql, sqlNode, paramMap, paramIndex);
		return sql;
	}
	/**
	 * Names look like _XmlSqlExecP_0, _XmlSqlExecP_1 and so on, drawn from the shared counter.
	 */
	static public String buildExecParamName(AtomicInteger paramIndex){return "_XmlSqlExecP_" + paramIndex.getAndIncrement();}
	/**
	 * Lets buildSql skip the placeholders this class generated.
	 */
	static public boolean isExecParamName(String name){return name.startsWith("_XmlSqlExecP_");}
	/**
     * 
     * @param orgSql
     * @param func ${}的param在 （true,paramName,replaceText）时返回 replaceText,#{}的param在(false,paramName,replaceText)
     * @return
     */
    static public String execParamMatcher(String orgSql ,ThrowableTeFunction<Boolean,String,String,String> func) {
    	StringBuffer sb = new StringBuffer();
        Matcher m = paramPattern.matcher(orgSql);
        while(m.find()) {
            try{
            	String text = m.group();
            	// The name is the text inside the braces cut at the first comma, e.g.
            	// "#{id,jdbcType=INTEGER}" gives "id".
            	String name = text.substring(2, text.length() - 1);
                int j = name.indexOf(",");
                if (j != -1) name = name.substring(0, j);
                boolean justReplace = text.startsWith("$");
                String restr = func.apply(justReplace, name, text);
                // quoteReplacement keeps $ and \ in the returned text literal instead of reading
                // them as group references.
                m.appendReplacement(sb, Matcher.quoteReplacement(restr));
            }catch(Exception e){
                // Any failure in the callback, including a missing ${} value, is rethrown wrapped
                // together with the original SQL.
                throw new JdbcUtilException("解析参数出错！orgSql="+ orgSql,e);
            }
        }
        m.appendTail(sb);
        return sb.toString();
    }
    
    
}
