package tellanor.stub;

/** A file part of a multipart request. */
public class Upload {
    final String filename;
    final String contentType;
    final byte[] bytes;

    Upload(String filename, String contentType, byte[] bytes) {
        this.filename = filename == null || filename.isEmpty() ? "file" : filename;
        this.contentType = contentType == null ? "application/octet-stream" : contentType;
        this.bytes = bytes;
    }
}
