-- Initial repository tables: version and parameter tables, created first.
-- SQL Server / Azure SQL. A statement ends at a line holding only "go".


CREATE TABLE CON_VERSION (
    ARTIFACT VARCHAR(50) NOT NULL,
    VERSION BIGINT NOT NULL,
    LASTCHANGE DATETIME,
    PRIMARY KEY (ARTIFACT)
)
go

CREATE TABLE CONPRM (
    P VARCHAR(100) NOT NULL,
    V NVARCHAR(2000),
    DESCRIPTION NVARCHAR(2000),
    PRIMARY KEY (P)
)
go

CREATE TABLE CONLIC (
    PRODUCT VARCHAR(100),
    SERVER VARCHAR(255),
    LICENSE VARCHAR(2000)
)
go
