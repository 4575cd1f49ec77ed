/*
 * Produces the mass-registration CSV template as UTF-8 bytes holding a single header row built
 * from MassRegField names. It also exposes the file-name prefix for those files.
 */
package com.zaltadex.iwc.massRegistration.utils;

import au.com.bytecode.opencsv.CSVWriter;

import com.zaltadex.iwc.massRegistration.data.MassRegField;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public final class MassRegTemplateUtils {

    /**
     * Returned by getMassRegistrationFileNamePrefix.
     */
    private static final String MASS_REG_FILE_PREFIX = "massreg";

  /**
   * Column order of the template header. Each entry is a field's getName value, so renaming a
   * field changes the header text.
   */
  public static final String[] MASS_REG_TEMPLATE = {MassRegField.DATABASE_TYPE.getName(), MassRegField.DISPLAY_NAME.getName(), MassRegField.SERVER.getName(),
                                                     MassRegField.PORT.getName(), MassRegField.ORACLE_SERVICE_NAME.getName(), MassRegField.ORACLE_SID.getName(),
                                                     MassRegField.DATABASE.getName(), MassRegField.PRIVILEGED_USER.getName(), MassRegField.PRIVILEGED_PASSWORD.getName(),
                                                     MassRegField.MONITORING_USER.getName(), MassRegField.MONITORING_PASSWORD.getName(), MassRegField.MONITORING_USER_CREATE.getName(),
                                                     MassRegField.DEPLOYMENT.getName(), MassRegField.REPOSITORY_TABLESPACE.getName(), MassRegField.SQL_SERVER_DOMAIN.getName(),
                                                     MassRegField.SQL_SERVER_WINDOWS_AUTHENTICATION.getName(), MassRegField.ORACLE_SYS_PASSWORD.getName(), MassRegField.ORACLE_MONITORING_USER_TABLESPACE.getName(),
                                                     MassRegField.ORACLE_MONITORING_USER_TEMP_TABLESPACE.getName(), MassRegField.SSL_MODE.getName(), MassRegField.ORACLE_E_BUSINESS.getName(),
                                                     MassRegField.ADDITIONAL_JDBC_URL_PROPERTIES.getName(), MassRegField.ADDITIONAL_CONNECTION_PROPERTIES.getName(),MassRegField.DATABASE_GROUP.getName(),
                                                     MassRegField.CYBERARK_QUERY.getName(),
                                                     MassRegField.AUTHENTICATION_METHOD.getName(),MassRegField.GMSA_AUTHENTICATION.getName()
                                                     };

  private MassRegTemplateUtils() {
    // Utility class, not instantiable
  }

  /**
   * The writer buffers output, so flush must run before toByteArray. The bytes are taken inside
   * the try, before the resources close.
   */
  public static byte[] createCsvTemplate() throws IOException {
    // No quote and no escape characters in the header line
    try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(); Writer writer = new OutputStreamWriter(byteArrayOutputStream, StandardCharsets.UTF_8); CSVWriter csvWriter = new CSVWriter(writer, ',', '\0', '\0')) {
      // Writes exactly one row, the header, and no data rows.
      csvWriter.writeNext(MASS_REG_TEMPLATE);
      csvWriter.flush();
      return byteArrayOutputStream.toByteArray();
    }
  }

    public static String getMassRegistrationFileNamePrefix() {
        return MASS_REG_FILE_PREFIX;
  }
}
