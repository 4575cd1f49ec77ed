/*
 * Stores each data set as one XML file in the "data" file cache directory and reads it back
 * through a Commons Digester built from a classpath rules file. saveDataSet writes a root element
 * carrying counts and totals, then category, series, detail-descriptor, data-point and
 * secondary-dataset elements whose key attributes index into arrays. getDataSet parses the file
 * into a DataSetDigest and wraps it in a new DataDimensionDataSet using the dimensions from
 * DataSetProperties. init must run first, since it sets the path and prefix used for every file
 * name. The digester is built on first load, and parses on it are serialized through one lock
 * object.
 */
package com.zaltadex.iwc.data.cache.dao.xml;

import com.zaltadex.iwc.data.DataDimensionDataSet;
import com.zaltadex.iwc.data.DataPointDetail;
import com.zaltadex.iwc.data.DataPointDetails;
import com.zaltadex.iwc.data.IgniteSecondaryDataSet;
import com.zaltadex.iwc.data.cache.DataSetProperties;
import com.zaltadex.iwc.data.cache.dao.DataCacheDao;
import com.zaltadex.iwc.utils.FileCacheUtils;
import com.zaltadex.iwc.utils.FileUtils;
import com.zaltadex.iwc.utils.XMLUtils;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.xmlrules.DigesterLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DataCacheDaoXML implements DataCacheDao {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataCacheDaoXML.class);

    private static final String DATASET_DIGESTOR_RULES_FILENAME = "resources/dataset_digester_rules.xml";
    private static final String XML_EXTENSION = ".xml";

    private Digester dataSetDigestor;
    private String dataFilePath;
    private String dataFilePrefix;
    /**
     * Guards dataSetDigestor.parse, because a single Digester instance is shared by all loads.
     */
    private Object dataSetDigestLock = new Object();

    public DataCacheDaoXML() {}

    /**
     * Must be called before any save, load or delete, because getFileName builds on the prefix set
     * here.
     */
    public void init(){
        dataFilePath = FileCacheUtils.buildFileCachePath("data");
        dataFilePrefix = dataFilePath + "ignitedata_";
    }

    @Override
    public String getCacheDirectory() {
        return dataFilePath;
    }

    /**
     * For example, id "42" maps to the cache path followed by "ignitedata_42.xml".
     */
    private String getFileName(String fileId) {
        return dataFilePrefix + fileId + XML_EXTENSION;
    }

    @Override
    public boolean saveDataSet(String id, String hash, DataDimensionDataSet dataSet) {
        try {
            Document document = XMLUtils.createDocument();

            Element rootNode = document.createElement("ignite-dataset");
            document.appendChild(rootNode);

            rootNode.setAttribute("id", id);
            rootNode.setAttribute("hash", hash);
            // DataSetDigest.setNumberOfCategories and setNumberOfSeries allocate the arrays that
            // keyed child elements later index into, so these counts must match the elements
            // written below.
            rootNode.setAttribute("numCats", String.valueOf(dataSet.getNumberOfCategories()));
            rootNode.setAttribute("numSeries", String.valueOf(dataSet.getNumberOfSeries()));
            int numDetails = 0;
            // The detail count, and the descriptor names written later, come from the first
            // non-null DataPointDetails in the grid only. A data set with no categories writes 0.
            if(dataSet.getNumberOfCategories() > 0){
                DataPointDetails dataPointDetails = getFirstDataPointDetail(dataSet);
                numDetails = dataPointDetails == null ? 0 : dataPointDetails.getNumberOfDetails();
            }
            rootNode.setAttribute("numDetails", String.valueOf(numDetails));
            rootNode.setAttribute("totalTime", String.valueOf(dataSet.getTotalTime()));
            // Written only when a baseline exists; when they are absent, DataSetDigest keeps its
            // defaults of 0 and "".
            if(dataSet.hasBaseLine()){
                rootNode.setAttribute("baselineValue", String.valueOf(dataSet.getBaseLineValue()));
                rootNode.setAttribute("baselineDesc", dataSet.getBaseLineDescription());
            }

            String[] catIds = dataSet.getCategoryIds();
            String[] cats = dataSet.getCategories();
            float[] catTotals = dataSet.getCategoryTotals();
            // Each key is the array index, so catIds, cats and catTotals must all have the same
            // length.
            for(int i = 0; i < catIds.length; i++){
                Element categoryNode = document.createElement("category");
                rootNode.appendChild(categoryNode);

                categoryNode.setAttribute("key", String.valueOf(i));
                categoryNode.setAttribute("id", catIds[i]);
                categoryNode.setAttribute("name", cats[i]);
                categoryNode.setAttribute("total", String.valueOf(catTotals[i]));
            }

            String[] serIds = dataSet.getSeriesIds();
            String[] series = dataSet.getSeries();
            float[] serTotals = dataSet.getSeriesTotals();
            for(int i = 0; i < serIds.length; i++){
                Element seriesNode = document.createElement("series");
                rootNode.appendChild(seriesNode);

                seriesNode.setAttribute("key", String.valueOf(i));
                seriesNode.setAttribute("id", serIds[i]);
                seriesNode.setAttribute("name", series[i]);
                seriesNode.setAttribute("total", String.valueOf(serTotals[i]));
            }

            // This lookup finds the same entry as the earlier one, so it is non-null whenever
            // numDetails is above zero.
            if(numDetails > 0){
                DataPointDetails dataPointDetails = getFirstDataPointDetail(dataSet);
                List<DataPointDetail> addlDetails = dataPointDetails.getDataPointDetails();
                for(int i = 0; i < addlDetails.size(); i++){
                    Element detailNode = document.createElement("addl-data-desc");
                    rootNode.appendChild(detailNode);

                    detailNode.setAttribute("key", String.valueOf(i));
                    detailNode.setAttribute("name", addlDetails.get(i).getName());
                }
            }

            // The grid is indexed [series][category], hence values[j][i]. Null cells are skipped,
            // so a missing point is absent from the file rather than written as zero.
            Float[][] values = dataSet.getDataValues();
            for(int i = 0; i < catIds.length; i++){
                for(int j = 0; j < serIds.length; j++) {
                    Float value = values[j][i];
                    if(value != null){
                        Element dataNode = document.createElement("data-point");
                        rootNode.appendChild(dataNode);

                        dataNode.setAttribute("catKey", String.valueOf(i));
                        dataNode.setAttribute("serKey", String.valueOf(j));
                        dataNode.setAttribute("value", String.valueOf(value));
                        // Each detail value is followed by "~", e.g. "12~abc~". Points without
                        // details write an empty string, which the reader turns into no values.
                        String addlData = "";
                        if(numDetails > 0){
                            DataPointDetails details = dataSet.getDataPointDetails(i, j);
                            if(details != null){
                                for(DataPointDetail detail : details.getDataPointDetails()){
                                    addlData += detail.getValue() + "~";
                                }
                            }
                        }
                        dataNode.setAttribute("addlData", addlData);
                    }
                }
            }

            // Each secondary data set becomes its own element with nested points keyed only by
            // category; its values array needs at least catIds.length entries.
            IgniteSecondaryDataSet[] secondaryDataSets = dataSet.getSecondaryDataSets();
            for(int i = 0; i < secondaryDataSets.length; i++){
                IgniteSecondaryDataSet secondaryDataSet = secondaryDataSets[i];
                Element node = document.createElement("secondary-dataset");
                rootNode.appendChild(node);

                node.setAttribute("key", String.valueOf(i));
                node.setAttribute("name", secondaryDataSet.getName());
                node.setAttribute("groupIndex", String.valueOf(secondaryDataSet.getGroupIndex()));

                Float[] secondaryDataSetValues = secondaryDataSet.getValues();
                for(int j = 0; j < catIds.length; j++) {
                    Float value = secondaryDataSetValues[j];
                    if(value != null){
                        Element dataNode = document.createElement("data-point");
                        node.appendChild(dataNode);

                        dataNode.setAttribute("catKey", String.valueOf(j));
                        dataNode.setAttribute("value", String.valueOf(value));
                    }
                }
            }

            // Output to File
            XMLUtils.saveDocumentToFile(document, getFileName(id), true, true);

        } catch (Exception e){
            // Any exception while building or writing the document is logged and reported as
            // false.
            LOGGER.error("Error writing dataset cache: {}", e, e);
            return false;
        }
        return true;
    }

    /**
     * Walks the details grid row by row and returns the first non-null entry, or null when every
     * cell is null or the grid is empty.
     */
    private DataPointDetails getFirstDataPointDetail(DataDimensionDataSet dataSet){
        return Arrays.stream(dataSet.getDataPointDetails())
                .flatMap(Arrays::stream)
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
    }

    @Override
    public void clearCache(){
        try{
            LOGGER.info("Removing all files from {}", dataFilePath);
            FileUtils.deleteFilesFromDirectory(dataFilePath, "ignite");
        } catch (Exception e){
            // Errors are logged and not rethrown.
            LOGGER.warn("Error clearing data cache directory [{}]: {}", dataFilePath, e);
        }
    }

    @Override
    public DataDimensionDataSet getDataSet(DataSetProperties dataSetProperties) {

        DataDimensionDataSet dataSet = null;
        DataSetDigest digestedDataSet = null;

        // A null argument gives a null result; a missing file or a failed parse also gives null,
        // so callers must handle null.
        if(dataSetProperties == null){
            return dataSet;
        }

        String fileName = getFileName(dataSetProperties.getId());

        try {

            LOGGER.debug("Loading dataset from file [{}]", fileName);

            if(FileUtils.fileExists(fileName)){
                // If the rules file cannot be loaded, the digester stays null and the build is
                // tried again on the next load, and each such load returns null.
                if(dataSetDigestor == null) {
                    LOGGER.debug("Creating dataset digester [rulesFile {}]", DATASET_DIGESTOR_RULES_FILENAME);
                    dataSetDigestor = getDigester(DATASET_DIGESTOR_RULES_FILENAME);
                }
                if(dataSetDigestor != null) {
                    synchronized (dataSetDigestLock) {
                        // The cast relies on the rules file producing a DataSetDigest as the parse
                        // result.
                        digestedDataSet = (DataSetDigest) dataSetDigestor.parse(new File(fileName));
                    }
                    LOGGER.debug("Dataset loaded from file");
                }
            } else {
                LOGGER.warn("Could not load dataset from file. File does not exist [{}]", fileName);
            }

        } catch (Exception e){
            LOGGER.warn("Error loading dataset from file [{}]", fileName, e);
        }

        if(digestedDataSet != null){
            // The dimensions come from the properties, not from the file, so they must match the
            // data set that was saved.
            dataSet = new DataDimensionDataSet(dataSetProperties.getPrimaryDimension(), dataSetProperties.getSecondaryDimension());
            dataSet.setDigestedData(digestedDataSet);
        }

        return dataSet;
    }

    @Override
    public void removeDataSet(String dataSetFileId) {

        String fileName = getFileName(dataSetFileId);

        try {
            FileUtils.deleteFile(fileName);
        } catch (Exception e){
            // A failed delete is only logged; the caller is not told.
            LOGGER.warn("Error deleting cached dataset [fileName={}]: {}", fileName, e);
        }
    }

    /**
     * Returns null when the rules file is not on the classpath or the digester cannot be created.
     */
    private Digester getDigester(String rulesFileName) {
        Digester digestor = null;
        try {
            URL rulesFile = FileUtils.getURLFromClasspath(rulesFileName);
            if(rulesFile != null){
                digestor = DigesterLoader.createDigester(rulesFile);
            } else {
                LOGGER.warn("Dataset cache digestor could not be loaded: Rules file {} could not be loaded from classpath", rulesFileName);
            }
        } catch(Exception e){
            LOGGER.warn("Error occurred creating digester for dataset cache [rulesFile={}]", rulesFileName, e);
        }
        return digestor;
    }

}
