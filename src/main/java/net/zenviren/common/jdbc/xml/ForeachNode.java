/*
 * Holds the attributes of a foreach element as raw strings: the collection expression, the names
 * that each item and index are bound to, and the open, close and separator text. toForeachItemNode
 * builds a per-iteration node from this node and a given index.
 */
package net.zenviren.common.jdbc.xml;

/**
 * foreach节点<br>
 * 对collection中的每项按节点内的sql生成一段，以separator分隔，前后加open和close
 */
public class ForeachNode extends XmlSqlNode{
	private String collection;
	private String item;
	private String index;
	private String open;
	private String close;
	private String separator;

	public ForeachItemNode toForeachItemNode(int index){
		return new ForeachItemNode(this, index);
	}

	public String getCollection() {
		return collection;
	}
	public void setCollection(String collection) {
		this.collection = collection;
	}
	public String getItem() {
		return item;
	}
	public void setItem(String item) {
		this.item = item;
	}
	public String getIndex() {
		return index;
	}
	public void setIndex(String index) {
		this.index = index;
	}
	public String getOpen() {
		return open;
	}
	public void setOpen(String open) {
		this.open = open;
	}
	public String getClose() {
		return close;
	}
	public void setClose(String close) {
		this.close = close;
	}
	public String getSeparator() {
		return separator;
	}
	public void setSeparator(String separator) {
		this.separator = separator;
	}
}
