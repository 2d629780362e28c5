/* Stand-in of the platform: gives the file services. */
package kd.bos.fileservice;

public final class FileServiceFactory {
    private static final FileService ATTACHMENT_FILE_SERVICE = new FileService();

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENT_FILE_SERVICE;
    }
}
