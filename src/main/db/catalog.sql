-- Tables of the bundled database catalog.db, in their first form. MyApplication's init_v2..init_v14
-- steps add the later columns and tables (tests_*, necesar_note, exceptii_medie) at startup.
-- A sync inserts each downloaded row positionally as quoted text, so the column order below is the
-- order the server sends, and the INTEGER/NUMBER types turn numeric text back into numbers.
-- No keys or UNIQUE constraints on synced tables: rows shared by several children (their school,
-- teachers, subjects) are inserted once per child.

CREATE TABLE catalogs (
    idCatalogs INTEGER,
    CatalogName TEXT,
    CatalogURLParam TEXT,
    Locality TEXT,
    County TEXT
);

CREATE TABLE students (
    idstudents INTEGER,
    catalogID INTEGER,
    classID INTEGER,
    StudentName TEXT,
    StudentPwd TEXT,
    adresa_mail TEXT,
    telefon TEXT
);

CREATE TABLE classes (
    idclasses INTEGER,
    catalogID INTEGER,
    ClassYear INTEGER,
    ClassLetter TEXT
);

CREATE TABLE matters (
    idMatters INTEGER,
    catalogID INTEGER,
    Name TEXT
);

CREATE TABLE teacher (
    idteacher INTEGER,
    catalogID INTEGER,
    TeacherName TEXT
);

CREATE TABLE teachermatters (
    idteacherMatters INTEGER,
    teacherID INTEGER,
    matterID INTEGER
);

CREATE TABLE teacherclasses (
    idteacherclasses INTEGER,
    teachermattersID INTEGER,
    classID INTEGER
);

CREATE TABLE classmatterthesetype (
    idclassmatterthesetype INTEGER,
    classID INTEGER,
    matterID INTEGER,
    isMatterModul INTEGER
);

CREATE TABLE catalognote (
    idcatalognote INTEGER,
    studentID INTEGER,
    classID INTEGER,
    matterID INTEGER,
    note NUMBER,
    noteTime TEXT,
    semester INTEGER,
    addedDateTime TEXT
);

CREATE TABLE catalogthesis (
    idcatalogthesis INTEGER,
    studentID INTEGER,
    classID INTEGER,
    matterID INTEGER,
    theseNote NUMBER,
    theseTime TEXT,
    semester INTEGER
);

CREATE TABLE catalogabsent (
    idcatalogabsent INTEGER,
    studentID INTEGER,
    classID INTEGER,
    matterID INTEGER,
    absenttime TEXT,
    semester INTEGER,
    isMotivated INTEGER,
    addedDateTime TEXT
);

CREATE TABLE catalogaverage (
    idcatalogaverage INTEGER,
    studentID INTEGER,
    classID INTEGER,
    matterID INTEGER,
    semester INTEGER,
    average NUMBER
);

-- addedDateTimeTAB links an entry to its a_d_conduita detail rows (cc_addedDateTimeTAB).
CREATE TABLE catalogconduita (
    idcatalogconduita INTEGER,
    studentID INTEGER,
    classID INTEGER,
    matterID INTEGER,
    conduitaTime TEXT,
    semester INTEGER,
    addedDateTime TEXT,
    addedDateTimeTAB TEXT
);

CREATE TABLE a_d_conduita (
    idadconduita INTEGER,
    cc_addedDateTimeTAB TEXT,
    idnomconduita INTEGER,
    BilaNeagraDetaliu TEXT
);

-- Type: 1 red ball, 2 black ball, 3 uniform, 4 plus, 5 minus, 6 star.
CREATE TABLE a_nom_conduita (
    idnomconduita INTEGER,
    Denumire TEXT,
    Type INTEGER
);

-- idFromType / idToType: 0 student, 1 teacher. Messages written on the phone get a local id.
CREATE TABLE message (
    idmessage INTEGER PRIMARY KEY,
    catalogID INTEGER,
    idFrom INTEGER,
    idFromType INTEGER,
    fromName TEXT,
    idTo INTEGER,
    idToType INTEGER,
    toName TEXT,
    idParentID INTEGER,
    message TEXT,
    subject TEXT,
    sentDate TEXT,
    isMessageRead INTEGER
);

-- Local only, never synced: changes waiting to be sent (Status 1) or sent (Status 2).
CREATE TABLE dbo_operationqueue (
    IdNomOperation INTEGER PRIMARY KEY AUTOINCREMENT,
    OperationType TEXT,
    JsonRow TEXT,
    EntryDate TEXT,
    Status INTEGER
);
