/*
 * Extends the OSS SDK client with helpers that upload a stream into the configured bucket and
 * return a URL together with the SDK's put result. putZipFile compresses one stream in memory and
 * passes the archive to putFile. putFile builds the object key as folder/path/fileName, uploads
 * it, and gets the URL from buildInvokeUrl.
 */
package net.zenviren.cloud.aliyun.oss;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.model.PutObjectResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.UUID;

import net.zenviren.cloud.aliyun.AliyunConfig;
import net.zenviren.common.util.TimeUtil;
import net.zenviren.common.util.ZipUtil;

public class AliOssClient extends OSSClient {

    private AliyunConfig yunconfig;
    private AliOssConfig ossconfig;

    public AliOssClient(AliyunConfig yunconfig, AliOssConfig ossconfig) {
        // The superclass needs the endpoint and both keys, and the keys are resolved by ossconfig
        // with yunconfig passed in.
        super(ossconfig.getEndpoint(), ossconfig.getAccessKey(yunconfig), ossconfig.getSecretKey(yunconfig));
        this.yunconfig = yunconfig;
        this.ossconfig = ossconfig;
    }

    public String uuid() {
        // Gives 32 hex characters, because the four hyphens of the standard UUID text are removed.
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    public AliOssConfig getAliOssConfig() {
        return ossconfig;
    }

    public PutFileResult putZipFile(String fileName, InputStream fileis) throws Exception {
        return putZipFile(null, fileName, fileis);
    }

    /**
     *
     * @param path 存储的文件夹，不包括/
     */
    public PutFileResult putZipFile(String path, String fileName, InputStream fileis) throws Exception {
        // 压缩包名称
        int i = fileName.lastIndexOf(".");
        // Only the last extension is replaced: "report.csv" becomes "report.zip", "a.tar.gz"
        // becomes "a.tar.zip", and "readme" becomes "readme.zip".
        String zipname = (i < 0 ? fileName : fileName.substring(0, i)) + ".zip";
        // 生成压缩流
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The whole archive is held in memory before the upload, and the entry inside it keeps the
        // original fileName.
        ZipUtil.zip(bos, fileName, fileis);
        // 文件上传
        return putFile(path, zipname, new ByteArrayInputStream(bos.toByteArray()));
    }

    public PutFileResult putFile(String fileName, InputStream fileis) throws Exception {
        return putFile(null, fileName, fileis);
    }

    /**
     *
     * @param path 存储的文件夹，不包括/
     */
    public PutFileResult putFile(String path, String fileName, InputStream fileis) throws Exception {
        if (path == null) {
            // A null path becomes the current date as eight digits, so the uploads of one day
            // share a folder.
            path = TimeUtil.format(new Date(), TimeUtil.CustomFmtType.ofPattern("yyyyMMdd"));
        }
        // For example, folder "docs", a null path and "a.zip" give the key
        // "docs/<yyyyMMdd>/a.zip".
        String filePath = ossconfig.getFolder() + "/" + path + "/" + fileName;
        PutObjectResult result = putObject(ossconfig.getBucket(), filePath, fileis);
        String url = buildInvokeUrl(filePath);
        PutFileResult re = new PutFileResult();
        re.setUrl(url);
        re.setPutObjectResult(result);
        return re;
    }

    public String buildInvokeUrl(String filePath) {
        return ossconfig.getEndpoint().replaceFirst("://", "://" + ossconfig.getBucket() + ".") + "/" + filePath;
    }
}
