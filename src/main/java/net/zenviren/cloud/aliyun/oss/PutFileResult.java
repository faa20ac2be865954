/*
 * Pairs the URL at which an uploaded file is reached with the PutObjectResult the OSS client
 * returned for that upload; both are plain settable fields.
 */
package net.zenviren.cloud.aliyun.oss;

import com.aliyun.oss.model.PutObjectResult;

/**
 * 上传文件的结果：访问的url和OSS返回的PutObjectResult
 */
public class PutFileResult {
    private String url;
    private PutObjectResult putObjectResult;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public PutObjectResult getPutObjectResult() {
        return putObjectResult;
    }

    public void setPutObjectResult(PutObjectResult putObjectResult) {
        this.putObjectResult = putObjectResult;
    }
}
