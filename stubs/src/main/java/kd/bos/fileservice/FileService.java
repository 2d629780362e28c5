/*
 * Stand-in of the platform: a store of files by URL. A URL is the file's path under the host's file
 * folder (setting "warn.files.dir", default target/files), as the temporary file cache gives them.
 */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import kd.bos.cache.TempFileCache;

public class FileService {
    FileService() {
    }

    /** The content of the file behind the URL; a URL with no file is an error. */
    public InputStream getInputStream(String url) {
        try {
            return Files.newInputStream(TempFileCache.resolve(url));
        } catch (IOException e) {
            throw new UncheckedIOException("no file at " + url, e);
        }
    }
}
