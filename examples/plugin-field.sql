-- A plugin calculated field (load after contract-expiry.sql): scene 6300 (the fixed-term contracts of template 10) has the
-- field "bonus", whose value the service ContractBonusService of application hrdemo (cloud HRDEMO) computes per row from
-- parameter 1 (the contract's salary) and parameter 2 (the employee's department). Scheme 6301 tells Zhao Min.
INSERT INTO T_META_BIZCLOUD (FID, FNUMBER, FNAME) VALUES ('63cloud', 'HRDEMO', 'HR demo cloud');
INSERT INTO T_META_BIZAPP (FID, FNUMBER, FNAME, FISV, FBIZCLOUDID) VALUES ('63app', 'hrdemo', 'HR demo', 'hrdemo', '63cloud');
INSERT INTO T_META_APPSERVICE (FID, FCLOUD, FAPP, FSERVICE, FCLASS) VALUES (6311, 'HRDEMO', 'hrdemo', 'ContractBonusService', 'host.ContractBonusService');
INSERT INTO T_HRCS_WARNPLUGINSERVICE (FID, FNUMBER, FNAME, FBIZAPPID, FBIZCLOUDID, FSERVICEPATH) VALUES (6310, 'bonus', 'Contract bonus', '63app', '63cloud', 'ContractBonusService');
INSERT INTO T_HRCS_WARNSCENE (FID, FNUMBER, FNAME, FWARNOBJTPLID, FWARNFROMENTIY, FDATAFILTER) SELECT 6300, 'scene_bonus', 'Bonus', 10, 'hrdemo_contract', FDATAFILTER FROM T_HRCS_WARNSCENE WHERE FID = 30;
INSERT INTO T_HRCS_WARNCALFIELD (FID, FNUMBER, FNAME, FVALUETYPE, FSOURCE, FSOURCEID, FISSELECTED, FINDEX, FCONFWAY, FPLUGINSERVICE) VALUES
  (6302, 'bonus', 'Bonus', 'bigdecimal', 'warnfield', 6300, '1', 1, '2', 6310);
INSERT INTO T_HRCS_WARNCALPLUGINPARAM (FENTRYID, FID, FSEQ, FPARAMNUMBER, FINPARAMFIELDALIAS) VALUES (6303, 6302, 1, '1', 'ctr.salary'), (6304, 6302, 2, '2', 'emp.dept');
INSERT INTO T_HRCS_WARNSCHEME (FID, FNUMBER, FNAME, FWARNTYPE, FWARNSCENEID, FENABLE, FLOCALEID) VALUES (6301, 'scheme_bonus', 'Bonus', 'scene', 6300, '1', 'zh_CN');
INSERT INTO T_HRCS_RCFIX (FENTRYID, FID, FSEQ, FUSER) VALUES (6305, 6301, 1, 1001);
INSERT INTO T_HRCS_WARNMSGCONF (FID, FSOURCEID, FCHANNEL, FMSGTITLE, FMSGMAIN) VALUES (6306, 6301, 'msgcenter', 'Bonus of [total] contracts', 'Bonuses:');
INSERT INTO T_HRCS_WARNMSGTABLE (FID, FSOURCEID, FSOURCETYPE, FCHANNEL, FLOCALEID, FTITLELINE, FDATALINE, FSEQRULE, FFIELDSEQ) VALUES
  (6307, 6301, 'hrcs_warnscheme', 'msgcenter', 'zh_CN', 'Contract', '#ctr.number', '2', 1), (6308, 6301, 'hrcs_warnscheme', 'msgcenter', 'zh_CN', 'Department', '#emp.dept', '1', 2),
  (6309, 6301, 'hrcs_warnscheme', 'msgcenter', 'zh_CN', 'Bonus', '#bonus', '1', 3);
