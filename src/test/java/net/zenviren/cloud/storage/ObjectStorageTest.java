/*
 * Tests the Aliyun OSS client and the MinIO helper against a local storage stub that both
 * endpoints point to. For OSS it checks the stored bytes, the object key built from folder, day
 * and file name, the returned URL with the bucket as a host prefix, and the ETag. It also checks
 * that a zipped upload holds exactly one named entry. For MinIO it checks that a missing bucket is
 * created and that a second create call on an existing bucket does not throw.
 */
package net.zenviren.cloud.storage;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import io.minio.BucketExistsArgs;
import net.zenviren.cloud.aliyun.AliyunConfig;
import net.zenviren.cloud.aliyun.oss.AliOssClient;
import net.zenviren.cloud.aliyun.oss.AliOssConfig;
import net.zenviren.cloud.aliyun.oss.PutFileResult;
import net.zenviren.cloud.minio.MinioUtil;
import net.zenviren.testapp.StorageStub;
import net.zenviren.testapp.TestApplication;

/**
 * Both clients use the stub's port, taken from STUB_STORAGE_PORT and falling back to 19000.
 */
@SpringBootTest(classes = TestApplication.class, properties = {
        "fxft.aliyun.access-key=ak", "fxft.aliyun.secret-key=sk",
        "fxft.aliyun.oss.endpoint=http://127.0.0.1:${STUB_STORAGE_PORT:19000}",
        "fxft.aliyun.oss.bucket=files", "fxft.aliyun.oss.folder=up",
        "fxft.minio.endpoint=http://127.0.0.1:${STUB_STORAGE_PORT:19000}",
        "fxft.minio.access-key=minio", "fxft.minio.secret-key=minio-secret"})
class ObjectStorageTest {

    @Autowired
    AliOssClient oss;
    @Autowired
    MinioUtil minio;

    @BeforeAll
    static void startStub() throws Exception {
        StorageStub.start();
    }

    @Test
    void putFileStoresUnderFolderAndDay() throws Exception {
        byte[] data = "hello oss".getBytes(StandardCharsets.UTF_8);
        PutFileResult r = oss.putFile("a.txt", new ByteArrayInputStream(data));
        // Expected key: the folder, then today's date as yyyyMMdd, then the file name.
        String key = "up/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "/a.txt";
        assertArrayEquals(data, StorageStub.read("files/" + key));
        assertEquals("http://files.127.0.0.1:" + StorageStub.PORT + "/" + key, r.getUrl());
        // The stub's ETag is the upper-case MD5 hex of the content.
        assertEquals(DigestUtils.md5Hex(data).toUpperCase(), r.getPutObjectResult().getETag());

        // A separate config with an https endpoint shows that the URL scheme follows the endpoint;
        // only the URL is built, and nothing is sent.
        AliOssConfig https = new AliOssConfig();
        https.setEndpoint("https://127.0.0.1:" + StorageStub.PORT);
        https.setBucket("files");
        https.setAccessKey("ak");
        https.setSecretKey("sk");
        assertEquals("https://files.127.0.0.1:" + StorageStub.PORT + "/" + key, new AliOssClient(new AliyunConfig(), https).buildInvokeUrl(key));
    }

    @Test
    void putZipFileStoresOneEntry() throws Exception {
        byte[] data = "zipped".getBytes(StandardCharsets.UTF_8);
        // The entry named report.csv is stored as up/p/report.zip, with the extension replaced by
        // zip.
        oss.putZipFile("p", "report.csv", new ByteArrayInputStream(data));
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(StorageStub.read("files/up/p/report.zip")))) {
            ZipEntry e = zis.getNextEntry();
            assertEquals("report.csv", e.getName());
            assertArrayEquals(data, zis.readAllBytes());
            assertNull(zis.getNextEntry());
        }
    }

    @Test
    void checkAndCreateBucket() throws Exception {
        // A nanoTime suffix gives a bucket name that does not exist yet.
        String bucket = "bkt" + System.nanoTime();
        assertFalse(minio.getMinioClient().bucketExists(BucketExistsArgs.builder().bucket(bucket).build()));
        minio.checkAndCreateBucket(bucket);
        assertTrue(minio.getMinioClient().bucketExists(BucketExistsArgs.builder().bucket(bucket).build()));
        minio.checkAndCreateBucket(bucket);
    }
}
