/*
 * Contract for turning one raw record into a Pub.
 */
package com.zentezo.android.heliar.pub.analyzer;

import com.zentezo.android.heliar.pub.vo.Pub;
import com.zentezo.android.heliar.raw.Raw;

public interface PubAnalyzer {
	
	public Pub analyse(Raw rawdata);
	
}
