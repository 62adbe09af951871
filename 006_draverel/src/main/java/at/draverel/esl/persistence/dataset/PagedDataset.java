package at.draverel.esl.persistence.dataset;

import at.draverel.esl.persistence.DatasetException;
import at.draverel.toolkit.gui.RecordsPerPage;
import at.draverel.toolkit.http.HttpServiceClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Function;

import org.apache.http.client.methods.HttpGet;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A dataset of the server read one page at a time: reload() fetches the selected page in the
 * background, and the records and the page count of the last finished reload are then at hand.
 */
public class PagedDataset<R> {

    private final HttpServiceClient client;
    private final String path;
    private final Function<Element, R> recordReader;
    private final String recordName;
    private int recordsPerPage = 1;
    private int selectedPage;
    private volatile List<R> records = Collections.emptyList();
    private volatile int pageCount;

    /** A running reload. */
    public static class Reload {

        private final CompletableFuture<Void> future;

        Reload(CompletableFuture<Void> future) {
            this.future = future;
        }

        public void waitUntilFinished() throws DatasetException {
            try {
                future.join();
            } catch (CompletionException exc) {
                Throwable cause = exc.getCause();
                throw cause instanceof DatasetException ? (DatasetException) cause : new DatasetException(cause);
            }
        }
    }

    /**
     * @param path the dataset's path on the server; a page is asked for with the parameters page
     *            and recordsPerPage
     * @param recordName the element name of a record in the page document
     */
    public PagedDataset(HttpServiceClient client, String path, String recordName, Function<Element, R> recordReader) {
        this.client = client;
        this.path = path;
        this.recordName = recordName;
        this.recordReader = recordReader;
    }

    public void setRecordsPerPage(RecordsPerPage recordsPerPage) throws DatasetException {
        this.recordsPerPage = recordsPerPage.getCount();
    }

    public void selectPage(int page) {
        selectedPage = page;
    }

    public Reload reload() {
        int page = selectedPage;
        return new Reload(CompletableFuture.runAsync(() -> {
            try {
                fetch(page);
            } catch (DatasetException exc) {
                throw new CompletionException(exc);
            }
        }));
    }

    private synchronized void fetch(int page) throws DatasetException {
        Element root;
        try {
            root = client.executeXMLRequest(
                    new HttpGet(String.format("%s?page=%d&recordsPerPage=%d", path, page, recordsPerPage)));
        } catch (Exception exc) {
            throw new DatasetException(exc, "Could not read page %d of %s: %s", page + 1, path, exc.getMessage());
        }
        List<R> result = new ArrayList<R>();
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && node.getNodeName().equals(recordName)) {
                result.add(recordReader.apply((Element) node));
            }
        }
        try {
            pageCount = Integer.parseInt(root.getAttribute("page-count"));
        } catch (NumberFormatException exc) {
            throw new DatasetException("The server gave no page count for %s", path);
        }
        records = result;
    }

    public int getPageCount() {
        return pageCount;
    }

    /**
     * The record at the index on the page of the last reload.
     */
    public R getRecord(int index) throws DatasetException {
        List<R> current = records;
        if (index < 0 || index >= current.size()) {
            throw new DatasetException("There is no record %d on the page of %s read last (%d of %d)", index + 1,
                    path, current.size(), pageCount);
        }
        return current.get(index);
    }
}
