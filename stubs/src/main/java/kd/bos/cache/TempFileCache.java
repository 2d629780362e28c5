/*
 * Stand-in of the platform: the temporary file cache. A file is written under the host's file
 * folder (setting "warn.files.dir", default target/files) as tempfile/<id>/<name>, and its URL is
 * that relative path; the host resolves a URL back to the file with resolve(url).
 */
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

public class TempFileCache {
    public static final String DIR_PROPERTY = "warn.files.dir";
    private static final String PREFIX = "tempfile/";

    TempFileCache() {
    }

    /** Stores the stream's bytes under the name and returns the file's URL; the timeout is in seconds. */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        String fileName = Paths.get(name).getFileName().toString();
        String url = PREFIX + UUID.randomUUID().toString().replace("-", "") + "/" + fileName;
        Path file = resolve(url);
        try {
            Files.createDirectories(file.getParent());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot store temporary file " + name, e);
        }
        return url;
    }

    /** The file behind a URL given by saveAsUrl (with or without the domain in front). */
    public static Path resolve(String url) {
        int at = url.indexOf(PREFIX);
        String relative = at < 0 ? url : url.substring(at);
        return Paths.get(System.getProperty(DIR_PROPERTY, "target/files")).resolve(relative);
    }
}
