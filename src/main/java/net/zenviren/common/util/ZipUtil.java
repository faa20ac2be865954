/*
 * Writes one or more input streams into a zip archive on the given output stream, one entry per
 * map key. Each input is closed after use, and the output is closed when the archive is done.
 */
package net.zenviren.common.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

	public static void zip(OutputStream out, String fname, InputStream is) throws Exception {
		Map<String, InputStream> files = new HashMap<>();
		files.put(fname, is);
		zip(out, files);
	}

	public static void zip(OutputStream out, Map<String, InputStream> files) throws Exception {
		Objects.requireNonNull(out, "OutputStream can not be null.");
		Objects.requireNonNull(files, "filesMap can not be null.");

		// On a failure the zip stream and every input stream are closed all the same.
		try (ZipOutputStream zipout = new ZipOutputStream(out)) {
			// Map keys are the entry names, so no name repeats, and entries are written in the
			// map's iteration order.
			files.forEach((name, is) -> {
				try {
					zipout.putNextEntry(new ZipEntry(name));

					byte[] buff = new byte[1024];
					int i = is.read(buff);
					while (i != -1) {
						zipout.write(buff, 0, i);
						i = is.read(buff);
					}
					is.close();
					zipout.flush();
				} catch (Exception e) {
					// forEach cannot throw checked exceptions, so each I/O error is wrapped
					// together with the name of the entry that failed.
					throw new RuntimeException("添加" + name + "到zip出错!", e);
				}
			});
		} finally {
			for (InputStream is : files.values()) {
				is.close();
			}
		}
	}
}
