/*
 * Binds MinIO connection settings (endpoint, region, access key, secret key) from properties under
 * fxft.minio, with plain getters and setters and a toString suited to logging.
 */
package net.zenviren.cloud.minio;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * MinIO的配置
 */
@ConfigurationProperties(prefix = "fxft.minio")
public class MinioUtilConfig {
    private String endpoint;
    private String region;
    private String accessKey;
    private String secretKey;

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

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

    /**
     * 不输出secretKey
     */
    @Override
    public String toString() {
        // Any field added to the class must be appended here by hand, and secretKey must stay out
        // of the string.
        return "MinioUtilConfig [endpoint=" + endpoint + ", region=" + region + ", accessKey=" + accessKey + "]";
    }
}
