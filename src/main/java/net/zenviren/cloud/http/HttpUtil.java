/*
 * Holds the shared pooled Apache HttpClient and the ReqUrl that resolves URL templates, and hands
 * out a new executer per request for GET, POST, PUT or DELETE. Each executer keeps a reference to
 * this instance and calls getHttpClient and getRequrl when it runs, so replacing either through
 * the setters also affects executers already created. The static defaultDebugType is copied into
 * every new executer.
 */
package net.zenviren.cloud.http;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 本工具类支持通过修改yml文件配置日志输出的级别
 * 
 * 由于该类中的日志信息为http请求正常输出的信息，因此日志级别建议通过yml的配置文件修改为INFO，就不会输出了
 * 配置如下：
 *     logging:
 *       level:
 *         net.zenviren.cloud.http.HttpUtil: INFO
 * 
 * 注意：该类初始化的HTTPClient使用默认的HTTPS证书及主机名校验！
 */
public class HttpUtil {
	private static final Logger log = LoggerFactory.getLogger(HttpUtil.class);//执行HttpUtil相关的正常日志信息会用此logger输出
    /**
     * Public and mutable; HttpUtilAutoConfiguration overwrites it from configuration, and only
     * executers created afterwards see the new value.
     */
    public static HttpUtilConfig.HttpDebugType defaultDebugType=HttpUtilConfig.HttpDebugType.ExcludeCookie;
    
	private CloseableHttpClient httpClient=null;
	private ReqUrl requrl;
	
	/**
	 * 设置httpClient，替换构造函数中初始化的HttpClient
	 * 
	 * @param httpClient 具体对HttpClient的调优还是由用户自己初始化
	 */
	public void setHttpClient(CloseableHttpClient httpClient) {
		this.httpClient=httpClient;
	}

	/**
	 * 使用默认参数构造HttpUtil<p>
	 * 发送HTTP请求的读超时时间=10000<br>
	 * 最大连接线程数=100<br>
	 * 每个路由地址最大连接线程数=10(该参数是应用于多个后端服务器负载均衡场景，在单ip地址下可以直接设置为最大线程数)
	 */
	public HttpUtil() {
		this(0,0,0);
	}
	
	/**
	 * 构造HttpUtil
	 * @param httpReqTimeout 发送HTTP请求的读超时时间，小于等于0时使用默认值10000（10秒）
	 * @param connTotal 最大连接线程数，小于等于0时使用默认值100
	 * @param connPerRoute 每个路由地址最大连接线程数，小于等于0时使用默认值10(该参数是应用于多个后端服务器负载均衡场景，在单ip地址下可以直接设置为最大线程数)
	 * 
	 */
	public HttpUtil(int httpReqTimeout,int connTotal,int connPerRoute) {
		log.debug("HttpUtil defaultDebugType is "+defaultDebugType);
		requrl=new ReqUrl();
		try{
			// Zero or negative arguments fall back to defaults, e.g. new HttpUtil(0, 50, 0) gives
			// a 10000 ms socket timeout, 50 connections in total and 10 per route.
			if(httpReqTimeout<=0) httpReqTimeout=10000;
			if(connTotal<=0) connTotal=100;
			if(connPerRoute<=0) connPerRoute=10;
			
			// The connect timeout is fixed at 1000 ms; only the socket read timeout is
			// configurable.
			RequestConfig requestconf=RequestConfig.custom().setConnectTimeout(1000).setSocketTimeout(httpReqTimeout).build();

			SSLConnectionSocketFactory sslsf=SSLConnectionSocketFactory.getSocketFactory();//使用默认的https处理实例
			
	        httpClient = HttpClients.custom().setMaxConnTotal(connTotal).setMaxConnPerRoute(connPerRoute)//设置最大连接线程数
	        		.setDefaultRequestConfig(requestconf)
	        		.setSSLSocketFactory(sslsf)
	        		.build();
		}catch(Exception e){
			throw new HttpUtilException("HttpUtil配置HttpClient出错！",e);
		}
		
	}
	
	/**
	 * 返回具体的httpClient
	 * @return
	 */
	CloseableHttpClient getHttpClient() {
		return httpClient;
	}
    
	/**
	 * 返回get请求组装类
	 * @return
	 */
	public GetExecuter get(){
		return new GetExecuter(this);
	}
	
	/**
	 * 返回post请求组装类
	 * @return
	 */
	public PostExecuter post(){
		return new PostExecuter(this);
	}
	
	/**
	 * 返回put请求组装类
	 * @return
	 */
	public PutExecuter put() {
		return new PutExecuter(this);
	}
	
	/**
	 * 返回delete请求组装类
	 * @return
	 */
	public DeleteExecuter delete(){
		return new DeleteExecuter(this);
	}

    public ReqUrl getRequrl(){
        return requrl;
    }

    public void setRequrl(ReqUrl requrl){
        this.requrl=requrl;
    }
}
