package at.draverel.toolkit.ftp;

import at.draverel.esl.toolkit.file.FileDeleter;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.StreamUtils;
import at.draverel.toolkit.log.ESLLogger;
import at.draverel.toolkit.xml.SerializeException;
import at.draverel.toolkit.xml.XMLToolkit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A simple FTP connection with upload, download and import
 */
public class FtpConnection implements Connection {

    /**
     * The logger for this class.
     */
    static ESLLogger logger = ESLLogger.getLogger(FtpConnection.class);

    private final int port;
    private final int timeout;

    private final String host;
    private final String username;
    private final String password;
    private final String directory;

    private final boolean deleteAfterUpload;
    private final XMLToolkit xmlToolkit;

    /**
     * Creates a new FTP connection for files in any directory.
     *
     * @param host     server hostname
     * @param port     server port (normally 21)
     * @param timeout  server connection timeout
     * @param username FTP username
     * @param password FTP password
     * @throws InitializationException in case the XMLToolkit initialization fails
     */
    public FtpConnection(String host, int port, int timeout, String username, String password) throws InitializationException {
        this(host, port, timeout, username, password, "");
    }

    /**
     * Creates a new FTP connection for files in a given directory.
     *
     * @param host      server hostname
     * @param port      server port (normally 21)
     * @param timeout   server connection timeout
     * @param username  FTP username
     * @param password  FTP password
     * @param directory upload/download directory
     * @throws InitializationException in case the XMLToolkit initialization fails
     */
    public FtpConnection(String host, int port, int timeout, String username, String password, String directory) throws InitializationException {
        this(host, port, timeout, username, password, directory, false);
    }

    /**
     * Creates a new FTP connection for files in any directory.
     *
     * @param host              server hostname
     * @param port              server port (normally 21)
     * @param timeout           server connection timeout
     * @param username          FTP username
     * @param password          FTP password
     * @param deleteAfterUpload deletes uploaded files on server in case this is set to <code>true</code>
     * @throws InitializationException in case the XMLToolkit initialization fails
     */
    public FtpConnection(String host, int port, int timeout, String username, String password, boolean deleteAfterUpload) throws InitializationException {
        this(host, port, timeout, username, password, "", deleteAfterUpload);
    }

    /**
     * Creates a new FTP connection for files in a given directory.
     *
     * @param host              server hostname
     * @param port              server port (normally 21)
     * @param timeout           server connection timeout
     * @param username          FTP username
     * @param password          FTP password
     * @param directory         upload/download directory
     * @param deleteAfterUpload deletes uploaded files on server in case this is set to <code>true</code>
     * @throws InitializationException in case the XMLToolkit initialization fails
     */
    public FtpConnection(String host, int port, int timeout, String username, String password, String directory, boolean deleteAfterUpload) throws InitializationException {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.directory = directory;
        this.deleteAfterUpload = deleteAfterUpload;
        this.timeout = timeout;
        this.xmlToolkit = new XMLToolkit();
    }

    /**
     * Exports a file onto the FTP server.
     *
     * @param filename filename on FTP server
     * @param file     local file to be uploaded
     * @throws FtpException in case an error occurs during upload
     */
    @Override
    public void export(String filename, File file) throws FtpException {
        logger.info("Exporting file to FTP");
        FTPClient ftpClient = null;
        try {
            ftpClient = connect(host, port, username, password, true, timeout);
            changeDirectory(ftpClient, directory);

            logger.info("Writing file to %s", filename);
            InputStream inputStream = null;
            OutputStream outputStream = null;
            boolean uploadDone = false;
            try {
                outputStream = ftpClient.storeFileStream(filename);
                int intermediateReplyCode = ftpClient.getReplyCode();
                if (outputStream != null) {
                    inputStream = new FileInputStream(file);
                    IOUtils.copy(inputStream, outputStream);
                    uploadDone = true;
                } else {
                    logger.warn("Failed to upload file (could not open stream, reply code was %d)", intermediateReplyCode);
                }
            } finally {
                StreamUtils.close(inputStream);
                StreamUtils.close(outputStream);
            }

            boolean success = outputStream != null && ftpClient.completePendingCommand();
            int replyCode = ftpClient.getReplyCode();
            if (success && FTPReply.isPositiveCompletion(replyCode)) {
                logger.info("Finished file upload");
                if (uploadDone) {
                    deleteFile(file, deleteAfterUpload);
                }
            } else {
                logger.warn("Failed to upload file (reply code was %d)", replyCode);
            }
        } catch (Exception exception) {
            throw new FtpException(exception);
        } finally {
            disconnect(ftpClient);
        }
    }

    /**
     * Exports a file to the FTP server directory.
     *
     * @param directory      export directory on FTP server in which the given files should be dumped
     * @param files          local files to be uploaded onto the server
     * @param zipBeforeUpload zip the given file(s) before uploading it onto the server
     * @param infos          name of the entity being exported into one or more files on the FTP server
     * @param numberOfItems  the actual number of items that are exported onto the server (usually this is the size of all exported files)
     * @throws FtpException in case an error occurs during upload
     */
    public void exportToFtp(String directory, List<File> files, boolean zipBeforeUpload, String infos, int numberOfItems) throws FtpException {
        logger.info("Exporting %s to FTP", infos);
        FTPClient ftpClient = null;
        try {
            ftpClient = connect(host, port, username, password, true, timeout);
            changeDirectory(ftpClient, directory);

            logger.info("Writing %d %s in %d files to %s", numberOfItems, infos, files.size(), directory);
            for (File file : files) {
                InputStream inputStream = null;
                OutputStream outputStream = null;
                try {
                    inputStream = new FileInputStream(file);
                    outputStream = ftpClient.storeFileStream(zipBeforeUpload ? String.format("%s.zip", file.getName()) : file.getName());

                    int intermediateReplyCode = ftpClient.getReplyCode();
                    if (inputStream == null || outputStream == null) {
                        logger.warn("Failed to upload %s %s (could not open stream, reply code was %d)", infos,
                                file.getName(), intermediateReplyCode);
                    } else {
                        write(outputStream, file.getName(), inputStream, zipBeforeUpload);
                    }
                } finally {
                    StreamUtils.close(outputStream);
                    StreamUtils.close(inputStream);
                }

                boolean success = outputStream != null && ftpClient.completePendingCommand();
                int replyCode = ftpClient.getReplyCode();
                if (!success || !FTPReply.isPositiveCompletion(replyCode)) {
                    logger.error("Failed to upload %s %s (reply code was %d)", infos, file.getName(),
                            replyCode);
                }
            }
        } catch (Exception exception) {
            throw new FtpException(exception);
        } finally {
            disconnect(ftpClient);
        }
    }

    /**
     * Exports a marshallable JAXB object to an XML file onto the FTP server.
     *
     * @param directory      export directory on FTP server in which the given JAXB objects should be dumped
     * @param filename       filename of the XML file on the FTP server
     * @param marshaller     JAXB marshaller to be used for mapping Java to XML
     * @param jaxbObject     the Java objects that are serialized as XML files during upload
     * @param zipBeforeUpload         zip the given files before uploading it onto the server
     * @param infos          name of the entity being exported as XML object
     * @throws FtpException in case an error occurs during upload
     */
    public void exportToFtp(String directory, String filename, Marshaller marshaller, Object jaxbObject, boolean zipBeforeUpload, String infos) throws FtpException {
        logger.info("Exporting %s to FTP", infos);
        FTPClient ftpClient = null;
        try {
            ftpClient = connect(host, port, username, password, true, timeout);
            changeDirectory(ftpClient, directory);

            logger.info("Writing %s to %s", infos, zipBeforeUpload ? String.format("%s.zip", filename) : filename);
            OutputStream outputStream = null;
            try {
                outputStream = ftpClient.storeFileStream(zipBeforeUpload ? String.format("%s.zip", filename) : filename);

                int intermediateReplyCode = ftpClient.getReplyCode();
                if (outputStream == null) {
                    logger.warn("Failed to upload %s to %s (could not open stream, reply code was %d)", infos, filename,
                            intermediateReplyCode);
                } else {
                    write(outputStream, filename, marshaller, jaxbObject, zipBeforeUpload);
                }
            } finally {
                StreamUtils.close(outputStream);
            }

            boolean success = outputStream != null && ftpClient.completePendingCommand();
            int replyCode = ftpClient.getReplyCode();
            if (success && FTPReply.isPositiveCompletion(replyCode)) {
                logger.info("Finished %s upload to %s", infos, filename);
            } else {
                logger.warn("Failed to upload %s to %s (reply code was %d)", infos, filename, replyCode);
            }

        } catch (Exception exception) {
            throw new FtpException(exception);
        } finally {
            disconnect(ftpClient);
        }
    }

    /**
     * Imports a file from the given FTP directory by using the given filename pattern. Supports optional unzipping
     * of the downloaded file and makes a DOM document from the contents.
     *
     * @param directory        download directory
     * @param filenamePattern  regular expression used for filename matching
     * @param unzipAfterDownload unzips the file if the server gives compressed data
     * @param infos            additional download details
     * @throws FtpException in case an error occurs during download
     */
    public Map<String, Document> importFromFtp(String directory, String filenamePattern, boolean unzipAfterDownload, String infos) throws FtpException {
        logger.info("Importing %s from FTP", infos);
        Pattern filePattern = Pattern.compile(filenamePattern);

        FTPClient ftpClient = null;

        Map<String, Document> documents = new HashMap<>();
        try {
            ftpClient = connect(host, port, username, password, true, timeout);
            changeDirectory(ftpClient, directory);

            for (FTPFile file : ftpClient.listFiles()) {
                if (file != null) {
                    Matcher matcher = filePattern.matcher(file.getName());
                    if (matcher.matches()) {
                        InputStream inputStream = null;
                        boolean parsed = true;
                        try {
                            logger.info("Downloading file %s", file.getName());
                            inputStream = ftpClient.retrieveFileStream(file.getName());

                            int intermediateReplyCode = ftpClient.getReplyCode();
                            if (inputStream != null) {
                                Element root = xmlToolkit
                                        .getDocumentRootFromInputStream(unzipAfterDownload ? unwrapZipStream(inputStream)
                                                : inputStream);
                                documents.put(unzipAfterDownload ? FilenameUtils.removeExtension(file.getName())
                                        : file.getName(), root.getOwnerDocument());
                            } else {
                                logger.error(
                                        "Failed to download file %s (could not open stream, reply code was %d)",
                                        file.getName(), intermediateReplyCode);
                            }
                        } catch (SerializeException exception) {
                            parsed = false;
                            logger.logException(exception);
                        } finally {
                            StreamUtils.close(inputStream);
                        }

                        boolean success = inputStream != null && ftpClient.completePendingCommand();
                        int replyCode = ftpClient.getReplyCode();
                        if (success && FTPReply.isPositiveCompletion(replyCode)) {
                            logger.info("Import of file %s finished", file.getName());
                        } else {
                            logger.error("Failed to download file %s (could not open stream, reply code was %d)",
                                    file.getName(), replyCode);
                        }

                        deleteFile(ftpClient, file, deleteAfterUpload && parsed && success && FTPReply.isPositiveCompletion(replyCode));
                    }
                }
            }
        } catch (IOException exception) {
            throw new FtpException(exception);
        } finally {
            disconnect(ftpClient);
        }

        return documents;
    }

    /**
     * Imports a file from the given FTP directory by using the given filename pattern. Supports optional unzipping
     * of the downloaded file.
     *
     * @param sourceDirectory        download directory
     * @param filenamePattern  regular expression used for filename matching
     * @param destinationDirectory       directory in which the downloaded files should be dumped
     * @param unzipAfterDownload  unzips the file if the server gives compressed data
     * @param skipEqualFiles  set to <code>true</code> to prevent the downloader from downloading the same file twice
     * @param deleteFilesAfterImport deletes imported files on server in case this is set to <code>true</code>
     * @throws FtpException in case an error occurs during download
     */
    public int importFromFtp(String sourceDirectory, String filenamePattern, String destinationDirectory,
            boolean unzipAfterDownload, boolean skipEqualFiles, boolean deleteFilesAfterImport) throws FtpException {
        logger.info("Importing files from FTP");

        File destination = new File(destinationDirectory);
        DownloadSkipper<FTPFile> downloadSkipper = new FilenameDownloadSkipper(skipEqualFiles, destination);
        Pattern filePattern = Pattern.compile(filenamePattern);
        destination.mkdirs();

        FTPClient ftpClient = null;

        int importedFiles = 0;
        try {
            ftpClient = connect(host, port, username, password, true, timeout);
            changeDirectory(ftpClient, sourceDirectory);

            for (FTPFile file : ftpClient.listFiles()) {
                if (file != null) {
                    Matcher matcher = filePattern.matcher(file.getName());
                    if (matcher.matches()) {
                        if (downloadSkipper.isSkip() && downloadSkipper.skipResource(file)) {
                            logger.info("Skipping previously downloaded file %s", file.getName());
                        } else {
                            InputStream inputStream = null;
                            OutputStream outputStream = null;
                            try {
                                logger.info("Downloading file %s", file.getName());
                                inputStream = ftpClient.retrieveFileStream(file.getName());

                                int intermediateReplyCode = ftpClient.getReplyCode();
                                if (inputStream != null) {
                                    outputStream = new FileOutputStream(
                                            new File(destination, unzipAfterDownload ? FilenameUtils.removeExtension(file.getName()) : file.getName()));
                                    read(inputStream, outputStream, unzipAfterDownload);
                                } else {
                                    logger.error("Failed to download file %s (could not open stream, reply code was %d)",
                                            file.getName(), intermediateReplyCode);
                                }
                            } finally {
                                StreamUtils.close(outputStream);
                                StreamUtils.close(inputStream);
                            }

                            boolean success = inputStream != null && ftpClient.completePendingCommand();
                            int replyCode = ftpClient.getReplyCode();
                            if (success && FTPReply.isPositiveCompletion(replyCode)) {
                                logger.info("Import of file %s finished", file.getName());
                                ++importedFiles;
                            } else {
                                logger.error("Failed to download file %s (could not open stream, reply code was %d)",
                                        file.getName(), replyCode);
                            }

                            deleteFile(ftpClient, file, deleteFilesAfterImport && success && FTPReply.isPositiveCompletion(replyCode));
                        }
                    }
                }
            }
        } catch (IOException exception) {
            throw new FtpException(exception);
        } catch (SkipResourceException exception) {
            throw new FtpException(exception);
        } finally {
            disconnect(ftpClient);
        }

        return importedFiles;
    }

    private FTPClient connect(String host, int port, String username, String password,
            boolean useBinaryMode, int timeout) throws SocketException, IOException, FtpException {
        FTPClient ftpClient = new FTPClient();
        ftpClient.setConnectTimeout(timeout);
        ftpClient.setDataTimeout(timeout);
        ftpClient.connect(host, port);
        ftpClient.enterLocalPassiveMode();
        ftpClient.setPassiveNatWorkaround(true);
        logger.info("Connected to %s", ftpClient.getRemoteAddress().toString());
        if (username != null && password != null && !ftpClient.login(username, password)) {
            disconnect(ftpClient);
            throw new FtpException("Could not login to FTP host");
        } else {
            int reply = ftpClient.getReplyCode();
            if (!FTPReply.isPositiveCompletion(reply)) {
                disconnect(ftpClient);
                throw new FtpException("FTP host refused connection (reply code was %d)", reply);
            } else {
                if (useBinaryMode) {
                    ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                }

                return ftpClient;
            }
        }
    }

    private void disconnect(FTPClient ftpClient) {
        if (ftpClient != null && ftpClient.isConnected()) {
            try {
                logger.info("Disconnecting from %s", ftpClient.getRemoteAddress().toString());
                ftpClient.disconnect();
            } catch (Exception exception) {
                logger.logException(exception);
            }

        }
    }

    private void changeDirectory(FTPClient ftpClient, String directory) throws IOException, FtpException {
        if (directory != null && !directory.isEmpty() && !ftpClient.changeWorkingDirectory(directory)) {
            throw new FtpException("Failed to change to directory %s", directory);
        }
    }

    private void deleteFile(FTPClient ftpClient, FTPFile file, boolean deleteFile) throws IOException {
        if (deleteFile && !ftpClient.deleteFile(file.getName())) {
            logger.warn("Failed to delete %s", file.getName());
        }
    }

    private void deleteFile(File file, boolean deleteFile) {
        if (deleteFile) {
            FileDeleter.deleteFile(file);
        }
    }

    private void write(OutputStream outputStream, String filename, Marshaller marshaller, Object jaxbObject, boolean zipBeforeUpload) throws JAXBException, IOException {
        if (zipBeforeUpload) {
            ZipArchiveOutputStream zipArchiveOutputStream = null;
            try {
                zipArchiveOutputStream = new ZipArchiveOutputStream(outputStream);

                ZipArchiveEntry zipArchiveEntry = new ZipArchiveEntry(filename);
                zipArchiveOutputStream.putArchiveEntry(zipArchiveEntry);

                marshaller.marshal(jaxbObject, zipArchiveOutputStream);

                zipArchiveOutputStream.closeArchiveEntry();
                zipArchiveOutputStream.finish();
            } finally {
                StreamUtils.close(zipArchiveOutputStream);
            }
        } else {
            marshaller.marshal(jaxbObject, outputStream);
        }
    }

    private void write(OutputStream outputStream, String filename, InputStream inputStream, boolean zipBeforeUpload) throws JAXBException, IOException {
        if (zipBeforeUpload) {
            ZipArchiveOutputStream zipArchiveOutputStream = null;
            try {
                zipArchiveOutputStream = new ZipArchiveOutputStream(outputStream);

                ZipArchiveEntry zipArchiveEntry = new ZipArchiveEntry(filename);
                zipArchiveOutputStream.putArchiveEntry(zipArchiveEntry);

                IOUtils.copy(inputStream, zipArchiveOutputStream);

                zipArchiveOutputStream.closeArchiveEntry();
                zipArchiveOutputStream.finish();
            } finally {
                StreamUtils.close(zipArchiveOutputStream);
            }
        } else {
            IOUtils.copy(inputStream, outputStream);
        }
    }

    private void read(InputStream inputStream, OutputStream outputStream, boolean unzip) throws IOException {
        if (unzip) {
            ZipArchiveInputStream zipArchiveInputStream = null;
            try {
                zipArchiveInputStream = new ZipArchiveInputStream(inputStream);
                zipArchiveInputStream.getNextZipEntry();
                IOUtils.copy(zipArchiveInputStream, outputStream);
            } finally {
                StreamUtils.close(zipArchiveInputStream);
            }
        } else {
            IOUtils.copy(inputStream, outputStream);
        }
    }

    private InputStream unwrapZipStream(InputStream inputStream) throws IOException {
        ZipArchiveInputStream zipArchiveInputStream = null;
        try {
            zipArchiveInputStream = new ZipArchiveInputStream(inputStream);

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            zipArchiveInputStream.getNextZipEntry();

            IOUtils.copy(zipArchiveInputStream, byteArrayOutputStream);

            return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
        } finally {
            StreamUtils.close(zipArchiveInputStream);
        }
    }

}
