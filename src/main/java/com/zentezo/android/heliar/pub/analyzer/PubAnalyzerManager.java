/*
 * Eagerly built singleton that finds the analyzer for a raw title by delegating to the PubConfig
 * singleton, keeping no state of its own.
 */
package com.zentezo.android.heliar.pub.analyzer;

import com.zentezo.android.heliar.pub.config.PubConfig;

/**
 * PubAnalyzer的管理器
 * 
 *  注意：本类使用的是单例模式
 * 
 */
public class PubAnalyzerManager {
	/**
	 * 单例
	 */
	private static PubAnalyzerManager instance = new PubAnalyzerManager();
	public PubAnalyzer getPubAnalyzer(String rawTitle){
		return PubConfig.getInstance().getPubAnalyzerByRawTitle(rawTitle);
	}
	private PubAnalyzerManager(){}
	public static PubAnalyzerManager getInstance(){
		return instance;
	}

}
