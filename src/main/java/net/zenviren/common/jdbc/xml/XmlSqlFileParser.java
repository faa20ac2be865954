/*
 * Parses one XML mapper text into a list of XmlSqlInfo, one for each select, insert, update or
 * delete element. parseXmlSqlFile reads the document, stores the namespace and file name in a
 * shared XmlSqlFileInfo, and registers sql fragments. It then walks each statement's child nodes
 * with parseSqlElement. Text and CDATA are copied into the node's buffer. Each child element
 * becomes a typed XmlSqlNode through parseSqlNode, and a ${_XmlSqlNode_...} placeholder takes its
 * place in the parent text; elements that have children are handled recursively. A counter for
 * each statement keeps placeholder names unique within that statement.
 */
package net.zenviren.common.jdbc.xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.zenviren.common.jdbc.JdbcUtilException;

import org.dom4j.CDATA;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.Text;
import org.dom4j.io.SAXReader;

/**
 * xml对应的sql文件解析
 *
 */
public class XmlSqlFileParser {
	private String fname;
	private String content;
	private List<XmlSqlInfo> sqlInfoList=new ArrayList<XmlSqlInfo>();
	
	public XmlSqlFileParser(String fname,String content){
		this.fname=fname;
		this.content=content;
	}
	
	public List<XmlSqlInfo> getSqlInfoList() {
		return sqlInfoList;
	}
	
	/**
	 * The list is never cleared, so calling this a second time on the same instance appends the
	 * same statements again.
	 */
	public void parseXmlSqlFile() throws Exception{
		SAXReader saxReader=new SAXReader();
		//不加载外部实体和外部DTD
		saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// The content is read from a string, so fname is used only as a label stored in the file
		// info.
		Document doc=saxReader.read(new StringReader(content));
		Element root=doc.getRootElement();
		XmlSqlFileInfo sqlFileInfo=new XmlSqlFileInfo();
		String namespace=root.attributeValue("namespace");
		sqlFileInfo.setNamespace(namespace);
		sqlFileInfo.setFileName(this.fname);
		// Only direct children of the root are looked at here. Deeper elements are reached through
		// parseSqlElement.
		Iterator<Element> iter=doc.getRootElement().elementIterator();
		while(iter.hasNext()){
			Element el=iter.next();
			// Names are compared in lower case, so Select and SELECT both match.
			String ename=el.getName().toLowerCase();
			if(ename.equals("sql")){
				//全局sql
				String id=el.attributeValue("id");
				// getTextTrim takes only the element's direct text. Padding it with a space on
				// each side stops it from joining onto neighbouring words when it is inserted.
				String sqlText=" "+el.getTextTrim()+" ";
				sqlFileInfo.addToSqlMap(id, sqlText);
			}
			// A sql element also reaches this check and is skipped here, so a fragment never
			// becomes a statement.
			if(!ename.equals("select")&&!ename.equals("insert")&&!ename.equals("update")&&!ename.equals("delete")){
				continue;
			}
			String id=el.attributeValue("id");
			// The counter starts again for each statement. For example, the first if in a
			// statement gets _XmlSqlNode_IfNode_0, and a where after it gets
			// _XmlSqlNode_WhereNode_1.
			AtomicInteger nodeParamIndex=new AtomicInteger();
			XmlSqlInfo sqlInfo=new XmlSqlInfo();
			sqlInfo.setSqlFileInfo(sqlFileInfo);
			XmlSqlNode sqlNode=new XmlSqlNode();
			parseSqlElement(el,nodeParamIndex,sqlNode,sqlInfo);
			sqlInfo.setSqlId(id);
			sqlInfo.setSqlNode(sqlNode);
			sqlInfoList.add(sqlInfo);
		}
	}
	
	/**
	 * Appends the text of el's nodes to elSqlNode in document order. The result keeps the original
	 * SQL, with each child element swapped for its placeholder.
	 */
	private void parseSqlElement(Element el,AtomicInteger nodeParamIndex,XmlSqlNode elSqlNode,XmlSqlInfo sqlInfo) throws JdbcUtilException{
		Iterator<Node> nodeIter=el.nodeIterator();
		while(nodeIter.hasNext()){
			Node node=nodeIter.next();
			if(node instanceof Text||node instanceof CDATA){
				//正常的sql语句，直接写入
				elSqlNode.appendToSqlsb(node);
			}else if(node instanceof Element){
				//valid xmlSql node
				Element nel=(Element) node;
				// An element with no child elements has its text copied into its own node by
				// parseSqlNode. An element with children gets an empty node there, which the
				// recursive call below fills one node at a time.
				boolean appendSql=nel.elements().size()==0;//若有子节点就需要去掉子节点,因为子节点由parseSqlElement()时的parseSqlNode()来解析
				XmlSqlNode childSqlNode=parseSqlNode(nel,appendSql,nodeParamIndex,sqlInfo);
				// The child is stored under its replace name, and its placeholder, such as
				// ${_XmlSqlNode_IfNode_0}, is written into the parent text where the element
				// stood.
				if(childSqlNode!=null){
					//子xmlSql node写入
					elSqlNode.addReplaceSqlNode(childSqlNode);
					//占位写入
					elSqlNode.appendToSqlsb(childSqlNode.getParentReplaceFullName());
				}
				// The recursive call shares the same counter, so nested placeholders continue
				// numbering from where the outer ones left off.
				if(!appendSql)parseSqlElement(nel,nodeParamIndex,childSqlNode,sqlInfo);
			}
		}
	}
	
	private String buildParentReplaceName(AtomicInteger nodeParamIndex,XmlSqlNode sqlNode){
		// getAndIncrement returns the current value and then advances it. A fresh counter
		// therefore gives 0 first, then 1.
		return "_XmlSqlNode_"+sqlNode.getClass().getSimpleName()+"_"+nodeParamIndex.getAndIncrement();
	}

	public static boolean isParentReplaceName(String name){
		return name.startsWith("_XmlSqlNode_");
	}
	
	/**
	 * Only the shared prefix is checked, so any text containing _XmlSqlNode_ matches, whether or
	 * not it was built here.
	 */
	public static boolean containsParentReplaceName(String sql){
		return sql.contains("_XmlSqlNode_");
	}
	
	/**
	 * 按元素名创建对应的xmlSql节点,无法识别的元素抛出异常
	 */
	private XmlSqlNode parseSqlNode(Element nel,boolean appendSql,AtomicInteger nodeParamIndex,XmlSqlInfo sqlInfo) throws JdbcUtilException{
		// Matching ignores letter case; for example, IF and If both give an IfNode.
		String nelname=nel.getName().toLowerCase();
		if(nelname.equals("if")){
			//if节点
			IfNode ifn=new IfNode();
			ifn.setParentReplaceName(buildParentReplaceName(nodeParamIndex, ifn));
			if(appendSql){
				ifn.appendToSqlsb(nel);
			}
			ifn.setTestExp(nel.attributeValue("test"));
			return ifn;
		}else if(nelname.equals("foreach")){
			ForeachNode fn=new ForeachNode();
			fn.setCollection(nel.attributeValue("collection"));
			fn.setIndex(nel.attributeValue("index"));
			fn.setItem(nel.attributeValue("item"));
			fn.setOpen(nel.attributeValue("open"));
			fn.setClose(nel.attributeValue("close"));
			fn.setSeparator(nel.attributeValue("separator"));
			fn.setParentReplaceName(buildParentReplaceName(nodeParamIndex, fn));
			if(appendSql)fn.appendToSqlsb(nel);
			return fn;
		}else if(nelname.equals("where")){
			WhereNode wn=new WhereNode();
			wn.setParentReplaceName(buildParentReplaceName(nodeParamIndex, wn));
			if(appendSql)wn.appendToSqlsb(nel);
			return wn;
		}else if(nelname.equals("bind")){
			// A bind node keeps only its name and value attributes. Its element text is never
			// copied, whatever appendSql says.
			BindNode bn=new BindNode();
			bn.setParentReplaceName(buildParentReplaceName(nodeParamIndex, bn));
			bn.setName(nel.attributeValue("name"));
			bn.setValue(nel.attributeValue("value"));
			return bn;
		}else if(nelname.equals("choose")){
			ChooseNode cn=new ChooseNode();
			cn.setParentReplaceName(buildParentReplaceName(nodeParamIndex, cn));
			if(appendSql)cn.appendToSqlsb(nel);
			return cn;
		}else if(nelname.equals("when")){
			WhenNode wn=new WhenNode();
			wn.setParentReplaceName(buildParentReplaceName(nodeParamIndex, wn));
			wn.setTestExp(nel.attributeValue("test"));
			if(appendSql)wn.appendToSqlsb(nel);
			return wn;
		}else if(nelname.equals("otherwise")){
			OtherwiseNode wn=new OtherwiseNode();
			wn.setParentReplaceName(buildParentReplaceName(nodeParamIndex, wn));
			if(appendSql)wn.appendToSqlsb(nel);
			return wn;
		}else if(nelname.equals("include")){
			// An include node likewise keeps only refid and ignores appendSql.
			IncludeNode in=new IncludeNode();
			in.setParentReplaceName(buildParentReplaceName(nodeParamIndex, in));
			in.setRefid(nel.attributeValue("refid"));
			return in;
		}else if(nelname.equals("trim")){
			TrimNode tn=new TrimNode();
			tn.setParentReplaceName(buildParentReplaceName(nodeParamIndex, tn));
			tn.setPrefix(nel.attributeValue("prefix"));
			// The override setters also split their text on | into trimmed, non-empty lists on the
			// TrimNode.
			tn.setPrefixOverrides(nel.attributeValue("prefixOverrides"));
			tn.setSuffix(nel.attributeValue("suffix"));
			tn.setSuffixOverrides(nel.attributeValue("suffixOverrides"));
			if(appendSql)tn.appendToSqlsb(nel);
			return tn;
		}else if(nelname.equals("set")){
			SetNode sn=new SetNode();
			sn.setParentReplaceName(buildParentReplaceName(nodeParamIndex, sn));
			if(appendSql)sn.appendToSqlsb(nel);
			return sn;
		}else{
			// The message carries the element name and the full XML content.
			throw new JdbcUtilException("无法解析该Node! elName="+nel.getName()+"; xml="+this.content);
		}
	}
}
