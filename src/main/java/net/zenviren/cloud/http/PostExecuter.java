/*
 * Sends an HTTP POST whose parameters go into the body, as a form or as JSON, via
 * initPostPutMethod, while queryString() offers a separate parameter set appended to the URL.
 */
package net.zenviren.cloud.http;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * HTTP的Post请求组装类
 *
 */
public class PostExecuter extends BaseExecuter<PostExecuter>{
	
	PostExecuter(HttpUtil httpUtil) {
		super(httpUtil);
	}
	
    @Override
    protected HttpRequestBase getMethod() throws Exception {
        HttpPost post=new HttpPost();
        this.initPostPutMethod(post);
        return post;
    }
    
    /**
     * 设置URL上拼接的QueryString的相关参数
     * @return
     */
    public ReqParams<PostExecuter> queryString(){
    	// Created once and reused, so repeated calls add to the same set.
    	if(queryStringParams==null) {
    		queryStringParams=new ReqParams<PostExecuter>(this);
    	}
		return queryStringParams;
    }
}
