/*
 * Splits the query part of a URL into key/value pairs and keeps them in paramMap for lookup.
 * analysis must run before getParam, and each call replaces the previous result, so one instance
 * holds only the last URL parsed.
 */
package com.torranor.tangsong.tools;

import java.util.HashMap;
import java.util.Map;

/**
 * 本类提供URL中键值对的解析功能
 * 本类实现：
 *  1、解析URL字符串，并将相应的参数存入集合paramMap中；
 *  2、getParam(String key)，根据key返回地址中的值
 *  其中参数格式如下：
 *  url为一般的Http地址，但是参数随后，如：http://www.host.example?name=zhangsan&age=18，
 *  key为英文名称，后面跟着value
 */
public class URLAnalysis {
    private Map<String, String> paramMap = new HashMap<String, String>();
     
    /**
     * 解析传入的URL字符串中的键值对
     * @param url
     */
    public void analysis(String url){
        // Clearing first keeps keys from an earlier URL out of this result.
        paramMap.clear();
        // An empty string leaves the map empty; a null url throws NullPointerException at
        // substring.
        if (!"".equals(url))
        {
            // With no '?', indexOf gives -1, so the whole string is parsed from index 0: "a?x=1&y"
            // yields the pieces "x=1" and "y", and "a?" yields one empty piece, stored as ""
            // mapped to "".
            String[] parameters = url.substring(url.indexOf('?') + 1).split("&");
            for (String s : parameters)
            {
                // A piece with no '=' maps to ""; for "k=a=b" only "a" is kept; a repeated key
                // keeps its last value; values are not URL-decoded.
                String[] values = s.split("=");
                paramMap.put(values[0], values.length > 1 ? values[1] : "");
            }
        }
    }
     
    /**
     * 通过传入的键获取值
     * @param key
     * @return
     */
    public String getParam(String key){
        // Returns null for a key absent from the last parsed URL, and "" for a key given without a
        // value.
        return paramMap.get(key);
    }

}
