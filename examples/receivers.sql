-- Receivers of a warning: probation periods that end soon, told to a fixed user, the staff of an
-- administrative organisation, the holders of a position, the people related to each row (the
-- person, their leader, their department's head) and a custom receiver service; receivers with
-- the permission flag see only the rows of the organisations they are permitted.
-- Loadable on its own or after contract-expiry.sql.

-- Business entity: probation periods (the person on probation and their department)
CREATE TABLE T_HRDEMO_TRIAL (FID BIGINT PRIMARY KEY, FNUMBER VARCHAR(50), FPERSONID BIGINT, FADMINORGID BIGINT, FENDDATE TIMESTAMP);
COMMENT ON TABLE T_HRDEMO_TRIAL IS 'hrdemo_trial|Probation';
COMMENT ON COLUMN T_HRDEMO_TRIAL.FPERSONID IS 'person:hrpi_person|Person';
COMMENT ON COLUMN T_HRDEMO_TRIAL.FADMINORGID IS 'org:haos_adminorghr|Department';
COMMENT ON COLUMN T_HRDEMO_TRIAL.FENDDATE IS 'enddate|End date';

-- HR master data: users, the organisation tree, positions, persons with their users, employees,
-- assignments (employee, organisation, position; primary and on duty by default), direct
-- superiors of assignments, and charge persons of organisations with their validity
INSERT INTO T_SEC_USER (FID, FNUMBER, FTRUENAME) VALUES (5301, 'ann', 'Ann Lee'), (5302, 'bob', 'Bob Wu'), (5303, 'cai', 'Cai Min'),
  (5304, 'dan', 'Dan Xu'), (5305, 'eve', 'Eve Ma'), (5306, 'fay', 'Fay Qin'), (1669612570337627136, 'demo', 'Demo receiver');
INSERT INTO T_HAOS_ADMINORG (FID, FNUMBER, FNAME, FPARENTID) VALUES (5100, 'G', 'Group', NULL), (5110, 'S', 'Sales', 5100),
  (5111, 'SN', 'Sales North', 5110), (5120, 'F', 'Finance', 5100);
INSERT INTO T_HBPM_POSITION (FID, FNUMBER, FNAME, FADMINORGID) VALUES (5210, 'SM', 'Sales manager', 5110), (5220, 'FC', 'Finance clerk', 5120);
INSERT INTO T_HRPI_PERSON (FID, FNUMBER, FNAME, FUSERID) VALUES (5401, 'P01', 'Ann Lee', 5301), (5402, 'P02', 'Bob Wu', 5302),
  (5403, 'P03', 'Cai Min', 5303), (5404, 'P04', 'Dan Xu', 5304), (5405, 'P05', 'Eve Ma', 5305), (5406, 'P06', 'Fay Qin', 5306);
INSERT INTO T_HRPI_EMPLOYEE (FID, FEMPNUMBER, FPERSONID) VALUES (5411, 'E01', 5401), (5412, 'E02', 5402), (5413, 'E03', 5403),
  (5414, 'E04', 5404), (5415, 'E05', 5405), (5416, 'E06', 5406);
INSERT INTO T_HRPI_DEPEMP (FID, FEMPLOYEEID, FADMINORGID, FPOSITIONID) VALUES (5421, 5411, 5100, NULL), (5422, 5412, 5110, 5210),
  (5423, 5413, 5111, NULL), (5424, 5414, 5110, NULL), (5425, 5415, 5120, NULL), (5426, 5416, 5120, 5220);
-- Cai's leader is Dan, Dan's is Bob, Fay's is Eve; Bob and Eve report to Ann
INSERT INTO T_HRPI_DIRECTSUPERIOR (FID, FDEPEMPID, FSUPERIORID) VALUES (5431, 5423, 5404), (5432, 5424, 5402), (5433, 5426, 5405),
  (5434, 5422, 5401), (5435, 5425, 5401);
-- Sales North was headed by Dan until 2020, by Bob since 2021
INSERT INTO T_HAOS_CHARGEPERSON (FID, FADMINORGID, FPERSONID, FSTARTDATE, FENDDATE) VALUES (5441, 5100, 5401, '2020-01-01 00:00:00', NULL),
  (5442, 5110, 5402, '2020-01-01 00:00:00', NULL), (5443, 5111, 5404, '2019-01-01 00:00:00', '2020-12-31 00:00:00'),
  (5444, 5111, 5402, '2021-01-01 00:00:00', NULL), (5445, 5120, 5405, '2020-01-01 00:00:00', NULL);

INSERT INTO T_HRDEMO_TRIAL (FID, FNUMBER, FPERSONID, FADMINORGID, FENDDATE) VALUES (5501, 'P-01', 5403, 5111, '2027-01-15 00:00:00'),
  (5502, 'P-02', 5404, 5110, '2027-01-20 00:00:00'), (5503, 'P-03', 5406, 5120, '2027-02-01 00:00:00');

-- The platform's root organisation, the application, its cloud, the entity in the catalogue, and the custom receiver service
-- registered by cloud, application and service name
INSERT INTO T_ORG_ORG (FID, FNUMBER, FNAME) VALUES (5001, 'root5', 'Group');
INSERT INTO T_META_BIZCLOUD (FID, FNUMBER, FNAME) VALUES ('5hrmp', 'HRMP', 'HR cloud');
INSERT INTO T_META_BIZAPP (FID, FNUMBER, FNAME, FISV, FBIZCLOUDID) VALUES ('5hrcs', 'hrcs', 'HR common services', 'hrdemo', '5hrmp');
INSERT INTO T_META_ENTITYOBJECT (FID, FNUMBER, FNAME, FBIZAPPID) VALUES ('hrdemo_trial', 'hrdemo_trial', 'Probation', '5hrcs');
INSERT INTO T_META_APPSERVICE (FID, FCLOUD, FAPP, FSERVICE, FCLASS) VALUES
  (5451, 'hrmp', 'hrcs', 'DemoWarnReceiverService', 'kd.hr.hrcs.bussiness.domain.service.impl.DemoWarnReceiverService');

-- Data permission: the department property of probations is controlled by the organisation
-- dimension; Ann and Bob may see Sales and Sales North, Dan only Sales, Cai nothing
INSERT INTO T_HRCS_DIMENSION (FID, FNUMBER, FNAME, FDATASOURCE, FENTITYTYPE) VALUES (5601, 'adminorg', 'Administrative organisation', 'basedata', 'haos_adminorghr');
INSERT INTO T_HRCS_ENTITYCTRL (FID, FENTITYTYPEID) VALUES (5602, 'hrdemo_trial');
INSERT INTO T_HRCS_ENTITYCTRLENTRY (FENTRYID, FID, FSEQ, FDIMENSIONID, FPROPKEY) VALUES (5603, 5602, 1, 5601, 'org');
INSERT INTO T_PERM_USERDIMVALUE (FID, FUSERID, FDIMENSIONID, FVALUEID) VALUES (5611, 5301, 5601, 5110), (5612, 5301, 5601, 5111),
  (5613, 5302, 5601, 5110), (5614, 5302, 5601, 5111), (5615, 5304, 5601, 5110);

-- Receiver relations: the three the module offers, and a custom one naming the service as app.service
INSERT INTO T_HRCS_WARNMSGRC (FID, FNUMBER, FNAME, FRELATIONCLASS, FRADIOCUST) VALUES
  (5461, 'self', 'The person', 'kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.receiver.prerelation.ReceiverPreSelfProcessor', '0'),
  (5462, 'leader', 'Direct leader', 'kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.receiver.prerelation.ReceiverPreLeaderProcessor', '0'),
  (5463, 'deptleader', 'Department head', 'kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.receiver.prerelation.ReceiverPreDeptLeaderProcessor', '0'),
  (5464, 'demo', 'Demo receivers', 'hrcs.DemoWarnReceiverService', '1');

-- Warning template and scene over probations (alias pro); the scene maps the organisation
-- dimension to the department id field, and has two calculated fields that use receiver functions
INSERT INTO T_HRCS_WARNOBJECTTPL (FID, FNUMBER, FNAME, FFROMENTIYID) VALUES (5010, 'tpl_probation', 'Probations', 'hrdemo_trial');
INSERT INTO T_HRCS_WARNOBJECTENTITY (FID, FENTITYNUMBER, FENTITYALIAS, FTYPE, FENTITYNAME, FLONGNUMBER, FSOURCEID, FSOURCE, FISCORE, FINDEX) VALUES
  (5011, 'hrdemo_trial', 'pro', 'main', 'Probation', '0', 5010, 'hrcs_warnobjtpl', '1', 0);
INSERT INTO T_HRCS_WARNOBJECTFIELD (FID, FENTITYNUMBER, FFIELDNAME, FFIELDALIAS, FFIELDPATH, FVALUETYPE, FCOMPLEXTYPE, FCONTROLTYPE, FSOURCEID, FSOURCE) VALUES
  (5021, 'hrdemo_trial', 'No.', 'pro.number', 'hrdemo_trial.number', 'string', NULL, 'text', 5010, 'hrcs_warnobjtpl'),
  (5022, 'hrdemo_trial', 'Person', 'pro.person.name', 'hrdemo_trial.person.name', 'string', NULL, 'text', 5010, 'hrcs_warnobjtpl'),
  (5023, 'hrdemo_trial', 'Person id', 'pro.person.id', 'hrdemo_trial.person.id', 'long', 'basedata', 'basedata', 5010, 'hrcs_warnobjtpl'),
  (5024, 'hrdemo_trial', 'Department', 'pro.org.name', 'hrdemo_trial.org.name', 'string', NULL, 'text', 5010, 'hrcs_warnobjtpl'),
  (5025, 'hrdemo_trial', 'Department id', 'pro.org.id', 'hrdemo_trial.org.id', 'long', 'adminorg', 'basedata', 5010, 'hrcs_warnobjtpl'),
  (5026, 'hrdemo_trial', 'End date', 'pro.enddate', 'hrdemo_trial.enddate', 'datetime', NULL, 'date', 5010, 'hrcs_warnobjtpl');
INSERT INTO T_HRCS_WARNSCENE (FID, FNUMBER, FNAME, FWARNOBJTPLID, FWARNFROMENTIY, FWARNBIZAPPID, FPERMRC) VALUES
  (5030, 'scene_probation', 'Probations ending', 5010, 'hrdemo_trial', '5hrcs', '1');
INSERT INTO T_HRCS_WARNRCPERM (FENTRYID, FID, FSEQ, FWARNENTITYPERM, FFIELDNAME, FFIELDALIAS, FFIELDPATH, FVALUETYPE, FENTITYNUMBER) VALUES
  (5031, 5030, 1, 5601, 'Department id', 'pro.org.id', 'hrdemo_trial.org.id', 'long', 'hrdemo_trial');
INSERT INTO T_HRCS_WARNCALFIELD (FID, FNUMBER, FNAME, FVALUETYPE, FEXPR, FSOURCE, FSOURCEID, FISSELECTED, FINDEX) VALUES
  (5041, 'leader', 'Leader', 'string', 'RECEIVER_LEADER(pro.person.id)', 'warnfield', 5030, '1', 1),
  (5042, 'depthead', 'Department head', 'string', 'RECEIVER_DEPTHEAD(pro.person.id)', 'warnfield', 5030, '1', 2);
INSERT INTO T_HRCS_WARNCALREFFIELD (FENTRYID, FID, FSEQ, FREFTYPE, FREFFIELDALIAS) VALUES
  (5043, 5041, 1, 'entityfield', 'pro.person.id'), (5044, 5042, 1, 'entityfield', 'pro.person.id');

-- Warning scheme: Ann (with the permission flag), Sales and everything below it (with the flag),
-- the finance clerks' position, and for each row its person, leader, department head and the
-- demo service's receivers
INSERT INTO T_HRCS_WARNSCHEME (FID, FNUMBER, FNAME, FWARNTYPE, FWARNSCENEID, FENABLE, FLOCALEID, FREPEATPERIOD) VALUES
  (5050, 'scheme_probation', 'Probations ending', 'scene', 5030, '1', 'zh_CN', 'ByDays');
INSERT INTO T_HRCS_RCFIX (FENTRYID, FID, FSEQ, FUSER, FPERM) VALUES (5051, 5050, 1, 5301, '1');
INSERT INTO T_HRCS_RCADMINORG (FENTRYID, FID, FSEQ, FADMINORGFIELD, FCONTAINSSUB, FADMINORGPERM) VALUES (5052, 5050, 1, 5110, '1', '1');
INSERT INTO T_HRCS_RCPOSITION (FENTRYID, FID, FSEQ, FPOSITION, FPOSITIONPERM) VALUES (5053, 5050, 1, 5220, '0');
INSERT INTO T_HRCS_RCRELATION (FENTRYID, FID, FSEQ, FUSER, FRCRELATION) VALUES (5054, 5050, 1, 'pro.person.id', 'self,leader,deptleader,demo');
INSERT INTO T_HRCS_WARNMSGCONF (FID, FSOURCEID, FCHANNEL, FMSGTITLE, FMSGMAIN, FMSGCONCLUSION, FMSGTABLETITLE) VALUES
  (5055, 5050, 'msgcenter', '[receiverName]: [total] probations end', '[total] probation periods end soon.', 'HR system', 'Probations');
INSERT INTO T_HRCS_WARNMSGTABLE (FID, FSOURCEID, FSOURCETYPE, FCHANNEL, FLOCALEID, FTITLELINE, FDATALINE, FSEQRULE, FFIELDSEQ) VALUES
  (5056, 5050, 'hrcs_warnscheme', 'msgcenter', 'zh_CN', 'No.', '#pro.number', '2', 1),
  (5057, 5050, 'hrcs_warnscheme', 'msgcenter', 'zh_CN', 'Person', '#pro.person.name', '1', 2),
  (5058, 5050, 'hrcs_warnscheme', 'msgcenter', 'zh_CN', 'Department', '#pro.org.name', '1', 3),
  (5059, 5050, 'hrcs_warnscheme', 'msgcenter', 'zh_CN', 'Leader', '#leader', '1', 4),
  (5060, 5050, 'hrcs_warnscheme', 'msgcenter', 'zh_CN', 'Department head', '#depthead', '1', 5);
