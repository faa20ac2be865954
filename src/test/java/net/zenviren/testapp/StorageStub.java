package net.zenviren.testapp;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

/** Starts stubs/ObjectStorageStub.java on the port $STUB_STORAGE_PORT (default 19000) unless it is already listening. */
public class StorageStub {

    /**
     * Read once at class load, so URL and every probe use the same port.
     */
    public static final String PORT = System.getenv().getOrDefault("STUB_STORAGE_PORT", "19000");
    public static final String URL = "http://127.0.0.1:" + PORT;
    private static Process process;

    /**
     * Synchronized so that two concurrent callers cannot both see nothing listening and launch two
     * stubs.
     */
    public static synchronized void start() throws Exception {
        if (listening()) {
            return;
        }
        // Uses this JVM's own launcher in single-source-file mode; the stub path is relative to
        // the working directory.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ObjectStorageStub.java", PORT)
                .inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Polls up to 100 times at 200 ms (about 20 s), then returns without error even if the
        // stub never listens.
        for (int i = 0; i < 100 && !listening(); i++) {
            Thread.sleep(200);
        }
    }

    private static boolean listening() {
        try (Socket s = new Socket("127.0.0.1", Integer.parseInt(PORT))) {
            return true;
        } catch (Exception e) {
            // Refused connections and a non-numeric PORT both land here.
            return false;
        }
    }

    /** The bytes the stub stores under bucket/key. */
    public static byte[] read(String bucketAndKey) throws Exception {
        // A 404 for a missing object makes getInputStream throw instead of returning empty bytes.
        HttpURLConnection conn = (HttpURLConnection) new URL(URL + "/" + bucketAndKey).openConnection();
        try (InputStream is = conn.getInputStream()) {
            return is.readAllBytes();
        }
    }
}
