-- A business-object warning scheme: probation records of one entity, no scene. Load after contract-expiry.sql
-- (it uses its employees and users).
CREATE TABLE T_HRDEMO_PROBATION (FID BIGINT PRIMARY KEY, FNUMBER VARCHAR(50), FEMPLOYEEID BIGINT, FSTATUS VARCHAR(20), FSCORE INT, FENDDATE TIMESTAMP);
COMMENT ON TABLE T_HRDEMO_PROBATION IS 'hrdemo_probation|Probation';
COMMENT ON COLUMN T_HRDEMO_PROBATION.FEMPLOYEEID IS 'employee:hrdemo_employee|Employee';
COMMENT ON COLUMN T_HRDEMO_PROBATION.FENDDATE IS 'enddate|End of probation';
INSERT INTO T_HRDEMO_PROBATION VALUES
  (6001, 'P-01', 501, 'open', 55, '2027-01-15 00:00:00'), (6002, 'P-02', 502, 'open', 90, '2027-01-20 00:00:00'),
  (6003, 'P-03', 503, 'closed', 40, '2026-11-30 00:00:00'), (6004, 'P-04', 504, 'open', 72, '2027-02-01 00:00:00'),
  (6005, 'P-05', 505, 'open', 65, '2027-02-10 00:00:00');
INSERT INTO T_META_ENTITYOBJECT (FID, FNUMBER, FNAME) VALUES ('hrdemo_probation', 'hrdemo_probation', 'Probation');

-- The scheme: open probations (must condition), of employees outside R&D (data filter), scoring under 80 (advanced
-- condition, a boolean calculated field of source warnSchemeAD); the fields are the entity's aliased under its number
INSERT INTO T_HRCS_WARNSCHEME (FID, FNUMBER, FNAME, FWARNTYPE, FWARNBIZOBJ, FENABLE, FLOCALEID, FMUSTCONDITIONDATA, FDATAFILTER) VALUES
  (6010, 'probation_review', 'Probations to review', 'bizobj', 'hrdemo_probation', '1', 'zh_CN',
   '[{"fieldAlias":"hrdemo_probation.status","dataType":"string","value":"open"}]',
   '{"conditionExpressStr":"T01","conditionList":[{"param":"hrdemo_probation.employee.dept","operators":"not_equal","value":"R&D","paramType":"string","valueType":"0","valueDataType":"string"}]}');
INSERT INTO T_HRCS_WARNCALFIELD (FID, FNUMBER, FNAME, FVALUETYPE, FEXPR, FSOURCE, FSOURCEID, FISSELECTED, FINDEX) VALUES
  (6011, 'lowscore', 'Score under 80', 'boolean', 'hrdemo_probation.score < 80', 'warnSchemeAD', 6010, '1', 1);
INSERT INTO T_HRCS_WARNCALREFFIELD (FENTRYID, FID, FSEQ, FREFTYPE, FREFFIELDALIAS) VALUES (6012, 6011, 1, 'entityfield', 'hrdemo_probation.score');
INSERT INTO T_HRCS_RCFIX (FENTRYID, FID, FSEQ, FUSER, FPERM) VALUES (6013, 6010, 1, 1001, '0');
INSERT INTO T_HRCS_WARNMSGCONF (FID, FSOURCEID, FCHANNEL, FMSGTITLE, FMSGMAIN, FMSGCONCLUSION, FMSGTABLETITLE) VALUES
  (6014, 6010, 'msgcenter', '[total] probations to review', 'Dear [receiverName], these probations end soon.', 'Please review them.', 'Probations');
INSERT INTO T_HRCS_WARNMSGTABLE (FID, FSOURCEID, FSOURCETYPE, FCHANNEL, FLOCALEID, FTITLELINE, FDATALINE, FSEQRULE, FFIELDSEQ) VALUES
  (6015, 6010, 'hrcs_warnscheme', 'msgcenter', 'zh_CN', 'Probation', '#hrdemo_probation.number', '2', 1),
  (6016, 6010, 'hrcs_warnscheme', 'msgcenter', 'zh_CN', 'Employee', '#hrdemo_probation.employee.name', '1', 2),
  (6017, 6010, 'hrcs_warnscheme', 'msgcenter', 'zh_CN', 'Score', '#hrdemo_probation.score', '1', 3);
