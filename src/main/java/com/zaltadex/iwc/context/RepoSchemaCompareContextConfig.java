/*
 * Registers the beans for comparing the repository schema. A DAO reads the live schema through the
 * repository data source and an SQL translation manager, and two schema readers, a script builder
 * and the compare service sit beside it. Every bean here is unnamed, so Spring names it after its
 * method, and collaborators from elsewhere are found by qualifier.
 */
package com.zaltadex.iwc.context;

import com.zaltadex.idc.repo.RepositoryProperties;
import com.zaltadex.idc.repo.reposchemacompare.dao.RepoSchemaReaderDao;
import com.zaltadex.idc.repo.reposchemacompare.dao.RepoSchemaReaderDaoImpl;
import com.zaltadex.idc.repo.reposchemacompare.service.CurrentRepoSchemaReader;
import com.zaltadex.idc.repo.reposchemacompare.service.RepoSchemaCompareServiceImpl;
import com.zaltadex.idc.repo.reposchemacompare.service.ScriptRepoSchemaReader;
import com.zaltadex.idc.wizard.utils.SQLScriptBuilder;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.iwc.utils.sql.SQLTranslationManager;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RepoSchemaCompareContextConfig {

    /**
     * Needs beans qualified repositoryDataSource and sqlTranslationManager; translation is set
     * before the data source, though both are plain setters.
     */
    @Bean
    public RepoSchemaReaderDao repoSchemaReaderDao(
            @Qualifier("repositoryDataSource") DataSource repositoryDataSource,
            @Qualifier("sqlTranslationManager") SQLTranslationManager sqlTranslationManager) {

        RepoSchemaReaderDaoImpl repoSchemaReaderDao = new RepoSchemaReaderDaoImpl();
        repoSchemaReaderDao.setSqlTranslationManager(sqlTranslationManager);
        repoSchemaReaderDao.setDataSource(repositoryDataSource);

        return repoSchemaReaderDao;
    }

    /**
     * The two readers and the builder are built with no arguments; this class sets none of their
     * collaborators.
     */
    @Bean
    public CurrentRepoSchemaReader currentRepoSchemaReader() {
        return new CurrentRepoSchemaReader();
    }

    @Bean
    public ScriptRepoSchemaReader scriptRepoSchemaReader() {
        return new ScriptRepoSchemaReader();
    }

    @Bean
    public SQLScriptBuilder sqlScriptBuilder() {
        return new SQLScriptBuilder();
    }

    /**
     * Declared with the concrete type, so it can be injected as RepoSchemaCompareServiceImpl or as
     * any interface it implements.
     */
    @Bean
    public RepoSchemaCompareServiceImpl repoSchemaCompareService(
            @Qualifier("igniteParameterService") IgniteParameterService igniteParameterService,
            @Qualifier("repositoryProperties") RepositoryProperties repositoryProperties) {

        // Only the parameter service and the repository properties are set here, both found by
        // qualifier.
        RepoSchemaCompareServiceImpl repoSchemaCompareService = new RepoSchemaCompareServiceImpl();
        repoSchemaCompareService.setParameterService(igniteParameterService);
        repoSchemaCompareService.setRepositoryProperties(repositoryProperties);

        return repoSchemaCompareService;
    }
}
