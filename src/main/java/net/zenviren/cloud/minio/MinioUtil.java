/*
 * Holds a MinIO client built lazily from the configured endpoint, region and credentials, plus a
 * helper that creates a bucket when it is missing. getMinioClient uses double-checked locking on a
 * volatile field, so concurrent first calls build only one client. shutdown clears the field,
 * after which the next call builds a new client.
 */
package net.zenviren.cloud.minio;

import io.minio.BucketExistsArgs;
import io.minio.MakeBucketArgs;
import io.minio.MinioClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinioUtil {

    private final static Logger log = LoggerFactory.getLogger(MinioUtil.class);

    private MinioUtilConfig minioConfig;

    private volatile MinioClient minioClient;

    public MinioUtil(MinioUtilConfig minioConfig) {
        this.minioConfig = minioConfig;
    }

    public MinioClient getMinioClient() {
        if (minioClient == null) {
            synchronized (this) {
                if (minioClient == null) {
                    try {
                        minioClient = MinioClient.builder()
                                .endpoint(minioConfig.getEndpoint())
                                .region(minioConfig.getRegion())
                                .credentials(minioConfig.getAccessKey(), minioConfig.getSecretKey())
                                .build();
                        log.info("初始化MinioClient成功！config=" + minioConfig);
                    } catch (Exception e) {
                        // The field stays null on failure, so the next call tries to build the
                        // client again.
                        throw new RuntimeException("实例化MinioClient出错！config=" + minioConfig, e);
                    }
                }
            }
        }
        return minioClient;
    }

    /**
     * 检查并创建bucket
     */
    public void checkAndCreateBucket(String bucket) throws Exception {
        // makeBucket is called only when bucketExists returns false. Exceptions from either call
        // propagate to the caller.
        boolean isExist = getMinioClient().bucketExists(BucketExistsArgs.builder().bucket(bucket).build());
        if(!isExist) {
            getMinioClient().makeBucket(MakeBucketArgs.builder().bucket(bucket).build());
            log.debug("初始化MinioClient，创建Bucket文件夹：" + bucket);
        }
    }

    /**
     * Package-private; the auto-configuration registers it as the bean's destroy method.
     */
    void shutdown() {
        this.minioClient = null;
        log.info("MinioUtil成功关闭！");
    }
}
