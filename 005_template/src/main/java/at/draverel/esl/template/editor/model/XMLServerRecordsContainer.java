/*
 * Presents articles fetched from a remote service as a navigable sequence of read-only XML records
 * for the template editor. The constructor connects a ServiceClient, checks that the server
 * answers and knows article records, then sets up a paged article dataset with one record per
 * page, so a page number equals a record index. Navigation moves currentIndex, and updateRecord
 * either takes the cached XMLRecord for that index or calls reload, which fetches the page,
 * serializes the article to XML and caches it in records and articleToIdMapping. Fetch failures
 * are logged and passed to the template model as execution status instead of being thrown, and the
 * navigation methods put the index back when the record did not load.
 */
package at.draverel.esl.template.editor.model;

import at.draverel.esl.core.ServiceAddress;
import at.draverel.esl.persistence.DatasetException;
import at.draverel.esl.persistence.WebserviceDatasetRegistry;
import at.draverel.esl.persistence.dataset.PagedDataset;
import at.draverel.esl.persistence.record.ArticleRecord;
import at.draverel.esl.service.ServiceClient;
import at.draverel.esl.type.Article;
import at.draverel.esl.xml.ArticleXMLSerializer;
import at.draverel.toolkit.ExceptionElement;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.gui.RecordsPerPage;
import at.draverel.toolkit.log.ESLLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class XMLServerRecordsContainer implements XMLRecordsContainer {

    static ESLLogger logger = ESLLogger.getLogger(XMLServerRecordsContainer.class);

    private TemplateModel templateModel;

    /**
     * Index of the shown record; because each page holds one record, it is also the page number
     * selected in the paged dataset.
     */
    private int currentIndex = 0;

    /**
     * Page count from the last successful reload, which is the record count with single-record
     * pages; it stays 0 until a load succeeds, so hasRecords is false until then.
     */
    private int totalRecords = 0;

    private XMLRecord currentRecord;

    /**
     * Records loaded so far, keyed by index; reload and getAllRecords fill it, and navigation
     * treats a missing key as a failed load.
     */
    private Map<Integer, XMLRecord> records;

    private final HashSet<XMLRecordContainerListener> listeners;

    private final ServiceClient client;

    private final WebserviceDatasetRegistry datasetRegistry;

    private final PagedDataset<ArticleRecord> pagedDataset;

    private final ArticleXMLSerializer articleXMLSerializer;

    /**
     * Maps an index to its record id; hasRecord and setRecordSelected search the ids here, so only
     * loaded records can be found.
     */
    private Map<Integer, String> articleToIdMapping = new HashMap<Integer, String>();

    public XMLServerRecordsContainer(final ServiceAddress serviceAddress, final TemplateModel templateModel) throws InitializationException {

        records = new HashMap<Integer, XMLRecord>();
        client = new ServiceClient(serviceAddress.getHost(), serviceAddress.getPort(), serviceAddress.useSSL());
        // The address's own user and password when it has them, else the service's default account.
        if (serviceAddress.hasCredentials()) {
            client.setCredentials(serviceAddress.getUsername(), serviceAddress.getPassword());
        } else {
            client.setCredentials("admin", "admin");
        }

        articleXMLSerializer = new ArticleXMLSerializer();

        try {
            // The status query fails when the server cannot be reached, and wrapping it makes
            // construction fail rather than yield a container with no connection.
            client.queryServiceStatus();
        } catch (Exception exc) {
            throw new InitializationException(exc);
        }

        if (!client.hasRecordClassRegistered(ArticleRecord.class)) {
            throw new InitializationException("The server does not support articles");
        }

        datasetRegistry = new WebserviceDatasetRegistry(client.getHttpServiceClient());
        // The dataset is registered with the custom article fields the server reports;
        // getPagedDataset below depends on this registration.
        datasetRegistry.registerDataset(ArticleRecord.class, client.getCustomFields(ArticleRecord.class));

        pagedDataset = datasetRegistry.getPagedDataset(ArticleRecord.class);
        try {
            // With one record per page, selectPage(i) makes getRecord(0) return record i.
            pagedDataset.setRecordsPerPage(RecordsPerPage.SINGLE);
        } catch (DatasetException exc) {
            throw new InitializationException(exc);
        }

        // templateModel must be set before reload runs, because reload reports errors through it.
        this.templateModel = templateModel;
        listeners = new HashSet<XMLRecordContainerListener>();
        reload();
    }

    /**
     * Reloads the dataset, selects page currentIndex, and reloads again so the selected page's
     * content is fetched, then takes the page count as the total. It stores the page's single
     * article as currentRecord under currentIndex. If any step throws, currentRecord and both maps
     * stay as they were, and callers notice this by finding no cached record for the index.
     */
    private void reload() {
        try {
            pagedDataset.reload().waitUntilFinished();
            pagedDataset.selectPage(currentIndex);

            pagedDataset.reload().waitUntilFinished();
            totalRecords = pagedDataset.getPageCount();

            ArticleRecord articleRecord = pagedDataset.getRecord(0);
            Article article = articleRecord.toArticle();

            currentRecord = new XMLRecord(createId(article), articleXMLSerializer.toXML(article), false);
            articleToIdMapping.put(currentIndex, currentRecord.getId());
            records.put(currentIndex, currentRecord);

        } catch (Exception exc) {
            logger.warn(exc.getMessage());
            logger.logExceptionIfDebugEnabled(exc);
            templateModel.addExecutionStatus(new ExceptionElement(exc));
        }
    }

    /**
     * Builds the record id from the article number and the service host and port; for example,
     * article 4711 on host srv port 8080 gives "4711 (srv:8080)".
     */
    private String createId(Article article) {
        return String.format("%s (%s:%d)", article.getArticleNumber().toString(),
                client.getHttpServiceClient().getHost(),
                client.getHttpServiceClient().getPort());
    }

    private void notifyRecordListeners(XMLRecord record) {
        for (XMLRecordContainerListener listener : listeners) {
            listener.recordAdded(record.getId());
        }
    }

    /**
     * A new listener is told about the current record right away, but notifyRecordListeners
     * reaches every registered listener, so earlier listeners receive that record id again.
     */
    @Override
    public void addRecordListener(XMLRecordContainerListener listener) {
        listeners.add(listener);
        if (currentRecord != null) {
            notifyRecordListeners(currentRecord);
        }
    }

    @Override
    public boolean closeAllRecords() {
        return false;
    }

    @Override
    public boolean closeCurrentRecord() {
        return false;
    }

    public boolean canSaveCurrentRecord() {
        return false;
    }

    public boolean isCurrentRecordModified() {
        return false;
    }

    @Override
    public boolean saveCurrentRecord() {
        return false;
    }

    @Override
    public boolean saveAllRecords() {
        return false;
    }

    @Override
    public XMLRecordInterface getCurrentRecord() {
        return currentRecord;
    }

    @Override
    public int getCurrentRecordIndex() {
        return currentIndex;
    }

    @Override
    public int getTotalRecordsCount() {
        return totalRecords;
    }

    /**
     * Advances the index and loads that record; if it is still not cached, the load failed, so the
     * index goes back and null is returned. For example, index 2 of 5 moves to 3.
     */
    @Override
    public XMLRecordInterface getNextRecord() {
        XMLRecordInterface result = null;

        if (hasNextRecord()) {
            currentIndex++;
            updateRecord();
            if (isRecordsWithIndexLoaded(currentIndex)) {
                result = currentRecord;
            } else {
                currentIndex--;
            }
        }

        return result;
    }

    /**
     * Resets the index to 0 and returns currentRecord after updateRecord; unlike next, previous
     * and last, it does not check whether the record loaded.
     */
    @Override
    public XMLRecordInterface getFirstRecord() {
        XMLRecordInterface result = null;

        if (hasRecords()) {
            currentIndex = 0;
            updateRecord();
            result = currentRecord;
        }
        return result;
    }

    @Override
    public XMLRecordInterface getLastRecord() {
        XMLRecordInterface result = null;

        if (hasRecords()) {
            int previousIndex = currentIndex;
            // The last index is the count minus one; 10 records give index 9, and the earlier
            // index is restored if that record cannot be loaded.
            currentIndex = getTotalRecordsCount() - 1;
            updateRecord();
            if (isRecordsWithIndexLoaded(currentIndex)) {
                result = currentRecord;
            } else {
                currentIndex = previousIndex;
            }
        }
        return result;
    }

    /**
     * Cached indexes are served from the map without a server call; any other index triggers
     * reload, which fetches page currentIndex.
     */
    private void updateRecord() {
        if (isRecordsWithIndexLoaded(currentIndex)) {
            updateCurrentRecord();
        } else {
            reload();
        }
    }

    @Override
    public XMLRecordInterface getPreviousRecord() {
        XMLRecordInterface result = null;

        if (hasPreviousRecord()) {
            currentIndex--;
            updateRecord();
            if (isRecordsWithIndexLoaded(currentIndex)) {
                result = currentRecord;
            } else {
                currentIndex++;
            }
        }

        return result;
    }

    private void updateCurrentRecord() {
        currentRecord = records.get(new Integer(currentIndex));
    }

    private boolean isRecordsWithIndexLoaded(int index) {
        return records.containsKey(new Integer(index));
    }

    @Override
    public boolean hasNextRecord() {
        // For index 4 of 5 records, 5 < 5 is false, so there is no next record.
        return currentIndex + 1 >= 0 && currentIndex + 1 < getTotalRecordsCount();
    }

    @Override
    public boolean hasPreviousRecord() {
        // At index 0 the previous index is -1, so this is false.
        return currentIndex - 1 >= 0 && currentIndex - 1 < getTotalRecordsCount();
    }

    @Override
    public boolean hasRecords() {
        return getTotalRecordsCount() > 0;
    }

    @Override
    public boolean hasRecord(String id) {
        return articleToIdMapping.containsValue(id);
    }

    /**
     * Walks every index, using cached records and fetching missing pages one at a time. A page
     * that fails is logged and left out, so the result can hold fewer records than
     * getTotalRecordsCount.
     */
    @Override
    public Collection<XMLRecordInterface> getAllRecords() {
        List<XMLRecordInterface> interfaceRecords = new ArrayList<XMLRecordInterface>();

        for (int i = 0; i < getTotalRecordsCount(); i++) {
            if (isRecordsWithIndexLoaded(i)) {
                interfaceRecords.add(records.get(i));
            } else {
                try {
                    pagedDataset.selectPage(i);
                    pagedDataset.reload().waitUntilFinished();
                    ArticleRecord articleRecord = pagedDataset.getRecord(0);
                    Article article = articleRecord.toArticle();

                    XMLRecord record = new XMLRecord(createId(article).toString(), articleXMLSerializer.toXML(article), false);

                    interfaceRecords.add(record);
                    articleToIdMapping.put(i, record.getId());
                    records.put(i, record);

                } catch (Exception exc) {
                    logger.warn(exc.getMessage());
                    logger.logExceptionIfDebugEnabled(exc);
                    templateModel.addExecutionStatus(new ExceptionElement(exc));
                }
            }
        }

        // The loop leaves the dataset on the last fetched page, and this re-establishes
        // currentRecord for currentIndex from the cache, or through reload, which selects that
        // page again.
        updateRecord();
        return Collections.unmodifiableCollection(interfaceRecords);
    }

    @Override
    public boolean closeRecord(XMLRecordInterface record) {
        return true;
    }

    /**
     * Only ids of records loaded earlier can match; an unknown id returns null and leaves the
     * index unchanged.
     */
    @Override
    public XMLRecordInterface setRecordSelected(String identifier) {
        for (Map.Entry<Integer, String> entry : articleToIdMapping.entrySet()) {
            if (entry.getValue().equals(identifier)) {
                currentIndex = entry.getKey();
                updateRecord();
                return  currentRecord;
            }
        }

        return null;
    }

    @Override
    public void removeRecord(XMLRecordInterface xmlRecord) {
    }

    @Override
    public Collection<XMLRecordContainerListener> getListeners() {
        return listeners;
    }

    /**
     * Fetches page currentIndex from the server again and replaces the cached record and id for
     * that index.
     */
    @Override
    public void reloadCurrentRecord() {
        reload();
    }
}
