-- Stand-in of the metadata service: its tables and a small seed of the data model.
-- GUID columns hold the 16 bytes of a GUID. Class and attribute GUIDs are not stored: they are
-- name-based, derived from the names below (a class: getGuid(3, name); an attribute:
-- getGuid(4, "Class:Attribute") of the class that defines it).

-- One row: the model level and the time the metadata last changed.
CREATE TABLE MD_MODEL (
    MD_LEVEL VARCHAR(64) NOT NULL,
    MD_CHANGED_TS TIMESTAMP NOT NULL
);

-- The class tree; the root is its own parent.
CREATE TABLE MD_CLASSES (
    CLS_NAME VARCHAR(250) NOT NULL PRIMARY KEY,
    CLS_PARENT VARCHAR(250) NOT NULL
);

-- The attributes each class defines (its subclasses inherit them).
CREATE TABLE MD_ATTRIBUTES (
    CLS_NAME VARCHAR(250) NOT NULL REFERENCES MD_CLASSES (CLS_NAME),
    AT_NAME VARCHAR(250) NOT NULL,
    AT_NAMESPACE VARCHAR(250) NOT NULL,
    PRIMARY KEY (CLS_NAME, AT_NAME)
);

-- EN_NAME: "Class:Attribute"; its values in EN_POSITION order.
CREATE TABLE MD_ENUMERATIONS (
    EN_NAME VARCHAR(250) NOT NULL,
    EN_POSITION INTEGER NOT NULL,
    EN_VALUE VARCHAR(250) NOT NULL,
    PRIMARY KEY (EN_NAME, EN_POSITION)
);

CREATE TABLE MD_RELATIONSHIP_TYPES (
    REL_TYPE VARCHAR(250) NOT NULL,
    SOURCE_CLS VARCHAR(250) NOT NULL,
    TARGET_CLS VARCHAR(250) NOT NULL,
    PRIMARY KEY (REL_TYPE, SOURCE_CLS, TARGET_CLS)
);

-- FED_KIND: ATTRIBUTE, CLASS or RELATIONSHIP. FED_NAMESPACE is set for attributes only.
CREATE TABLE MD_FEDERATIONS (
    MSS_GUID VARBINARY(16) NOT NULL,
    FED_KIND VARCHAR(16) NOT NULL,
    FED_NAME VARCHAR(250) NOT NULL,
    FED_NAMESPACE VARCHAR(250),
    PRIMARY KEY (MSS_GUID, FED_KIND, FED_NAME)
);

-- AT_NAME: "Class:Attribute". PR_TYPE (Boolean, Integer or String) is the type PR_VALUE is
-- read back as.
CREATE TABLE MD_ATTRIBUTE_PRIORITIES (
    AT_NAME VARCHAR(250) NOT NULL,
    PR_NAME VARCHAR(250) NOT NULL,
    PR_TYPE VARCHAR(16) NOT NULL,
    PR_VALUE VARCHAR(250) NOT NULL,
    PRIMARY KEY (AT_NAME, PR_NAME)
);

-- The master sources, in MS_POSITION order.
CREATE TABLE MD_MASTER_SOURCES (
    MS_POSITION INTEGER NOT NULL PRIMARY KEY,
    MSS_GUID VARBINARY(16) NOT NULL
);

-- The seed.
INSERT INTO MD_MODEL (MD_LEVEL, MD_CHANGED_TS) VALUES ('2.10.0', TIMESTAMP '2010-06-30 00:00:00');

INSERT INTO MD_CLASSES (CLS_NAME, CLS_PARENT) VALUES
    ('ManagedElement', 'ManagedElement'),
    ('ComputerSystem', 'ManagedElement'),
    ('OperatingSystem', 'ManagedElement'),
    ('WindowsOperatingSystem', 'OperatingSystem'),
    ('SoftwareInstallation', 'ManagedElement'),
    ('Process', 'ManagedElement');

INSERT INTO MD_ATTRIBUTES (CLS_NAME, AT_NAME, AT_NAMESPACE) VALUES
    ('ManagedElement', 'Label', 'ibm-cdm'),
    ('ComputerSystem', 'Name', 'ibm-cdm'),
    ('ComputerSystem', 'Fqdn', 'ibm-cdm'),
    ('ComputerSystem', 'Architecture', 'ibm-cdm'),
    ('OperatingSystem', 'Name', 'ibm-cdm'),
    ('OperatingSystem', 'Version', 'ibm-cdm'),
    ('OperatingSystem', 'OsType', 'ibm-cdm'),
    ('WindowsOperatingSystem', 'ServicePack', 'ibm-cdm'),
    ('SoftwareInstallation', 'Name', 'ibm-cdm'),
    ('SoftwareInstallation', 'Version', 'ibm-cdm'),
    ('Process', 'Name', 'ibm-cdm'),
    ('Process', 'State', 'ibm-cdm');

INSERT INTO MD_ENUMERATIONS (EN_NAME, EN_POSITION, EN_VALUE) VALUES
    ('ComputerSystem:Architecture', 1, 'x86'),
    ('ComputerSystem:Architecture', 2, 'x86_64'),
    ('ComputerSystem:Architecture', 3, 'ppc64'),
    ('OperatingSystem:OsType', 1, 'Linux'),
    ('OperatingSystem:OsType', 2, 'Windows'),
    ('OperatingSystem:OsType', 3, 'AIX'),
    ('Process:State', 1, 'Running'),
    ('Process:State', 2, 'Sleeping'),
    ('Process:State', 3, 'Stopped');

INSERT INTO MD_RELATIONSHIP_TYPES (REL_TYPE, SOURCE_CLS, TARGET_CLS) VALUES
    ('installedOn', 'OperatingSystem', 'ComputerSystem'),
    ('installedOn', 'SoftwareInstallation', 'OperatingSystem'),
    ('runsOn', 'Process', 'OperatingSystem'),
    ('contains', 'ComputerSystem', 'Process');
