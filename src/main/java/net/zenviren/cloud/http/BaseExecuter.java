/*
 * Builds and runs one HTTP request through a fluent chain. The url, urlParams, headers, params and
 * encoding setters fill fields and return the concrete subtype T. An execute variant then calls
 * execute2, which asks the subclass's getMethod for a prepared Apache request. getMethod in turn
 * calls initGetDeletMethod or initPostPutMethod to resolve the URL through HttpUtil's ReqUrl and
 * to copy headers and parameters. The response body is read into a Result as a String or a byte
 * array, and the public variants turn it into SpEL, a bean or a JsonRespData, or hand it to a
 * callback, while a status other than 200/201 or any failure becomes an HttpUtilException carrying
 * the attribute log text.
 */
package net.zenviren.cloud.http;

import com.fasterxml.jackson.core.type.TypeReference;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;

import net.zenviren.common.el.SpEL;
import net.zenviren.common.entity.JsonRespData;
import net.zenviren.common.entity.Result;
import net.zenviren.common.function.ThrowableBiConsumer;
import net.zenviren.common.log.AbstractAutoLog;
import net.zenviren.common.log.IAttrLog;
import net.zenviren.common.log.IAutoLog;
import net.zenviren.common.util.JacksonUtil;
import net.zenviren.common.util.JaxbXmlUtil;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * T is the concrete executer type; every setter casts this to T so that chained calls keep
 * subclass methods such as queryString().
 */
public abstract class BaseExecuter<T> extends AbstractAutoLog<T>{
    private static final Logger log = LoggerFactory.getLogger(BaseExecuter.class);//执行HttpUtil相关的正常日志信息会用此logger输出
	
	protected HttpUtil httpUtil;
	/**
	 * Read by execute2 to decide whether response headers and body are logged and whether the log
	 * is printed; it is copied from the static HttpUtil.defaultDebugType at construction, so later
	 * changes to that default do not reach executers that already exist.
	 */
	protected HttpUtilConfig.HttpDebugType debugType;
	
	protected String encoding="UTF-8";//默认编码为UTF-8
	
	protected String reqUrl;//请求的URL字符串，可以是参数绑定的字符串模板
	protected List<String> reqUrlParams;//请求的URL参数，按顺序绑定URL模板中的参数
	/**
	 * Only filled through the queryString() methods of PostExecuter and PutExecuter;
	 * initPostPutMethod appends it to the URL while reqParams goes into the body.
	 */
	protected ReqParams<T> queryStringParams;//用于拼接在URL后的QueryString相关的请求参数
	/**
	 * Passed to ReqUrl.parse with the URL template, then used as the query string by
	 * initGetDeletMethod and as the form or JSON body by initPostPutMethod.
	 */
	protected ReqParams<T> reqParams;//请求参数
	protected ReqHeaders<T> reqHeaders;//请求的Header参数
	
	/**
	 * Package-private, so executers are obtained through HttpUtil's get, post, put and delete; the
	 * label and this class's logger are handed to AbstractAutoLog.
	 */
	BaseExecuter(HttpUtil httpUtil) {
		super("[HttpUtil]",log);
		this.httpUtil=httpUtil;
		this.debugType=HttpUtil.defaultDebugType;
	}
	
	/**
	 * 设置调试模式，指定是否输出请求与响应的Headers等相关信息
	 * @param debugType
	 * @return
	 */
	public T setDebugType(HttpUtilConfig.HttpDebugType debugType) {
		this.debugType=debugType;
		return (T) this;
	}
	
    @Override
    protected T getReturnObject() {
        return (T) this;
    }
    
    @Override
    protected void onLogConstTime(long time) {
    }

	/**
	 * 设置URL，多个字符串按顺序拼接为请求的URL
	 * @param urls 请求的URL各部分
	 * @return
	 */
	public T url(String... urls) {
		StringBuilder sb=new StringBuilder();
		for(String u:urls) {
			sb.append(u);
		}
		this.reqUrl=sb.toString();
		return (T) this;
	}
	
	/**
	 * 设置URL
	 * @param url 请求的URL
	 * @return
	 */
	public T url(String url) {
		this.reqUrl=url;
		return (T) this;
	}
	
	/**
	 * 设置请求的URL字符串中绑定的URL参数
	 * @param urlParam
	 */
	public T urlParams(Object... urlParam) {
		// The list is created lazily and each call appends, so repeated calls add bindings rather
		// than replace them; values go through String.valueOf, so null becomes the text "null",
		// and call order fixes binding order.
		if(this.reqUrlParams==null) this.reqUrlParams=new ArrayList<String>();
		for(Object up:urlParam) {
			this.reqUrlParams.add(String.valueOf(up));
		}
		return (T) this;
	}
	
	/**
	 * 取最终构造的请求URL
	 * @return
	 * @throws Exception
	 */
	public String getFinalUrl() throws Exception{
		 // Same resolution that initGetDeletMethod and initPostPutMethod start from, but without
		 // the query string they append afterwards.
		 return httpUtil.getRequrl().parse(this.reqUrl,this.reqUrlParams,this.reqParams);
	}
	
	/**
	 * 设置编码，默认为UTF-8
	 * @param encoding
	 * @return
	 */
	public T encoding(String encoding) {
		this.encoding=encoding;
		return (T) this;
	}
	
    /**
     * 设置Content-Type为application/json（注意：设置参数时注意参数的编码）
     * @return
     */
    public T setContentTypeToJson() {
        return this.headers().setContentTypeToJson().endHeaders();// 注意：设置参数时注意参数的编码
    }
	
	/**
	 * 返回请求Headers参数组装类，拼装完成调用endHeaders()返回到当前执行类
	 * @return
	 */
	public ReqHeaders<T> headers() {
		// Created once per executer and then reused, so repeated headers() calls accumulate into
		// the same ReqHeaders; it is built with this executer so that the chain can return to it.
		if(this.reqHeaders==null) this.reqHeaders=new ReqHeaders<T>((T) this);
		return this.reqHeaders;
	}
	
	/**
	 * 设置请求参数，默认会根据ReqParams中的参数类型，自动以表单形式还是请求体JSON形式发送
	 * @return
	 */
	public ReqParams<T> params(){
		if(this.reqParams==null) this.reqParams=new ReqParams<T>((T) this);
        return this.reqParams;
	}
	
	/**
	 * 设置把对象转换为JSON字符串到HTTP请求体传过去<p>
	 * 1、如果当前是POST或PUT方法，就用JSON发到请求体传过去<br>
	 * 2、设置Content-Type为application/json;charset=UTF-8<p>
	 * 注意：如果bodyObj是String类型，那么就直接把这个String发过去哦~
	 * @param bodyObj 准备发送到请求体的对象
	 * @return
	 */
	public T setJsonRequest(Object bodyObj) {
		// A String is sent as it is, anything else is serialized by Jackson first; the body set
		// here and the JSON Content-Type are both conditions initPostPutMethod checks to send a
		// body instead of a form.
		if(bodyObj instanceof String) {
			this.params().setBody(bodyObj);
		}else
			this.params().setBody(JacksonUtil.toJsonString(bodyObj));
		
		return this.headers().setContentTypeToUtf8Json().endHeaders();// 注意：设置参数时注意参数的编码
	}
	
	/**
	 * 设置回调函数，用当前执行类及日志对象进行处理
	 * @param consumer
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public T consumer(ThrowableBiConsumer<T,IAttrLog> consumer) {
		// The callback runs immediately, not when the request executes; any exception it throws is
		// rethrown as an HttpUtilException carrying the log text.
		try {
			consumer.accept((T)this, alog);
			return (T) this;
		} catch (Exception e) {
			throw new HttpUtilException("consumer执行出错！alog="+alog.toString());
		}
	}

	/**
	 * 取HTTP请求的执行Method对象
	 * @return
	 * @throws Exception
	 */
	protected abstract HttpRequestBase getMethod() throws Exception;
	
	/**
	 * 执行请求，返回Response响应包中的String型数据
	 * @return 返回Response响应包中的String型数据，encoding等于编码，默认为UTF-8
	 */
	public String executeString() {
		// Result.ofNull starts empty; true makes execute2 store the body decoded with the current
		// encoding.
		Result result=Result.ofNull();
		execute2(result,true);
		return result.getString();
	}
	
	/**
	 * 执行请求，返回Response响应包中的byte[]数据
	 * @return 返回Response响应包中的byte[]数据
	 */
	public byte[] executeBytes() {
		Result result=Result.ofNull();
		execute2(result,false);
		// false makes execute2 store the raw bytes, so the cast holds.
		return (byte[])result.get();
	}
	
	/**
	 * 执行请求，返回Response内容的SpEL对象
	 * @return 返回Response内容的SpEL对象
	 */
	public SpEL executeSpEL() {
		try {
			// An HttpUtilException raised by executeString is also caught here and wrapped once
			// more.
			return JacksonUtil.parseJsonToSpEl(executeString());
		} catch (Exception e) {
			throw new HttpUtilException("HttpUtil执行出错！"+alog.toString(),e);
		}
	}

	/**
	 * 执行请求，取字节数组类型返回结果，并交给biconsumer进行后期处理
	 * @param biconsumer 处理HTTP请求返回数据包的回调函数
	 */
    public void executeBytes(BiConsumer<HttpResponse,byte[]> biconsumer){
		Result result=Result.ofNull();
		// execute2's finally block has already consumed the entity before this returns, so the
		// callback must rely on the byte array argument rather than reading the response entity.
		HttpResponse httpResp=execute2(result,false);
		try {
			biconsumer.accept(httpResp,(byte[])result.get());
		} catch (Exception e) {
			throw new HttpUtilException("executeBytes执行biconsumer出错！alog="+alog.toString());
		}
    }
    
    /**
     * 执行请求，取字符串类型返回结果，并交给biconsumer进行后期处理
     * @param biconsumer 处理HTTP请求返回数据包的回调函数
     */
    public void executeString(BiConsumer<HttpResponse,String> biconsumer){
		Result result=Result.ofNull();
		HttpResponse httpResp=execute2(result,true);
		try {
			biconsumer.accept(httpResp,result.getString());
		} catch (Exception e) {
			throw new HttpUtilException("executeString执行biconsumer出错！alog="+alog.toString());
		}
    }
	
    /**
     * 执行HTTP连接，并把Response数据包中的Byte[]或String数据存放到respBody中
     * @param stringResult true相当于executeString()，把String类型的body存放到respBody中； false相当于executeBytes()，存放byte[]类型的body
     * @return HTTP响应对象
     */
    private HttpResponse execute2(Result respBody,boolean stringResult){
        // Checked before any network work; respBody must be non-null because the body is written
        // into it.
        if(this.reqUrl==null) {
            alog.logError("Exception","尚未设置请求的URL！");
            throw new HttpUtilException("尚未设置请求的URL！ "+alog.toString());
        }
        Objects.requireNonNull(respBody,"参数Result不能为null！");
        
        HttpResponse response = null;
        try {
            // The subclass builds the request here, which is also where URL parsing, headers and
            // the request body are filled in and logged.
            HttpRequestBase method=getMethod();
            
            // Only the execute call is timed, e.g. a 120 ms call with status 200 is logged as "200
            // (120ms)" under RespCode.
            long startTime = System.currentTimeMillis();
            response = httpUtil.getHttpClient().execute(method);
            long endTime = System.currentTimeMillis();
            int statuscode = response.getStatusLine().getStatusCode();
            if(alog!=null) {
            	alog.log("RespCode",statuscode+" ("+(endTime-startTime)+"ms)");
            	// With None the headers are skipped; All logs every header, and ExcludeCookie
            	// skips those whose name contains "Cookie", such as Set-Cookie.
            	if(debugType!=HttpUtilConfig.HttpDebugType.None)
                for (Header h : response.getAllHeaders()) {
                	switch (debugType) {
                	case All:
                            alog.log("RespHeader: "+h.getName(), h.getValue());
                		break;
                	case ExcludeCookie:
                		if(!h.getName().contains("Cookie")) {
                			alog.log("RespHeader: "+h.getName(), h.getValue());
                		}
                		break;
                	}
                }
            }
            // Only 200 and 201 count as success; for anything else, e.g. 404 or 302, the body is
            // read, shortened by autoCutString and put into the exception message.
            if(statuscode!=200 && statuscode!=201){
            	String restr=EntityUtils.toString(response.getEntity(),encoding);
                throw new HttpUtilException("执行HTTP请求返回了失败状态码！code="+statuscode+"; restr="+IAutoLog.autoCutString(restr)+"; alog="+alog.toString());
            }
            if(stringResult) {
            	// The body text is logged only in string mode and only when debugType is not None.
            	respBody.set(EntityUtils.toString(response.getEntity(),encoding));
            	if(debugType!=HttpUtilConfig.HttpDebugType.None)
            	alog.log("RespBody",IAutoLog.autoCutString(respBody.getString()));
            }else
            	respBody.set(EntityUtils.toByteArray(response.getEntity()));
            
            return response;
        } catch (HttpUtilException e){
           throw e;
        } catch (Exception e) {
            alog.logError(e);
            throw new HttpUtilException("HttpUtil执行出错！"+alog.toString(),e);
        } finally{
            // Consuming the entity frees the connection even when the request failed; an error
            // here is only logged so it cannot replace the result or the original exception.
            if(response!=null){
                try {
                    EntityUtils.consume(response.getEntity());
                } catch(Exception e){
                    log.error("EntityUtils.finallycomsume出错！",e);
                }
            }
            // The gathered log is printed once per execution, only when debugging is on and the
            // inherited isPrintLog flag allows it.
            if(debugType!=HttpUtilConfig.HttpDebugType.None && isPrintLog) {
            	alog.print(postLogger);
            }
        }
    }
    
	/**
	 * 执行请求，并把内容解析为参数对应的类型的实例对象<p>
	 * 如果返回的Response的Content-Type类型为XML类型，则调用JAXBXml进行解析转换<br>
	 * 否则调用Jackson按JSON进行解析转换
	 * @param recls 返回的数据包，转换为的Java对象的Class类型
	 * @return 返回的数据包转换后的Java对象实例
	 */
	public <K> K execute(Class<K> recls) {
		Result result=Result.ofNull();
		HttpResponse resp=execute2(result,true);
		String respstr=result.getString();
		// Both spellings of Content-Type are tried; a value containing "/xml", e.g.
		// application/xml or text/xml, selects JAXB, and anything else, including a missing
		// header, goes to Jackson.
		Header h=resp.getFirstHeader("Content-Type");
		if(h==null) h=resp.getFirstHeader("content-type");
		if(h!=null && h.getValue().contains("/xml")) {
			try {
				return JaxbXmlUtil.convertToJavaBean(respstr, recls);
			} catch (Exception e) {
				throw new HttpUtilException("HttpUtil执行出错！"+alog.toString(),e);
			}
		}else {
			try {
				return JacksonUtil.parseJsonString(respstr, recls);
			} catch (Exception e) {
				throw new HttpUtilException("HttpUtil执行出错！"+alog.toString(),e);
			}
		}
	}
    
	/**
	 * 执行请求，把返回的数据包当成Json字符串，转换为typeRef指定的类型返回
	 * @return 返回再转换为指定类型的对象
	 */
    public <K> K execute(TypeReference<K> typeRef) {
        String restr=executeString();
        try {
            return JacksonUtil.parseJsonString(restr, typeRef);
        } catch (Exception e) {
            throw new HttpUtilException("HttpUtil执行出错！"+alog.toString(),e);
        }
    }
    
    /**
     * 执行请求，并把内容转换为JsonRespData对象
     * @return 返回JsonRespData对象
     */
    public <K> JsonRespData<K> executeJsonResp(TypeReference<K> typeRef){
        // Parsing is left to JsonRespData.ofJson, so its errors are not wrapped into
        // HttpUtilException here.
        String restr=executeString();
        return JsonRespData.ofJson(restr, typeRef);
    }
    
    /**
     * 初始化HttpGet或HttpDelete的公用请求部分
     * 
     * @param get
     * @throws Exception
     */
    protected void initGetDeletMethod(HttpRequestBase get) throws Exception{
    	String url=httpUtil.getRequrl().parse(this.reqUrl,this.reqUrlParams,this.reqParams);
        if(this.reqParams!=null) {
	        String queryString=this.reqParams.toQueryString(encoding);
	        if(queryString.length()>0) {
	        	if(url.indexOf("?")!=-1)
	        		url=url+"&"+queryString;
	        	else
	        		url=url+"?"+queryString;
	        }
        }
        // URI.create throws IllegalArgumentException on a malformed URL, which execute2 wraps into
        // HttpUtilException.
        get.setURI(URI.create(url));
        // Headers are copied before logging, so the ReqHeader entries show what is actually sent.
        if(this.reqHeaders!=null) this.reqHeaders.getHeaderMap().forEach((k,v)->get.setHeader(k,v));
        if(alog!=null) {
        	alog.log("ReqUrl",url).log("Encoding",encoding);
            for (Header h : get.getAllHeaders()) {
            	alog.log("ReqHeader: "+h.getName(), h.getValue());
            }
        }
    }
    
    /**
     * 初始化HttpPut或HttpPost的公用请求部分
     * @param post
     * @throws Exception
     */
    protected void initPostPutMethod(HttpEntityEnclosingRequestBase post) throws Exception {
    	String url=httpUtil.getRequrl().parse(this.reqUrl,this.reqUrlParams,this.reqParams);
        if(this.queryStringParams!=null) {
	        String queryString=this.queryStringParams.toQueryString(encoding);
	        if(queryString.length()>0) {
	        	if(url.indexOf("?")!=-1)
	        		url=url+"&"+queryString;
	        	else
	        		url=url+"?"+queryString;
	        }
        }
        post.setURI(URI.create(url));
        if(this.reqHeaders!=null) this.reqHeaders.getHeaderMap().forEach((k,v)->post.setHeader(k,v));
        if(alog!=null) {
        	alog.log("ReqUrl",post.getURI()).log("Encoding",encoding);
            for (Header h : post.getAllHeaders()) {
            	alog.log("ReqHeader: "+h.getName(), h.getValue());
            }
        }
        
        //如果请求参数包含请求体对象，或者Content-Type类型为JSON，那么就以请求体发送
        boolean sendbody=false;
        // Either condition switches to a raw body; with neither, reqParams are sent as a
        // URL-encoded form.
        if(reqParams!=null && reqParams.containsBodyObject()) sendbody=true;
        if(reqHeaders!=null && reqHeaders.isJsonContentType()) sendbody=true;
        
        if(sendbody) {
        	// When only the JSON Content-Type triggered body mode and no params exist, an empty
        	// body is sent.
        	String reqstr="";
        	if(reqParams!=null) {
        		reqstr=reqParams.getBodyJson();
        	}
        	
        	// The body text is encoded with the executer's encoding.
        	StringEntity entity=new StringEntity(reqstr,encoding);
        	post.setEntity(entity);
        	
        	if(alog!=null) {
        		alog.log("ReqBody", reqstr);
        	}
        }else {
	        //新建表单列表对象
	        List<NameValuePair> params = new ArrayList<NameValuePair>();
	        //添加参数
	        if(reqParams!=null) {
	        	// Each parameter name becomes one form pair, in the order getAllParamNames returns
	        	// them, and is logged with its value.
	        	for(String name:reqParams.getAllParamNames()) {
	        		BasicNameValuePair nv=new BasicNameValuePair(name, reqParams.getParamByName(name));
	        		params.add(nv);
	        		
	            	if(alog!=null) {
	            		alog.log("Param: "+nv.getName(), nv.getValue());
	            	}
	        	}
	        }
	        // The form is encoded with the same encoding; with no params it is an empty form body.
	        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,encoding);
	        //设置表单的Entity对象到Post请求中
	        post.setEntity(entity);
        }
    }
    
}
