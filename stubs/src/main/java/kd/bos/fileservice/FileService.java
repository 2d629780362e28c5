/* Stand-in of the platform: a store of files by URL. */
package kd.bos.fileservice;

import java.io.InputStream;

public class FileService {
    FileService() {
    }

    public InputStream getInputStream(String url) {
        throw new UnsupportedOperationException("the file service comes with a later issue");
    }
}
