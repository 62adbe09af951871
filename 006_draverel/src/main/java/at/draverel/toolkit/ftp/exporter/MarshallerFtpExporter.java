/*
 * Holds a JAXB marshaller, the object to marshal, the target directory and the file name, and
 * hands all of them to FtpConnection.exportToFtp when exportToFtp runs, so the marshalling itself
 * happens inside that connection call rather than in this class.
 */
package at.draverel.toolkit.ftp.exporter;

import at.draverel.toolkit.ftp.FtpConnection;

import javax.xml.bind.Marshaller;

public class MarshallerFtpExporter extends FtpExporter {

    private final FtpConnection ftpConnection;
    private final String directory;
    private final String filename;
    private final Marshaller marshaller;
    /**
     * Typed as Object, so nothing here checks that it matches the classes the marshaller was built
     * for.
     */
    private final Object jaxbObject;
    private final boolean zipBeforeUpload;
    private final String infos;

    public MarshallerFtpExporter(final FtpConnection ftpConnection, final String directory, final String filename,
                                 final Marshaller marshaller, final Object jaxbObject, final boolean zipBeforeUpload,
                                 final String infos) {
        this.ftpConnection = ftpConnection;
        this.directory = directory;
        this.filename = filename;
        this.marshaller = marshaller;
        this.jaxbObject = jaxbObject;
        this.zipBeforeUpload = zipBeforeUpload;
        this.infos = infos;
    }

    @Override
    public void exportToFtp() throws Exception {
        this.ftpConnection.exportToFtp(this.directory, this.filename, this.marshaller, this.jaxbObject, this.zipBeforeUpload, this.infos);
    }
}
