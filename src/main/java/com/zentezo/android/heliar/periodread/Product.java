/*
 * Holds one periodical product, together with the user's subscription and billing keys for it, as
 * public fields, with a toString for logging.
 */
package com.zentezo.android.heliar.periodread;

/**
 *
 *期刊/产品信息
 *
 */
public class Product {
    /**
     * 产品/期刊的唯一编号
     */
    public int  	id;

    /**
     * 期刊封面的唯一编号
     */
    public String  cover;

    /**
     *  期刊/产品的简介
     */
    public String   description;

    /**
     *  期刊/产品的显示标题
     */
    public String   name;

    /**
     * 期刊/产品的读者端图标唯一编号
     */
    public String   icon;

    /**
     * 期刊/产品的简述信息
     */
    public String   intro ;

    /**
     * 用户在当前产品中订阅的服务的叫发使用key,单次类产品没有
     */
    public String   ordKey ;

    /**
     * 用户在当前产品中订阅的服务的叫发使用key，单次类产品无此节点
     */
    public String   ordNum ;

    /**
     * 用户在当前产品中订阅的服务的计费使用key,单次类产品无此节点
     */
    public String   cordKey ;

    /**
     * 用户在当前产品中订阅的服务的计费使用key,单次类产品无此节点
     */
    public String   cordNum ;

    /**
     * 产品列表显示顺序
     */
    public int   order;

    /**
     * 产品使用期限
     */
    public String   serviceCode ;

    /**
     * 产品订阅状态
     */
    public int status ;

    /**
     * 0：无试阅
     * 1:有试阅
     */
    public int   trial ;

    /**
     * 当前产品所属的vas_id
     */
    public String vasId ;

    /**
     * Pairs from id through description are closed by ']' alone. From icon onward each label also
     * starts with ']', so the output reads like "description:x]]icon:y]]intro:z". ordKey is
     * printed twice, and the string ends with vasId followed by ']'.
     */
    @Override
    public String toString() {
        return
                "id:" + id + "]" +
                "name:" + name + "]" +
                "cordKey:" + cordKey + "]" +
                "cordNum:" + cordNum + "]" +
                "cover:" + cover + "]" +
                "description:" + description + "]" +
                "]icon:" + icon + "]" +
                "]intro:" + intro + "]" +
                "]ordKey:" + ordKey + "]" +
                "]ordKey:" + ordKey + "]" +
                "]ordNum:" + ordNum + "]" +
                "]order:" + order + "]" +
                "]serviceCode:" + serviceCode + "]" +
                "]status:" + status + "]" +
                "]trial:" + trial + "]" +
                "]vasId:" + vasId
                + "]";
    }


}
