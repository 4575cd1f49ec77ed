-- Rows of the initial repository tables, shared by all repository types.
-- A statement ends at a line holding only ";".

-- Repository schema version: the highest patch level on the patch path (patch120000.xml).
INSERT INTO CON_VERSION (ARTIFACT, VERSION, LASTCHANGE) VALUES ('REPOVERSION', 120000, CURRENT_TIMESTAMP)
;

-- Version and creation status read by the repository setup checks; creation sets the status to
-- COMPLETED (or STOPPED) once the parameters are written.
INSERT INTO CONPRM (P, V) VALUES ('RepoVersion', '101000')
;

INSERT INTO CONPRM (P, V) VALUES ('REPO_CREATION_STATUS', 'STARTED')
;
