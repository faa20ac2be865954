/*
 * Sends an HTTP GET, building a fresh HttpGet on each execution and filling its URL, query string
 * and headers through initGetDeletMethod.
 */
package net.zenviren.cloud.http;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * HTTP的GET请求组装类
 *
 */
public class GetExecuter extends BaseExecuter<GetExecuter>{
	
	GetExecuter(HttpUtil httpUtil) {
		super(httpUtil);
	}
	
    @Override
    protected HttpRequestBase getMethod() throws Exception {
        HttpGet get=new HttpGet();
        this.initGetDeletMethod(get);
        return get;
    }
}
