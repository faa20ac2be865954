/*
 * Works like the POST executer but with HttpPut: parameters go into the body, and queryString()
 * collects those appended to the URL.
 */
package net.zenviren.cloud.http;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * HTTP的Put请求组装类
 *
 */
public class PutExecuter extends BaseExecuter<PutExecuter>{
	
	PutExecuter(HttpUtil httpUtil) {
		super(httpUtil);
	}
	
    @Override
    protected HttpRequestBase getMethod() throws Exception {
        HttpPut put=new HttpPut();
        this.initPostPutMethod(put);
        return put;
    }
    
    /**
     * 设置URL上拼接的QueryString的相关参数
     * @return
     */
    public ReqParams<PutExecuter> queryString(){
    	// Created on first use and shared by later calls; if it is never called, no query string
    	// is added.
    	if(queryStringParams==null) {
    		queryStringParams=new ReqParams<PutExecuter>(this);
    	}
		return queryStringParams;
    }
    
}
