package at.draverel.esl.csvimport;

import at.draverel.toolkit.file.CsvReader;
import at.draverel.toolkit.xml.SerializeException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Base for the CSV importers. It reads rows with the CsvReader, then lets the subclass turn each
 * row of column strings into a T.
 */
public abstract class CsvImport<T> {

    protected final CsvReader csvReader;

    public CsvImport() {
        this(new CsvReader());
    }

    /**
     * Lets a caller supply its own reader instead of the default one.
     */
    public CsvImport(CsvReader csvReader) {
        this.csvReader = csvReader;
    }

    /**
     * Reads the CSV records of the given file and converts them.
     */
    public List<T> importFromFile(File importFile) throws FileNotFoundException, IOException, SerializeException {

        List<String[]> records = csvReader.read(importFile);

        return internalImportRecords(records);
    }

    /**
     * Reads the CSV records of the given file in the given charset and converts them.
     */
    public List<T> importFromFile(File importFile, String charsetName) throws FileNotFoundException, IOException, SerializeException {

        List<String[]> records = csvReader.read(importFile, charsetName);

        return internalImportRecords(records);
    }

    /**
     * Reads the CSV records of the given stream and converts them.
     */
    public List<T> importFromStream(InputStream inputStream) throws IOException, SerializeException {

        List<String[]> records = csvReader.read(inputStream);

        return internalImportRecords(records);
    }

    /**
     * Reads the CSV records of the given stream in the given charset and converts them.
     */
    public List<T> importFromStream(InputStream inputStream, String charsetName) throws IOException, SerializeException {

        List<String[]> records = csvReader.read(inputStream, charsetName);

        return internalImportRecords(records);
    }

    /**
     * Subclasses index columns directly without checking the row length. A short row therefore
     * surfaces here and is reported as a SerializeException. Other runtime exceptions, such as
     * those from number parsing, pass through unchanged.
     */
    private List<T> internalImportRecords(List<String[]> records) throws SerializeException {
        List<T> resultList;
        try {
            resultList = importRecords(records);
        } catch (ArrayIndexOutOfBoundsException exc) {
            // a record with too few columns
            throw new SerializeException("Invalid file format");
        }
        return resultList;
    }

    /**
     * Called once with all rows; any exception fails the whole import.
     */
    protected abstract List<T> importRecords(List<String[]> records) throws SerializeException;
}
