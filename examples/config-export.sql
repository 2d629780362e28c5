-- Configuration export: load after examples/contract-expiry.sql.
-- The ISV this environment works as (the export names its files after it), and the Chinese
-- (zh_CN) names of the template, its joined entities, the scene and the scheme, which the export
-- writes with them.
INSERT INTO T_META_ISV (FID, FNAME) VALUES ('hrdemo', 'HR demo developer');
INSERT INTO T_HRCS_WARNOBJECTTPL_L (FPKID, FID, FLOCALEID, FNAME) VALUES (8101, 10, 'zh_CN', 'Contracts');
INSERT INTO T_HRCS_WARNOBJECTENTITY_L (FPKID, FID, FLOCALEID, FENTITYNAME) VALUES
  (8102, 11, 'zh_CN', 'Labour contract'), (8103, 12, 'zh_CN', 'Employee');
INSERT INTO T_HRCS_WARNSCENE_L (FPKID, FID, FLOCALEID, FNAME) VALUES (8104, 30, 'zh_CN', 'Fixed-term contracts');
INSERT INTO T_HRCS_WARNSCHEME_L (FPKID, FID, FLOCALEID, FNAME) VALUES (8105, 40, 'zh_CN', 'Fixed-term contracts to renew');
