-- Run as user GEO2: a second country, DE, copied from GEO's US set (same streets and coordinates).
CREATE TABLE gc_country_profile AS SELECT * FROM GEO.gc_country_profile
/
UPDATE gc_country_profile SET COUNTRY_NAME = 'GERMANY', COUNTRY_CODE_2 = 'DE', COUNTRY_CODE_3 = 'DEU', GC_TABLE_SUFFIX = 'DE'
/
CREATE TABLE gc_parser_profiles AS SELECT * FROM GEO.gc_parser_profiles
/
UPDATE gc_parser_profiles SET COUNTRY_CODE = 'DE', KEYWORDS = CASE SECTION_LABEL WHEN 'COUNTRY_NAME' THEN ARRAY['DE', 'DEU', 'GERMANY'] ELSE KEYWORDS END
/
CREATE TABLE gc_parser_profileafs AS SELECT * FROM GEO.gc_parser_profileafs
/
UPDATE gc_parser_profileafs SET COUNTRY_CODE = 'DE'
/
CREATE TABLE gc_area_de AS SELECT * FROM GEO.gc_area_us
/
UPDATE gc_area_de SET COUNTRY_CODE_2 = 'DE'
/
CREATE TABLE gc_road_de AS SELECT * FROM GEO.gc_road_us
/
UPDATE gc_road_de SET COUNTRY_CODE_2 = 'DE'
/
CREATE TABLE gc_road_segment_de AS SELECT * FROM GEO.gc_road_segment_us
/
UPDATE gc_road_segment_de SET COUNTRY_CODE_2 = 'DE'
/
INSERT INTO MDSYS.ALL_SDO_GEOM_METADATA VALUES ('GEO2', 'GC_ROAD_SEGMENT_DE', 'GEOMETRY', 8307)
/
