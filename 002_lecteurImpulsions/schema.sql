-- Schéma des bases de lecteurImpulsions (MySQL / MariaDB, lower_case_table_names=1).
-- A charger dans la base nommée par config.xml (DataBases/db, rôles data et config) :
--   mysql -uroot -h127.0.0.1 lecteur < schema.sql
-- La base TempsReel_Config (table fludiabox) a un nom fixé dans Db.java.

CREATE DATABASE IF NOT EXISTS TempsReel_Config;
CREATE TABLE IF NOT EXISTS TempsReel_Config.fludiabox (
  Variable varchar(64) NOT NULL PRIMARY KEY,
  Valeur varchar(255) NOT NULL
);

-- Base de configuration

CREATE TABLE IF NOT EXISTS tbltypedonnees (
  IdTypeDonnee int NOT NULL PRIMARY KEY,
  LettreTable varchar(8) NOT NULL
);

CREATE TABLE IF NOT EXISTS pointmes (
  IdPointMes int NOT NULL PRIMARY KEY,
  IdTypeDonnee int NOT NULL,
  Actif tinyint NOT NULL DEFAULT 1,
  AffichageTempsReel tinyint NOT NULL DEFAULT 0,
  TypeEquipement varchar(32) NOT NULL DEFAULT '',
  RapportT float NOT NULL DEFAULT 1
);

CREATE TABLE IF NOT EXISTS pointmes_arduino (
  IdPointMes int NOT NULL PRIMARY KEY,
  NumCarte int NOT NULL,
  NumEntree int NOT NULL,
  TypeEntree varchar(16) NOT NULL,
  TypeTache varchar(16) NOT NULL,
  Formule varchar(255) NOT NULL DEFAULT 'X'
);

CREATE TABLE IF NOT EXISTS pointmes_radio (
  IdPointMes int NOT NULL PRIMARY KEY,
  numeroModule int NOT NULL,
  IndexValeur int NOT NULL DEFAULT 0,
  TypeTache varchar(16) NOT NULL,
  Formule varchar(255) NOT NULL DEFAULT 'X'
);

CREATE TABLE IF NOT EXISTS pointmes_fm200 (
  IdPointMes int NOT NULL PRIMARY KEY,
  Formule varchar(255) NOT NULL DEFAULT 'X'
);

CREATE TABLE IF NOT EXISTS pointmes_WMBUS (
  IdModule int NOT NULL PRIMARY KEY,
  IdPointMes int NOT NULL,
  Formule varchar(255) NOT NULL DEFAULT 'X'
);

-- Lu par position : IdPointMes, énergie hors chauffage, coefficient, température seuil, baisse espérée.
CREATE TABLE IF NOT EXISTS profil_energie (
  IdPointMes int NOT NULL PRIMARY KEY,
  EnergieHorsChauffage double NOT NULL DEFAULT 0,
  Coefficient int NOT NULL DEFAULT 0,
  TempSeuilChauffage float NOT NULL DEFAULT 0,
  RatioBaisseEspere double NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS T24h_prevision (
  IdPointMes int NOT NULL,
  Date date NOT NULL,
  T float NOT NULL,
  Source varchar(255) NOT NULL,
  PRIMARY KEY (IdPointMes, Date)
);

CREATE TABLE IF NOT EXISTS courbeDemo (
  DateTime datetime NOT NULL PRIMARY KEY,
  P double NOT NULL
);

-- Base de données : valeurs à la seconde, à la minute et aux 10 minutes, par lettre de type.

CREATE TABLE IF NOT EXISTS P1s (IdPointMes int NOT NULL, DateTime datetime NOT NULL, P double NOT NULL, PRIMARY KEY (IdPointMes, DateTime));
CREATE TABLE IF NOT EXISTS P1m (IdPointMes int NOT NULL, DateTime datetime NOT NULL, P double NOT NULL, PRIMARY KEY (IdPointMes, DateTime));
CREATE TABLE IF NOT EXISTS P10m (IdPointMes int NOT NULL, DateTime datetime NOT NULL, P double NOT NULL, PRIMARY KEY (IdPointMes, DateTime));
CREATE TABLE IF NOT EXISTS G1s (IdPointMes int NOT NULL, DateTime datetime NOT NULL, G double NOT NULL, PRIMARY KEY (IdPointMes, DateTime));
CREATE TABLE IF NOT EXISTS G1m (IdPointMes int NOT NULL, DateTime datetime NOT NULL, G double NOT NULL, PRIMARY KEY (IdPointMes, DateTime));
CREATE TABLE IF NOT EXISTS G10m (IdPointMes int NOT NULL, DateTime datetime NOT NULL, G double NOT NULL, PRIMARY KEY (IdPointMes, DateTime));
CREATE TABLE IF NOT EXISTS V1s (IdPointMes int NOT NULL, DateTime datetime NOT NULL, V double NOT NULL, PRIMARY KEY (IdPointMes, DateTime));
CREATE TABLE IF NOT EXISTS V1m (IdPointMes int NOT NULL, DateTime datetime NOT NULL, V double NOT NULL, PRIMARY KEY (IdPointMes, DateTime));
CREATE TABLE IF NOT EXISTS V10m (IdPointMes int NOT NULL, DateTime datetime NOT NULL, V double NOT NULL, PRIMARY KEY (IdPointMes, DateTime));
CREATE TABLE IF NOT EXISTS T1s (IdPointMes int NOT NULL, DateTime datetime NOT NULL, T double NOT NULL, PRIMARY KEY (IdPointMes, DateTime));
CREATE TABLE IF NOT EXISTS T1m (IdPointMes int NOT NULL, DateTime datetime NOT NULL, T double NOT NULL, PRIMARY KEY (IdPointMes, DateTime));
CREATE TABLE IF NOT EXISTS T10m (IdPointMes int NOT NULL, DateTime datetime NOT NULL, T double NOT NULL, PRIMARY KEY (IdPointMes, DateTime));

-- Trames brutes : IdPointMes, DateTime, millisecond puis les 11 octets de la trame (lus par position).
CREATE TABLE IF NOT EXISTS historique_trameRadio (
  IdPointMes int NOT NULL,
  DateTime datetime NOT NULL,
  millisecond int NOT NULL,
  b1 int, b2 int, b3 int, b4 int, b5 int, b6 int, b7 int, b8 int, b9 int, b10 int, b11 int
);

CREATE TABLE IF NOT EXISTS historique_trameWmBus (
  DateReception datetime NOT NULL,
  ms int NOT NULL,
  Data text NOT NULL,
  IdModule bigint NOT NULL
);

CREATE TABLE IF NOT EXISTS historique_zigbee (
  IdPointMes int NOT NULL,
  DateTime datetime NOT NULL,
  ms int NOT NULL,
  Message text NOT NULL
);

CREATE TABLE IF NOT EXISTS puissance_instantanees (
  IdPointMes int NOT NULL,
  DateTime datetime NOT NULL,
  ms int NOT NULL,
  Puissance double NOT NULL
);

CREATE TABLE IF NOT EXISTS historique_GPRS (
  DateTime datetime NOT NULL,
  Sent bigint NOT NULL,
  Received bigint NOT NULL,
  Runing_time bigint NOT NULL,
  `Signal` int NOT NULL
);

CREATE TABLE IF NOT EXISTS PointMes_zigbee (
  IdPointMes int NOT NULL PRIMARY KEY,
  MAC varchar(32) NOT NULL,
  RatioC float NOT NULL DEFAULT 1
);

CREATE TABLE IF NOT EXISTS lastIndex (
  IdPointMes int(8) NOT NULL,
  Variable varchar(128) NOT NULL,
  Valeur varchar(128) NOT NULL,
  DateTime datetime NOT NULL,
  PRIMARY KEY (IdPointMes, Variable)
) ENGINE=MEMORY;
