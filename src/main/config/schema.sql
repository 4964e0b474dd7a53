-- Tables of the LGDB and DB databases (MariaDB); the LOGS table is made by LogDB itself.
CREATE TABLE IF NOT EXISTS SECURITY (
  id INT AUTO_INCREMENT PRIMARY KEY,
  username VARCHAR(64) NOT NULL UNIQUE,
  password VARCHAR(64),
  email VARCHAR(128),
  firstname VARCHAR(64),
  lastname VARCHAR(64),
  SECURITY VARCHAR(255),
  DRAWERS VARCHAR(255),
  CONFIG VARCHAR(1024),
  SECURITYLEVEL VARCHAR(8),
  pw_last_change VARCHAR(16),
  pw_temp_create VARCHAR(16),
  pw_email_question VARCHAR(255),
  pw_email_answer VARCHAR(255),
  pw_hint VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS lockout (
  username VARCHAR(64) PRIMARY KEY,
  trycount VARCHAR(8),
  starttime VARCHAR(20)
);
CREATE TABLE IF NOT EXISTS LDAP_GROUPS (
  ldap_group VARCHAR(128) PRIMARY KEY,
  drawers VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS Validated (
  key_token VARCHAR(128) PRIMARY KEY,
  time_millis BIGINT,
  institution_id VARCHAR(64),
  email VARCHAR(128),
  secure_value VARCHAR(128),
  multi_acct_types VARCHAR(255),
  multi_acct_numbers VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS SUPER_INDEX (
  drawer VARCHAR(128),
  folder VARCHAR(128),
  params VARCHAR(1024)
);
CREATE TABLE IF NOT EXISTS ALTERNATE_KEYWORDS (
  value VARCHAR(128) PRIMARY KEY,
  v1 VARCHAR(128), v2 VARCHAR(128), v3 VARCHAR(128), v4 VARCHAR(128), v5 VARCHAR(128),
  v6 VARCHAR(128), v7 VARCHAR(128), v8 VARCHAR(128), v9 VARCHAR(128)
);
CREATE TABLE IF NOT EXISTS STICKY_NOTES (
  drawer VARCHAR(128),
  folder VARCHAR(128),
  report VARCHAR(128),
  page VARCHAR(16),
  keyword VARCHAR(128),
  body TEXT,
  author VARCHAR(64),
  date_and_time VARCHAR(20)
);
