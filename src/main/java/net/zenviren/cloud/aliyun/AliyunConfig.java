/*
 * Holds the account-wide access key and secret key bound from properties under fxft.aliyun.
 * Per-service configs such as the OSS one fall back to these when their own keys are unset.
 */
package net.zenviren.cloud.aliyun;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 阿里云账号共用的accessKey和secretKey
 */
@ConfigurationProperties(prefix = "fxft.aliyun")
public class AliyunConfig {
    private String accessKey;
    private String secretKey;

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }
}
