/*
 * Links a flat list of nodes into trees by matching each node's parent id to another node's id. It
 * returns only the roots, in input order, with their children attached beneath them.
 */
package net.zenviren.common.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 创建树工具
 */
public class TreeUtil {

	/**
	 *	结点列表转换为树形结点
	 */
	public static <E extends BaseTreeNode> Collection<E> toTree(Collection<E> dataList) {
		Map<String, E> map = new LinkedHashMap<>();
		// A later node with the same id replaces an earlier one.
		dataList.forEach(n -> map.put(n.fetchNodeId(), n));

		// 筛选顶级节点
		map.forEach((k, v) -> {
			BaseTreeNode parent = map.get(v.fetchNodeParentId());
			if (parent != null) {
				parent.addChildren(v);
			} else {
				v.setTopNode(true);
			}
		});
		Iterator<Map.Entry<String, E>> iter = map.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, E> en = iter.next();
			if (en.getValue().isTopNode()) {
				continue;
			}
			iter.remove();
		}
		return map.values();
	}
}
