package net.zenviren.cloud.config;

import java.io.IOException;

import net.zenviren.common.util.BasicUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;

public class RefreshResource {
    private static final Logger log = LoggerFactory.getLogger(RefreshResource.class);
    private Resource resource;
    private String encoding;
    private String resName;

    public RefreshResource(Resource resource) {
        this(resource, "UTF-8");
    }

    public RefreshResource(Resource resource, String encoding) {
        this.resource = resource;
        // Null or empty encodings, as judged by BasicUtil.isEmpty, fall back to UTF-8, so the
        // single-argument constructor and a blank value behave the same.
        if (BasicUtil.isEmpty(encoding)) {
            this.encoding = "UTF-8";
        } else {
            this.encoding = encoding;
        }
        // This must come after resource is assigned, because the name is built by reading the
        // resource's URL.
        this.resName = buildResouceName();
    }

    public static RefreshResource of(Resource resource, String encoding) {
        return new RefreshResource(resource, encoding);
    }

    public static RefreshResource of(Resource resource) {
        return new RefreshResource(resource);
    }

    public Resource getResource() {
        return resource;
    }

    public String getEncoding() {
        return encoding;
    }

    public String getResName() {
        return resName;
    }

    private String buildResouceName() {
        try {
            String rname = resource.getURL().toString();
            if (rname.startsWith("http://") && rname.contains("dataId")) {
                int i = rname.indexOf("dataId");
                int j = rname.indexOf("&", i);
                rname = "nacos://" + (j < 0 ? rname.substring(i) : rname.substring(i, j));
            }
            return rname;
        } catch (IOException e) {
            log.error("buildResouceName出错！" + resource, e);
            // When the resource can't be turned into a URL, its toString is used, so the name is
            // still set.
            return resource.toString();
        }
    }
}
