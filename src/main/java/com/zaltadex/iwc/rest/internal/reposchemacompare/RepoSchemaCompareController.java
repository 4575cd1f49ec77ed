/*
 * Exposes two admin-only endpoints for repository schema comparison. A GET asks
 * RepoSchemaCompareService for a script covering missing indexes and returns it wrapped in the
 * standard OK response. A POST takes script text from the request body and sends it back as a
 * downloadable .sql attachment. Both first call the inherited validateAdminRights, so a failed
 * check stops the call before the service or the response is touched.
 */
package com.zaltadex.iwc.rest.internal.reposchemacompare;

import com.zaltadex.idc.repo.reposchemacompare.exception.RepoSchemaCompareException;
import com.zaltadex.idc.repo.reposchemacompare.service.RepoSchemaCompareService;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.controllers.RepositoryRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;

import io.swagger.annotations.Api;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/repo-schema-compare")
@Api(tags = "Repos Schema Compare Controller", description = " ")
public class RepoSchemaCompareController extends RepositoryRestController {

    private final RepoSchemaCompareService repoSchemaCompareService;

    @Autowired
    public RepoSchemaCompareController(RepoSchemaCompareService repoSchemaCompareService) {
        this.repoSchemaCompareService = repoSchemaCompareService;
    }

    @GetMapping("/index-compare")
    public ResponseEntity<RestResponse<String>> compareIndexes() throws RepoSchemaCompareException, RepositoryNotAccessibleException, RepositoryAccessException {
        // The rights check runs before the service call, so a caller without admin rights never
        // triggers the comparison.
        validateAdminRights("Compare indexes");
        return buildOkResponse(repoSchemaCompareService.getScriptForMissingIndexes());
    }

    @PostMapping("/download-script")
    public void exportScript(@RequestBody String script, HttpServletResponse response) throws IOException, RepositoryNotAccessibleException, RepositoryAccessException {
        validateAdminRights("Export compare script");
        // The posted script is sent back as given; nothing here checks or parses it, it is only
        // encoded as UTF-8.
        getSqlIndexRecoveryScript(script, response);
    }

    private void getSqlIndexRecoveryScript(String script, HttpServletResponse response) throws IOException {
        byte[] bytes = script.getBytes(StandardCharsets.UTF_8);
        OutputStream outputStream = response.getOutputStream();

        // Content type, encoding and Content-Disposition are set before the first write, because
        // headers cannot change once bytes are flushed and the response is committed.
        response.setContentType("application/x-download");
        response.setCharacterEncoding(StandardCharsets.UTF_8.displayName());
        response.setHeader("Content-Disposition", "attachment; filename=" + getIndexRecoveryFileName());

        outputStream.write(bytes);
        // The stream is flushed here but not closed.
        outputStream.flush();
    }

    private String getIndexRecoveryFileName() {
        // Builds a name of the form
        // dpa_index_recovery_<year>-<month>-<day>_<hour>-<minute>-<second>.sql from the current
        // time in the default zone, so two downloads within the same second get the same name.
        return "dpa_index_recovery_" + ZonedDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss")) + ".sql";
    }
}
