/*
 * Treats the host of a finished URL as a service id for Spring Cloud's LoadBalancerClient and
 * swaps in the address of the instance it picks. With no client, no instance, or any error, the
 * URL is returned unchanged.
 */
package net.zenviren.cloud.http;

import java.net.URI;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.LoadBalancerClient;

public class ReqUrlWithLoadBalance extends ReqUrl {
    private static final Logger log = LoggerFactory.getLogger(ReqUrlWithLoadBalance.class);

    /**
     * Injected only when this object is a Spring bean and a client bean exists; otherwise it stays
     * null and URLs pass through unchanged.
     */
    @Autowired(required = false)
    private LoadBalancerClient loadBalancer;

    @Override
    public String changeUrl(String urlstr) {
        if (loadBalancer == null) {
            return urlstr;
        }

        try {
            URL url = new URL(urlstr);
            ServiceInstance instance = loadBalancer.choose(url.getHost());
            if (instance == null) {
                return urlstr;
            }

            URI requestUrl = loadBalancer.reconstructURI(instance, url.toURI());
            return requestUrl.toString();
        } catch (Exception e) {
            log.warn("ReqUrlWithLoadBalance转换url出错，直接返回输入值！urlstr="+urlstr, e);
            return urlstr;
        }
    }
}
