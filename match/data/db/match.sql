/* Match's local database data/db/match.fdb (embedded Firebird), mapped in data/hbm/match */
create table USER_MESSAGE (
  fid varchar(50) not null primary key,
  fromid varchar(50),
  toid varchar(50),
  userid varchar(50),
  fromname varchar(100),
  toname varchar(100),
  body blob sub_type text,
  ftype integer,
  senddate timestamp,
  recievedate timestamp,
  isrecieved smallint
);
create index IDX_USER_MESSAGE_TOID on USER_MESSAGE (toid);
create table GROUP_BASE (
  fid varchar(50) not null primary key,
  fname varchar(100),
  findex integer,
  createrid varchar(50)
);
create table GROUP_USER (
  fid varchar(50) not null primary key,
  groupid varchar(50),
  userid varchar(50)
);
create table GROUP_VERSION (
  fid varchar(50) not null primary key,
  userid varchar(50),
  version varchar(50)
);
create table SPARK_SYS (
  fid varchar(50) not null primary key,
  fname varchar(100),
  fvalue varchar(255)
);
create table HR_UNIT (
  fid varchar(50) not null primary key,
  fname varchar(100),
  nickname varchar(100),
  fcode varchar(100),
  isdel smallint,
  reportunitid varchar(50),
  showupperid varchar(50),
  masterposition varchar(100),
  masteruserid varchar(50),
  ediunitid varchar(50),
  unittype varchar(50)
);
create table HR_USER (
  fid varchar(50) not null primary key,
  fname varchar(100),
  accounts varchar(500),
  birthday varchar(50),
  state varchar(50),
  pinyin varchar(100),
  ethnic varchar(50),
  idcard varchar(50),
  officephone varchar(100),
  mobilephone varchar(100),
  familyphone varchar(100),
  email varchar(100),
  rolerid varchar(50),
  rolername varchar(100),
  familyaddress varchar(255),
  qq varchar(50),
  msn varchar(100),
  signingmessages varchar(500),
  sex varchar(10)
);
create table HR_UNIT_USER (
  fid varchar(50) not null primary key,
  unitid varchar(50),
  userid varchar(50),
  positionid varchar(50),
  positionname varchar(100),
  startdate timestamp,
  enddate timestamp,
  isused smallint
);
insert into SPARK_SYS (fid, fname, fvalue) values ('2', 'isfirst', '1');
insert into SPARK_SYS (fid, fname, fvalue) values ('3', 'hrversion', '0');
insert into SPARK_SYS (fid, fname, fvalue) values ('4', 'zipperaddress', '');
insert into SPARK_SYS (fid, fname, fvalue) values ('5', 'zipperport', '2029');
insert into SPARK_SYS (fid, fname, fvalue) values ('6', 'e3port', '8080');
commit;
