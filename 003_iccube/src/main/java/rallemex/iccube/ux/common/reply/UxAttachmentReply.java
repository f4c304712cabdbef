package rallemex.iccube.ux.common.reply;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A file to download: written as is, with its content type and name; its JSON only names it.
 */
public class UxAttachmentReply extends UxReply {

    /**
     * Transient, so gson leaves the content out of the JSON; only type and file name are written.
     */
    private final transient UxFileWrapper file;

    private final String fileName;

    public UxAttachmentReply(UxFileWrapper file, String fileName) {
        super("attachment");
        this.file = file;
        this.fileName = fileName;
    }

    @Override
    public String getContentType() {
        return file.contentType();
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public void write(OutputStream out) throws IOException {
        // The whole content is written at once, with no JSON around it.
        out.write(file.content());
    }
}
