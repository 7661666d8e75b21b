-- Tables of the database "sample" for proper.tester: ilot and batiment for Tester's defaults
-- (ilot's class column "classe" third, batiment's foreign key named like ilot's primary key,
-- condition column "aire"), train and load1 for DatabaseEngine.main.
CREATE TABLE IF NOT EXISTS ilot (
  ilot_id integer PRIMARY KEY,
  surface integer,
  classe varchar(10)
);
CREATE TABLE IF NOT EXISTS batiment (
  batiment_id integer PRIMARY KEY,
  ilot_id integer REFERENCES ilot (ilot_id),
  aire integer
);
CREATE TABLE IF NOT EXISTS train (
  train_id integer PRIMARY KEY,
  direction varchar(10)
);
CREATE TABLE IF NOT EXISTS load1 (
  load1_id integer PRIMARY KEY,
  train_id integer REFERENCES train (train_id),
  load1_weight integer
);
