/*
 * Builds the DDLTranslator that matches the repository's database type. createDDLTranslator looks
 * up a class name under the type's string form, instantiates that class through its no-argument
 * constructor, hands it the repository properties and the given connection, copies Spring beans
 * onto it as named properties, and finally calls init to load its SQL type mappings. The
 * repository properties and the class-name map must be set before a translator is requested, and
 * the application context is supplied by Spring through ApplicationContextAware.
 */
package com.zaltadex.idc.repo.migration.ddl;

import com.zaltadex.idc.repo.RepositoryProperties;
import com.zaltadex.ignite.common.database.DatabaseType;

import java.sql.Connection;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * A factory for repository specific <code>DDLTranslator</code> implementations.
 */
public class DDLTranslatorFactory implements ApplicationContextAware {

    private ApplicationContext applicationContext;

    /**
     * Keys are database types in their toString form; values are fully qualified translator class
     * names.
     */
    private Map<String, String> translatorClassNames;

    /**
     * Keys are translator property names; values are the names of beans in the application
     * context.
     */
    private Map<String, String> translatorResources;

    /** Repository Properties */
    protected RepositoryProperties repositoryProperties;

    /** Connection to the Repository */
    protected Connection connection;

    /** {@inheritDoc} */
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    public Map<String, String> getTranslatorClassNames() {
        return translatorClassNames;
    }

    public void setTranslatorClassNames(Map<String, String> translatorClassNames) {
        this.translatorClassNames = translatorClassNames;
    }

    public Map<String, String> getTranslatorResources() {
        return translatorResources;
    }

    public void setTranslatorResources(Map<String, String> translatorResources) {
        this.translatorResources = translatorResources;
    }

    /**
     * @return the repositoryProperties
     */
    public RepositoryProperties getRepositoryProperties() {
        return repositoryProperties;
    }

    /**
     * @param repositoryProperties the repositoryProperties to set
     */
    public void setRepositoryProperties(RepositoryProperties repositoryProperties) {
        this.repositoryProperties = repositoryProperties;
    }

    public DDLTranslator createDDLTranslator(Connection connection) throws Exception {

        DatabaseType databaseType = getRepositoryProperties().getDatabaseType();
        if (databaseType == null) {
            throw new IllegalStateException("Property databaseType not set!");
        }

        Map<String, String> translatorClassNames = getTranslatorClassNames();
        if (translatorClassNames == null) {
            throw new IllegalStateException("Property translatorClassNames not set!");
        }

        // The map key is the type's toString, so a type with no matching entry fails here rather
        // than falling back to a default translator.
        String translatorClassName = translatorClassNames.get(databaseType.toString());
        if (translatorClassName == null) {
            throw new IllegalStateException("No DDL translator class name defined" + " for database type '"
                    + databaseType + "'!");
        }

        // The configured class must have a public no-argument constructor and extend
        // DDLTranslator; otherwise instantiation or the cast fails and the exception propagates to
        // the caller.
        DDLTranslator translator = (DDLTranslator) Class.forName(translatorClassName).newInstance();
        translator.setRepositoryProperties(this.getRepositoryProperties());
        translator.setConnection(connection);

        Map<String, String> translatorResources = getTranslatorResources();
        if (translatorResources != null) {
            for (Map.Entry<String, String> entry : translatorResources.entrySet()) {
                // Each bean is looked up by name and set through the bean setter for the entry's
                // key, so a missing bean or a key without a matching setter fails the whole
                // creation.
                Object resource = applicationContext.getBean(entry.getValue());
                BeanUtils.setProperty(translator, entry.getKey(), resource);
            }
        }

        // init runs last, after the properties, connection and injected resources are set, and
        // loads the SQL types resource; if that resource is missing, creation fails here.
        translator.init();

        return translator;
    }
}
