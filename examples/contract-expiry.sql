-- A scene-based warning scheme: labour contracts that are fixed-term, joined to their employees.
-- Business entities, declared as the platform reads them (see README).
CREATE TABLE T_HRDEMO_EMPLOYEE (FID BIGINT PRIMARY KEY, FNUMBER VARCHAR(50), FNAME VARCHAR(100), FDEPT VARCHAR(100));
COMMENT ON TABLE T_HRDEMO_EMPLOYEE IS 'hrdemo_employee|Employee';
CREATE TABLE T_HRDEMO_CONTRACT (FID BIGINT PRIMARY KEY, FNUMBER VARCHAR(50), FEMPLOYEEID BIGINT, FTYPE VARCHAR(20), FENDDATE TIMESTAMP, FSALARY DECIMAL(12,2));
COMMENT ON TABLE T_HRDEMO_CONTRACT IS 'hrdemo_contract|Labour contract';
COMMENT ON COLUMN T_HRDEMO_CONTRACT.FEMPLOYEEID IS 'employee:hrdemo_employee|Employee';
COMMENT ON COLUMN T_HRDEMO_CONTRACT.FENDDATE IS 'enddate|End date';

INSERT INTO T_HRDEMO_EMPLOYEE VALUES
  (501, 'E001', 'Zhang Wei', 'Sales'), (502, 'E002', 'Wang Fang', 'Sales'), (503, 'E003', 'Li Na', 'Finance'),
  (504, 'E004', 'Liu Yang', 'Finance'), (505, 'E005', 'Chen Jie', 'R&D');
INSERT INTO T_HRDEMO_CONTRACT VALUES
  (601, 'C-001', 501, 'fixed', '2027-01-10 00:00:00', 8000), (602, 'C-002', 502, 'open', NULL, 9000),
  (603, 'C-003', 503, 'fixed', '2027-01-31 00:00:00', 7000), (604, 'C-004', 504, 'fixed', '2027-03-15 00:00:00', 7500),
  (605, 'C-005', 505, 'open', NULL, 12000), (606, 'C-006', 501, 'intern', '2026-12-31 00:00:00', 3000),
  (607, 'C-007', 502, 'fixed', '2027-02-20 00:00:00', 9100), (608, 'C-008', 503, 'open', NULL, 7200),
  (609, 'C-009', 504, 'intern', '2027-01-05 00:00:00', 3100), (610, 'C-010', 505, 'fixed', '2027-06-30 00:00:00', 12500);

-- Platform data: users, a role with its users, the root organisation, the entity catalogue
INSERT INTO T_SEC_USER (FID, FNUMBER, FTRUENAME) VALUES (1001, 'hr01', 'Zhao Min'), (1002, 'hr02', 'Sun Li'), (1003, 'hr03', 'Zhou Qi');
INSERT INTO T_PERM_ROLE VALUES ('R_HRBP', 'hrbp', 'HR business partner');
INSERT INTO T_PERM_USERROLE VALUES (1, 'R_HRBP', 1002), (2, 'R_HRBP', 1003);
INSERT INTO T_ORG_ORG (FID, FNUMBER, FNAME) VALUES (100, 'root', 'Group');
INSERT INTO T_META_ENTITYOBJECT (FID, FNUMBER, FNAME) VALUES
  ('hrdemo_contract', 'hrdemo_contract', 'Labour contract'), ('hrdemo_employee', 'hrdemo_employee', 'Employee');

-- Warning template: contracts (main, alias ctr) joined to employees (alias emp)
INSERT INTO T_HRCS_WARNOBJECTTPL (FID, FNUMBER, FNAME, FFROMENTIYID) VALUES (10, 'tpl_contract', 'Contracts', 'hrdemo_contract');
INSERT INTO T_HRCS_WARNOBJECTENTITY (FID, FENTITYNUMBER, FENTITYALIAS, FTYPE, FENTITYNAME, FLONGNUMBER, FSOURCEID, FSOURCE, FISCORE, FINDEX) VALUES
  (11, 'hrdemo_contract', 'ctr', 'main', 'Labour contract', '0', 10, 'hrcs_warnobjtpl', '1', 0),
  (12, 'hrdemo_employee', 'emp', 'join', 'Employee', '0!1', 10, 'hrcs_warnobjtpl', '1', 1);
INSERT INTO T_HRCS_WARNOBJECTRELATION (FID, FENTITYID, FJOINTYPE, FJOINENTITYID, FSOURCE, FSOURCEID) VALUES (13, 11, 'left', 12, 'hrcs_warnobjtpl', 10);
INSERT INTO T_HRCS_WARNOBJECTRELCON (FENTRYID, FID, FSEQ, FLEFTPROP, FCOMPARETYPE, FRIGHTPROPTYPE, FRIGHTPROP, FLOGICTYPE) VALUES
  (14, 13, 1, 'employee.id', '=', 'field', 'id', 'and');
INSERT INTO T_HRCS_WARNOBJECTFIELD (FID, FENTITYNUMBER, FFIELDNAME, FFIELDALIAS, FFIELDPATH, FVALUETYPE, FCONTROLTYPE, FSOURCEID, FSOURCE) VALUES
  (21, 'hrdemo_contract', 'Contract no.', 'ctr.number', 'hrdemo_contract.number', 'string', 'text', 10, 'hrcs_warnobjtpl'),
  (22, 'hrdemo_contract', 'Type', 'ctr.type', 'hrdemo_contract.type', 'string', 'text', 10, 'hrcs_warnobjtpl'),
  (23, 'hrdemo_contract', 'End date', 'ctr.enddate', 'hrdemo_contract.enddate', 'datetime', 'date', 10, 'hrcs_warnobjtpl'),
  (24, 'hrdemo_employee', 'Employee', 'emp.name', 'hrdemo_employee.name', 'string', 'text', 10, 'hrcs_warnobjtpl'),
  (25, 'hrdemo_employee', 'Department', 'emp.dept', 'hrdemo_employee.dept', 'string', 'text', 10, 'hrcs_warnobjtpl');

-- Warning scene: only fixed-term contracts
INSERT INTO T_HRCS_WARNSCENE (FID, FNUMBER, FNAME, FWARNOBJTPLID, FWARNFROMENTIY, FDATAFILTER) VALUES
  (30, 'scene_fixed', 'Fixed-term contracts', 10, 'hrdemo_contract',
   '{"conditionExpressStr":"T01","conditionList":[{"param":"ctr.type","operators":"equal","value":"fixed","paramType":"string","valueType":"0","valueDataType":"string"}]}');

-- Warning scheme: two fixed users and a role; messages on two channels
INSERT INTO T_HRCS_WARNSCHEME (FID, FNUMBER, FNAME, FWARNTYPE, FWARNSCENEID, FENABLE, FLOCALEID, FREPEATPERIOD) VALUES
  (40, 'scheme_fixed', 'Fixed-term contracts to renew', 'scene', 30, '1', 'zh_CN', 'ByDays');
INSERT INTO T_HRCS_RCFIX (FENTRYID, FID, FSEQ, FUSER, FPERM) VALUES (41, 40, 1, 1001, '0'), (42, 40, 2, 1002, '0');
INSERT INTO T_HRCS_RCROLE (FENTRYID, FID, FSEQ, FPERMROLE, FPERM) VALUES (43, 40, 1, 'R_HRBP', '0');
INSERT INTO T_HRCS_WARNMSGCONF (FID, FSOURCEID, FCHANNEL, FMSGTITLE, FMSGMAIN, FMSGCONCLUSION, FMSGTABLETITLE) VALUES
  (44, 40, 'msgcenter', 'Contracts to renew: [total]', 'Dear [receiverName], [total] fixed-term contracts need attention ([sysDate]).', 'Please renew them in time.', 'Contracts'),
  (45, 40, 'email', 'Renewal list for [receiverName]', 'Hello [receiverName], these [total] contracts are fixed-term.', 'HR system', 'Contracts');
INSERT INTO T_HRCS_WARNMSGTABLE (FID, FSOURCEID, FSOURCETYPE, FCHANNEL, FLOCALEID, FTITLELINE, FDATALINE, FSEQRULE, FFIELDSEQ) VALUES
  (51, 40, 'hrcs_warnscheme', 'msgcenter', 'zh_CN', 'Contract', '#ctr.number', '2', 1),
  (52, 40, 'hrcs_warnscheme', 'msgcenter', 'zh_CN', 'Employee', '#emp.name', '1', 2),
  (53, 40, 'hrcs_warnscheme', 'msgcenter', 'zh_CN', 'End date', '#ctr.enddate', '1', 3),
  (54, 40, 'hrcs_warnscheme', 'email', 'zh_CN', 'Employee', '#emp.name', '1', 1),
  (55, 40, 'hrcs_warnscheme', 'email', 'zh_CN', 'Department', '#emp.dept', '1', 2);
