/*
 * Stand-in object storage server for the tests: neither an Aliyun OSS nor a MinIO server can be had
 * here. It serves on 127.0.0.1 only the path-style calls the library makes:
 *   PUT  /{bucket}/{key}  stores the body and answers its MD5 as the ETag (OSS put object);
 *   GET  /{bucket}/{key}  gives the stored bytes back, so a test can read them;
 *   HEAD /{bucket}        200 when the bucket exists, else 404 (MinIO bucket exists);
 *   PUT  /{bucket}        creates the bucket (MinIO make bucket);
 *   GET  /{bucket}?location  the S3 XML answer: an empty LocationConstraint when the bucket exists,
 *                         else a 404 NoSuchBucket error (MinIO asks it when no region is set).
 * Run: java stubs/ObjectStorageStub.java [port]   (default: $STUB_STORAGE_PORT, else 19000)
 */

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ObjectStorageStub {

    private static final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private static final Set<String> buckets = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        String env = System.getenv("STUB_STORAGE_PORT");
        int port = Integer.parseInt(args.length > 0 ? args[0] : env != null ? env : "19000");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ObjectStorageStub::handle);
        server.start();
        System.out.println("ObjectStorageStub listening on 127.0.0.1:" + port);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            int slash = path.indexOf('/');
            String bucket = slash < 0 ? path : path.substring(0, slash);
            String key = slash < 0 ? "" : path.substring(slash + 1);
            String method = ex.getRequestMethod();
            byte[] body = readAll(ex.getRequestBody());
            if (key.isEmpty()) {
                if (method.equals("PUT")) {
                    buckets.add(bucket);
                    reply(ex, 200, new byte[0]);
                } else if (method.equals("GET") && String.valueOf(ex.getRequestURI().getQuery()).startsWith("location")) {
                    boolean found = buckets.contains(bucket);
                    String xml = found
                            ? "<LocationConstraint xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"></LocationConstraint>"
                            : "<Error><Code>NoSuchBucket</Code><Message>The specified bucket does not exist</Message>"
                                    + "<BucketName>" + bucket + "</BucketName><Resource>/" + bucket + "</Resource></Error>";
                    ex.getResponseHeaders().add("Content-Type", "application/xml");
                    reply(ex, found ? 200 : 404, xml.getBytes("UTF-8"));
                } else {
                    reply(ex, buckets.contains(bucket) ? 200 : 404, new byte[0]);
                }
            } else if (method.equals("PUT")) {
                buckets.add(bucket);
                // A PUT of an object also adds its bucket here, unlike S3 and OSS, which answer
                // 404 NoSuchBucket.
                objects.put(path, body);
                ex.getResponseHeaders().add("ETag", "\"" + md5Hex(body) + "\"");
                reply(ex, 200, new byte[0]);
            } else {
                // Every other method on a key, DELETE included, reads the object here, and a
                // missing key gets an empty 404 instead of an XML error.
                byte[] data = objects.get(path);
                reply(ex, data == null ? 404 : 200, data == null ? new byte[0] : data);
            }
        } catch (Exception e) {
            reply(ex, 500, String.valueOf(e).getBytes("UTF-8"));
        }
    }

    private static void reply(HttpExchange ex, int status, byte[] data) throws IOException {
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.getResponseHeaders().add("x-oss-request-id", "stub");
        ex.sendResponseHeaders(status, head || data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (!head) {
                os.write(data);
            }
        }
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        is.transferTo(bos);
        return bos.toByteArray();
    }

    private static String md5Hex(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
