/*
 * Declares the operations and read-only views of a mass registration run. A pre-registration check
 * reads either a server-side file or an uploaded stream, runRegistration registers against the
 * same kind of Repository, and cancel and reset act on the run. Progress is read back through
 * counts, a MassRegistrationState, an error message and a list of per-row MassRegDb results.
 */
package com.zaltadex.iwc.massRegistration;

import com.zaltadex.idc.wizard.domain.DtuLimitResult;
import com.zaltadex.iwc.massRegistration.data.MassRegDb;
import com.zaltadex.iwc.repository.Repository;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.springframework.context.support.MessageSourceAccessor;

public interface MassRegistrationService {

    void runPreRegistrationCheckFromServerFile(Repository repository);

    void runPreRegistrationCheckFromUploadedFile(Repository repository, InputStream content);

    void reset();

    void cancel();

    void runRegistration(Repository repository);

    int getMonitoredDatabasesCount();

    int getRegistrationCount();

    int getDatabasesRegistered();

    List<MassRegDb> getRegistrationResultList();

    MassRegistrationState getState();

    String getErrorMsg();

    boolean isScalabilityRequirementChanged();

    String getMassRegistrationTemplateName();

    String getMassRegistrationFileName();
    
    String getFilePath();
    
    /**
     * Declared to throw IOException, so callers must handle a failure while the template bytes are
     * being produced.
     */
    byte[] createCsvTemplate() throws IOException;

    DtuLimitResult getDtuLimitResult();

    void setMessageSourceAccessor(MessageSourceAccessor messageSourceAccessor);
}
