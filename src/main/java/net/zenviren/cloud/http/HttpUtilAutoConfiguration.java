/*
 * Spring Boot configuration that builds the HttpUtil bean from HttpUtilConfig unless the
 * application declares its own. After injection it copies the configured debug type into
 * HttpUtil.defaultDebugType. When the LoadBalancerClient class is on the classpath, it also swaps
 * the bean's ReqUrl for a ReqUrlWithLoadBalance.
 */
package net.zenviren.cloud.http;

import javax.annotation.PostConstruct;

import net.zenviren.common.log.AttrLog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(HttpUtilConfig.class)
public class HttpUtilAutoConfiguration {
    private static final Logger log = LoggerFactory.getLogger(HttpUtilAutoConfiguration.class);//执行HttpUtil相关的正常日志信息会用此logger输出

	@Autowired
	private HttpUtilConfig config;

	public HttpUtilAutoConfiguration() {
	    log.info("===fxft-cloud Version: V20181010_01===");
	}

	@PostConstruct
	private void init() {
	    // A null debug setting keeps the built-in ExcludeCookie default; since the field is
	    // static, the new default applies to executers created afterwards from any HttpUtil
	    // instance.
	    if(config.getDebug()!=null)
	    HttpUtil.defaultDebugType=config.getDebug();
	}

	/**
	 * 如果没有引入springcloud的负载均衡，则不会加入该Bean
	 * @param httpUtil
	 * @return
	 */
	@ConditionalOnClass(name = "org.springframework.cloud.client.loadbalancer.LoadBalancerClient")
	@Bean
	public ReqUrlWithLoadBalance createReqUrlWithLoadBalance(HttpUtil httpUtil) {
		// Besides exposing the bean, this replaces the URL resolver on the injected HttpUtil, so
		// every later request from that instance resolves its URL through ReqUrlWithLoadBalance.
		ReqUrlWithLoadBalance reqUrlWithLoadBalance=new ReqUrlWithLoadBalance();
		httpUtil.setRequrl(reqUrlWithLoadBalance);
		log.info("设置HttpUtil支持springcloud的LoadBalancer！");
		return reqUrlWithLoadBalance;
	}

	@Bean
    @ConditionalOnMissingBean(HttpUtil.class)// 项目配置的对象，优先使用项目中的配置
	public HttpUtil createHttpUtil() {
	    AttrLog alog=AttrLog.get("Create HttpUtil Bean by HttpUtilAutoConfiguration.")
	            .log("reqTimeout", config.getReqTimeout())
	            .log("connTotal", config.getConnTotal())
	            .log("connPerRoute", config.getConnPerRoute());
	    log.debug(alog.toString());
	    
	    // Config values of zero or less fall back to HttpUtil's own defaults.
	    return new HttpUtil(config.getReqTimeout(), config.getConnTotal(), config.getConnPerRoute());
	}
}
