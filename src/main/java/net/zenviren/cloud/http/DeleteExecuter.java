/*
 * Sends an HTTP DELETE: getMethod creates an HttpDelete and lets initGetDeletMethod put parameters
 * into the query string and copy the headers.
 */
package net.zenviren.cloud.http;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpRequestBase;

public class DeleteExecuter extends BaseExecuter<DeleteExecuter>{
	
	DeleteExecuter(HttpUtil httpUtil) {
		super(httpUtil);
	}
	
    @Override
    protected HttpRequestBase getMethod() throws Exception {
        HttpDelete del=new HttpDelete();
        this.initGetDeletMethod(del);
        return del;
    }
	
}
