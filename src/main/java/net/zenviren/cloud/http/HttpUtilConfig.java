/*
 * Binds HTTP client settings from properties under fxft.http: the debug output mode, the request
 * timeout and the connection pool limits.
 */
package net.zenviren.cloud.http;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * HttpUtil的配置，0表示使用HttpUtil的默认值
 */
@ConfigurationProperties(prefix = "fxft.http")
public class HttpUtilConfig {

    /**
     * Values allowed for the debug property; Spring binds the property text to a constant by name.
     */
    public static enum HttpDebugType {
        None, All, ExcludeCookie
    }

    /** null时保持HttpUtil.defaultDebugType */
    private HttpDebugType debug;
    /**
     * The int fields stay 0 when their property is absent, which per the class comment keeps the
     * HttpUtil default.
     */
    private int reqTimeout;
    private int connTotal;
    private int connPerRoute;

    public HttpDebugType getDebug() {
        return debug;
    }

    public void setDebug(HttpDebugType debug) {
        this.debug = debug;
    }

    public int getReqTimeout() {
        return reqTimeout;
    }

    public void setReqTimeout(int reqTimeout) {
        this.reqTimeout = reqTimeout;
    }

    public int getConnTotal() {
        return connTotal;
    }

    public void setConnTotal(int connTotal) {
        this.connTotal = connTotal;
    }

    public int getConnPerRoute() {
        return connPerRoute;
    }

    public void setConnPerRoute(int connPerRoute) {
        this.connPerRoute = connPerRoute;
    }
}
