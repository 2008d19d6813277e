package com.zentezo.android.heliar.utils;

import org.w3c.dom.Node;

/**
 * DOM helpers.
 */
public class XMLUtils {

	/**
	 * The text held by a node: its own value, or for an element the text of all its children
	 * joined. A missing node gives "".
	 */
	public static String getNodeValue(Node node) {
		if (node == null) {
			return "";
		}
		if (node.getNodeType() != Node.ELEMENT_NODE) {
			return node.getNodeValue() == null ? "" : node.getNodeValue();
		}
		StringBuilder sb = new StringBuilder();
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			sb.append(getNodeValue(child));
		}
		return sb.toString();
	}
}
