/*
 * Binds the OSS endpoint, bucket, folder and optional keys from properties under fxft.aliyun.oss.
 * The key getters take the shared account config, so a key left unset here resolves to the shared
 * one.
 */
package net.zenviren.cloud.aliyun.oss;

import org.springframework.boot.context.properties.ConfigurationProperties;

import net.zenviren.cloud.aliyun.AliyunConfig;

/**
 * OSS的配置；accessKey和secretKey未设置时使用AliyunConfig中共用的
 */
@ConfigurationProperties(prefix = "fxft.aliyun.oss")
public class AliOssConfig {
    private String endpoint;
    private String bucket;
    private String folder;
    private String accessKey;
    private String secretKey;

    /**
     * Only null counts as unset: an empty string bound from properties is returned as is and does
     * not fall back to the shared key.
     */
    public String getAccessKey(AliyunConfig yunconfig) {
        return accessKey != null ? accessKey : yunconfig.getAccessKey();
    }

    /**
     * Uses the same null-only fallback as the access key; the two keys resolve independently, so
     * one may come from here and the other from the shared config.
     */
    public String getSecretKey(AliyunConfig yunconfig) {
        return secretKey != null ? secretKey : yunconfig.getSecretKey();
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }
}
