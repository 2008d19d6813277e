/*
 * Prints a ContentNode tree to standard output for debugging by recursing through its child nodes.
 */
package com.zentezo.android.heliar.periodread.analyzer;

import com.zentezo.android.heliar.pub.vo.ContentNode;

public class Test {
	public static void test(ContentNode contentNode) {
		// A node prints its own line once per child, just before visiting that child. A node with
		// two children therefore prints twice, and a leaf prints nothing.
		for (int i = 0; i < contentNode.getChildNodes().size(); i++) {
			System.out.println("title:" + contentNode.getTitle() + 
					"; attachmentCount:" + contentNode.getAttachments().size() + 
					"; content:" + contentNode.getContent());
			
			test(contentNode.getChildNodes().get(i));
		}
	}
}
