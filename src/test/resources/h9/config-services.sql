-- Configuration that the forms of warning templates, scenes and schemes read (helper H9's rows, ids 9000-9999).
-- Business entities: leave requests of staff; a staff member's business unit is the entity's main organisation.
CREATE TABLE T_H9_STAFF (FID BIGINT PRIMARY KEY, FNUMBER VARCHAR(50), FNAME VARCHAR(100), FDEPT VARCHAR(100), FORGID BIGINT);
COMMENT ON TABLE T_H9_STAFF IS 'h9_staff|Staff|mainorg=org';
COMMENT ON COLUMN T_H9_STAFF.FORGID IS 'org:bos_org|Business unit';
CREATE TABLE T_H9_LEAVE (FID BIGINT PRIMARY KEY, FNUMBER VARCHAR(50), FSTAFFID BIGINT, FAPPROVERID BIGINT, FTYPE VARCHAR(20), FDAYS INT);
COMMENT ON TABLE T_H9_LEAVE IS 'h9_leave|Leave request';
COMMENT ON COLUMN T_H9_LEAVE.FSTAFFID IS 'staff:h9_staff|Staff';
COMMENT ON COLUMN T_H9_LEAVE.FAPPROVERID IS 'approver:h9_staff|Approver';
INSERT INTO T_META_ENTITYOBJECT (FID, FNUMBER, FNAME) VALUES ('h9_leave', 'h9_leave', 'Leave request'), ('h9_staff', 'h9_staff', 'Staff');
-- Units, whose head's field name begins with the entity number
CREATE TABLE T_H9_UNIT (FID BIGINT PRIMARY KEY, FNAME VARCHAR(100), FHEADID BIGINT);
COMMENT ON TABLE T_H9_UNIT IS 'h9_unit|Unit';
COMMENT ON COLUMN T_H9_UNIT.FHEADID IS 'h9_unithead:h9_staff|Unit head';
INSERT INTO T_META_BIZCLOUD (FID, FNUMBER, FNAME) VALUES ('9801', 'H9Cloud', 'H9 cloud');
INSERT INTO T_META_BIZAPP (FID, FNUMBER, FNAME, FISV, FBIZCLOUDID) VALUES ('9802', 'h9_app', 'H9 app', 'h9isv', '9801');

-- Template: leave requests (lv), their staff member and their approver (a second join of staff)
INSERT INTO T_HRCS_WARNOBJECTTPL (FID, FNUMBER, FNAME, FENABLE, FFROMENTIYID) VALUES (9000, 'h9_tpl', 'H9 leave requests', '1', 'h9_leave');
INSERT INTO T_HRCS_WARNOBJECTENTITY (FID, FENTITYNUMBER, FENTITYALIAS, FTYPE, FLONGNUMBER, FSOURCEID, FSOURCE, FISCORE, FINDEX) VALUES
  (9001, 'h9_leave', 'lv', 'main', '0', 9000, 'hrcs_warnobjtpl', '1', 0),
  (9002, 'h9_staff', 'h9_staff', 'join', '0!1', 9000, 'hrcs_warnobjtpl', '1', 1),
  (9003, 'h9_staff', 'h9_staffδ1', 'join', NULL, 9000, 'hrcs_warnobjtpl', '1', 2);
INSERT INTO T_HRCS_WARNOBJECTRELATION (FID, FENTITYID, FJOINTYPE, FJOINENTITYID, FSOURCE, FSOURCEID) VALUES
  (9004, 9001, 'left', 9002, 'hrcs_warnobjtpl', 9000), (9005, 9001, 'left', 9003, 'hrcs_warnobjtpl', 9000);
INSERT INTO T_HRCS_WARNOBJECTRELCON (FENTRYID, FID, FSEQ, FLEFTPROP, FCOMPARETYPE, FRIGHTPROPTYPE, FRIGHTPROP, FRIGHTPROPVAL, FLOGICTYPE) VALUES
  (9006, 9004, 1, 'staff.id', '=', 'field', 'id', NULL, 'and'),
  (9007, 9005, 1, 'approver.id', '=', 'field', 'id', NULL, 'and'),
  (9008, 9005, 2, 'type', '!=', 'value', 'type', 'sick', 'and');
INSERT INTO T_HRCS_WARNOBJECTFIELD (FID, FENTITYNUMBER, FFIELDNAME, FFIELDALIAS, FFIELDPATH, FVALUETYPE, FCOMPLEXTYPE, FCONTROLTYPE, FSOURCEID, FSOURCE) VALUES
  (9011, 'h9_leave', 'Request no.', 'lv.number', 'h9_leave.number', 'string', NULL, 'text', 9000, 'hrcs_warnobjtpl'),
  (9012, 'h9_leave', 'Type', 'lv.type', 'h9_leave.type', 'string', NULL, 'text', 9000, 'hrcs_warnobjtpl'),
  (9013, 'h9_leave', 'Days', 'lv.days', 'h9_leave.days', 'integer', NULL, 'integer', 9000, 'hrcs_warnobjtpl'),
  (9014, 'h9_staff', 'Staff', 'h9_staff.name', 'h9_staff.name', 'string', NULL, 'text', 9000, 'hrcs_warnobjtpl'),
  (9015, 'h9_staff', 'Department', 'h9_staff.dept', 'h9_staff.dept', 'string', NULL, 'text', 9000, 'hrcs_warnobjtpl'),
  (9016, 'h9_staff', 'Business unit', 'h9_staff.org.name', 'h9_staff.org.name', 'string', 'basedata', 'text', 9000, 'hrcs_warnobjtpl'),
  (9017, 'h9_staff', 'Approver', 'h9_staffδ1.name', 'h9_staff.name', 'string', NULL, 'text', 9000, 'hrcs_warnobjtpl');

-- Scenes of the template: long leave (data filter on days, common condition on department) and sick leave
INSERT INTO T_HRCS_WARNSCENE (FID, FNUMBER, FNAME, FWARNOBJTPLID, FDATAFILTER, FCOMMONCONDITION) VALUES
  (9100, 'h9_long', 'H9 long leave', 9000,
   '{"conditionExpressStr":"T01","conditionList":[{"param":"lv.days","operators":"greater_than","value":"5","paramType":"number","valueType":"0","valueDataType":"number"}]}',
   '[{"ruleValue":"h9_staff.dept","ruleValueUnique":"dept","operator":"equal"}]'),
  (9200, 'h9_sick', 'H9 sick leave', 9000,
   '{"conditionExpressStr":"T01","conditionList":[{"param":"lv.type","operators":"equal","value":"sick","paramType":"string","valueType":"0","valueDataType":"string"}]}', NULL);
-- The sick-leave scene joins staff once more on its own; its message names the approver
INSERT INTO T_HRCS_WARNOBJECTENTITY (FID, FENTITYNUMBER, FENTITYALIAS, FTYPE, FLONGNUMBER, FSOURCEID, FSOURCE, FISCORE, FINDEX) VALUES
  (9201, 'h9_staff', 'h9_staff', 'join', '0!3', 9200, 'hrcs_warnscene', '0', 3);
INSERT INTO T_HRCS_WARNMSGCONF (FID, FSOURCEID, FCHANNEL, FMSGTITLE, FMSGMAIN) VALUES (9202, 9200, 'msgcenter', 'Sick leave approved by [#h9_staffδ1.name]', 'See the list');

-- Schemes: a digest of long leave by department, a quiet one, and a sick-leave list with a receiver relation
INSERT INTO T_HRCS_WARNSCHEME (FID, FNUMBER, FNAME, FWARNTYPE, FWARNSCENEID, FENABLE, FBASECONDITION) VALUES
  (9300, 'h9_digest', 'H9 digest', 'scene', 9100, '1', '{"baseConditionBos":[{"ruleValue":"h9_staff.dept","ruleValueUnique":"dept","selectValue":"Sales"}]}'),
  (9350, 'h9_quiet', 'H9 quiet', 'scene', 9100, '1', '{"baseConditionBos":[{"ruleValue":"h9_staff.dept","ruleValueUnique":"dept","selectValue":""}]}'),
  (9400, 'h9_sicklist', 'H9 sick list', 'scene', 9200, '1', NULL);
INSERT INTO T_HRCS_WARNMSGCONF (FID, FSOURCEID, FCHANNEL, FMSGTITLE, FMSGMAIN) VALUES
  (9351, 9350, 'msgcenter', '[total] long leaves', 'Plain text'),
  (9401, 9400, 'msgcenter', 'Sick leave of [#h9_staff.name]', 'Days off listed below');
INSERT INTO T_HRCS_WARNMSGTABLE (FID, FSOURCEID, FSOURCETYPE, FCHANNEL, FLOCALEID, FTITLELINE, FDATALINE, FSEQRULE, FFIELDSEQ) VALUES
  (9402, 9400, 'hrcs_warnscheme', 'msgcenter', 'zh_CN', 'Days', '#lv.days', '1', 1);
INSERT INTO T_HRCS_RCRELATION (FENTRYID, FID, FSEQ, FUSER) VALUES (9403, 9400, 1, 'h9_staff.name');
-- The sick-leave scene relates its own staff join to the leave request's approver
INSERT INTO T_HRCS_WARNOBJECTRELATION (FID, FENTITYID, FJOINTYPE, FJOINENTITYID, FSOURCE, FSOURCEID) VALUES (9203, 9001, 'left', 9201, 'hrcs_warnscene', 9200);
INSERT INTO T_HRCS_WARNOBJECTRELCON (FENTRYID, FID, FSEQ, FLEFTPROP, FCOMPARETYPE, FRIGHTPROPTYPE, FRIGHTPROP, FRIGHTPROPVAL, FLOGICTYPE) VALUES (9204, 9203, 1, 'approver.id', '=', 'field', 'id', NULL, 'and');
-- Long-leave schemes naming the business unit after a plain bracket, and only in their e-mail message
INSERT INTO T_HRCS_WARNSCHEME (FID, FNUMBER, FNAME, FWARNTYPE, FWARNSCENEID, FENABLE) VALUES
  (9360, 'h9_units', 'H9 units', 'scene', 9100, '1'), (9370, 'h9_mail', 'H9 by mail', 'scene', 9100, '1');
INSERT INTO T_HRCS_WARNMSGCONF (FID, FSOURCEID, FCHANNEL, FMSGTITLE, FMSGMAIN) VALUES
  (9361, 9360, 'msgcenter', '[total] items: [#h9_staff.org.name]', 'See below'),
  (9371, 9370, 'msgcenter', 'Long leave', 'See the list'), (9372, 9370, 'email', 'Long leave', 'Unit: [#h9_staff.org.name]');
INSERT INTO T_HRCS_WARNMSGTABLE (FID, FSOURCEID, FSOURCETYPE, FCHANNEL, FLOCALEID, FTITLELINE, FDATALINE, FSEQRULE, FFIELDSEQ) VALUES
  (9373, 9370, 'hrcs_warnscheme', 'msgcenter', 'zh_CN', 'Days', '#lv.days', '1', 1),
  (9374, 9370, 'hrcs_warnscheme', 'msgcenter', 'zh_CN', 'Staff', '#h9_staff.name', '1', 2);

-- Permission dimensions controlling staff: two kept (a team of type 1010, the admin organisation), one not
INSERT INTO T_HRCS_DIMENSION (FID, FNUMBER, FNAME, FDATASOURCE, FTEAMTYPEID, FENTITYTYPE) VALUES
  (9901, 'h9_team', 'H9 HR team', 'orgteam', 1010, NULL), (9902, 'h9_adminorg', 'H9 admin organisation', 'basedata', NULL, 'haos_adminorghr'),
  (9903, 'h9_project', 'H9 project team', 'orgteam', 1020, NULL);
INSERT INTO T_HRCS_ENTITYCTRL (FID, FENTITYTYPEID) VALUES (9900, 'h9_staff');
INSERT INTO T_HRCS_ENTITYCTRLENTRY (FENTRYID, FID, FSEQ, FDIMENSIONID, FPROPKEY) VALUES
  (9904, 9900, 1, 9901, 'org'), (9905, 9900, 2, 9903, 'org'), (9906, 9900, 3, 9902, 'org');

-- A calculated field of the long-leave scene that reads the days
INSERT INTO T_HRCS_WARNCALFIELD (FID, FNUMBER, FNAME, FEXPR, FSOURCE, FISSELECTED, FSOURCEID, FINDEX) VALUES (9110, 'h9_weeks', 'Weeks', 'lv.days / 5', 'warnfield', '1', 9100, 1);
INSERT INTO T_HRCS_WARNCALREFFIELD (FENTRYID, FID, FSEQ, FREFTYPE, FREFFIELDALIAS) VALUES (9111, 9110, 1, 'entityfield', 'lv.days');

-- A scheme with messages on two channels, its table columns out of order
INSERT INTO T_HRCS_WARNSCHEME (FID, FNUMBER, FNAME, FWARNTYPE, FWARNSCENEID, FENABLE) VALUES (9700, 'h9_channels', 'H9 channels', 'scene', NULL, '1');
INSERT INTO T_HRCS_WARNMSGCONF (FID, FSOURCEID, FCHANNEL, FMSGTITLE, FMSGMAIN) VALUES
  (9701, 9700, 'msgcenter', 'Sick leave: [total]', 'List'), (9702, 9700, 'email', 'Sick leave mail', 'Hello');
INSERT INTO T_HRCS_WARNMSGTABLE (FID, FSOURCEID, FSOURCETYPE, FCHANNEL, FLOCALEID, FTITLELINE, FDATALINE, FSEQRULE, FFIELDSEQ) VALUES
  (9703, 9700, 'hrcs_warnscheme', 'msgcenter', 'zh_CN', 'Days', '#lv.days', '3', 2),
  (9704, 9700, 'hrcs_warnscheme', 'msgcenter', 'zh_CN', 'No.', '#lv.number', '1', 1),
  (9705, 9700, 'hrcs_warnscheme', 'email', 'zh_CN', 'Staff', '#h9_staff.name', '1', 3);
-- A business-object scheme on leave requests
INSERT INTO T_HRCS_WARNSCHEME (FID, FNUMBER, FNAME, FWARNTYPE, FWARNBIZOBJ, FENABLE) VALUES (9800, 'h9_bizobj', 'H9 leave objects', 'bizobj', 'h9_leave', '1');

-- Calculated fields: a template with a selected and an unselected field; a new scene, a scene used by a scheme,
-- and a scene that redefines the template's field
INSERT INTO T_HRCS_WARNOBJECTTPL (FID, FNUMBER, FNAME, FENABLE, FFROMENTIYID) VALUES (9500, 'h9_calc', 'H9 calc', '0', 'h9_leave');
INSERT INTO T_HRCS_WARNCALFIELD (FID, FNUMBER, FNAME, FEXPR, FSOURCE, FISSELECTED, FSOURCEID, FINDEX) VALUES
  (9510, 'tpl_total', 'Total', 'lv.days + 1', 'warnfield', '1', 9500, 1), (9511, 'tpl_draft', 'Draft', 'lv.days', 'warnfield', '0', 9500, 2);
INSERT INTO T_HRCS_WARNSCENE (FID, FNUMBER, FNAME, FWARNOBJTPLID) VALUES (9600, 'h9_calc_new', 'H9 calc new', 9500),
  (9610, 'h9_calc_used', 'H9 calc used', 9500), (9620, 'h9_calc_redefined', 'H9 calc redefined', 9500);
INSERT INTO T_HRCS_WARNSCHEME (FID, FNUMBER, FNAME, FWARNTYPE, FWARNSCENEID, FENABLE) VALUES (9660, 'h9_calc_scheme', 'H9 calc scheme', 'scene', 9610, '1');
INSERT INTO T_HRCS_WARNCALFIELD (FID, FNUMBER, FNAME, FEXPR, FSOURCE, FISSELECTED, FSOURCEID, FINDEX) VALUES
  (9611, 'kept', 'Kept', 'lv.days * 2', 'warnfield', '1', 9610, 1), (9612, 'spare', 'Spare', 'lv.days * 3', 'warnfield', '0', 9610, 2),
  (9621, 'TPL_TOTAL', 'Total here', 'lv.days + 2', 'warnfield', '1', 9620, 1);

-- A template whose selected field refers to another of its calculated fields, and a scene of it
INSERT INTO T_HRCS_WARNOBJECTTPL (FID, FNUMBER, FNAME, FENABLE, FFROMENTIYID) VALUES (9550, 'h9_calc_ref', 'H9 calc ref', '0', 'h9_leave');
INSERT INTO T_HRCS_WARNCALFIELD (FID, FNUMBER, FNAME, FEXPR, FSOURCE, FISSELECTED, FSOURCEID, FINDEX) VALUES
  (9551, 'base', 'Base', 'lv.days', 'warnfield', '1', 9550, 1), (9552, 'twice', 'Twice', 'base * 2', 'warnfield', '1', 9550, 2);
INSERT INTO T_HRCS_WARNCALREFFIELD (FENTRYID, FID, FSEQ, FREFTYPE, FREFCALFIELDID) VALUES (9553, 9552, 1, 'calfield', 9551);
INSERT INTO T_HRCS_WARNSCENE (FID, FNUMBER, FNAME, FWARNOBJTPLID) VALUES (9560, 'h9_calc_ref_scene', 'H9 calc ref scene', 9550);

-- Staff and their business unit, for the generic entity access
INSERT INTO T_ORG_ORG (FID, FNUMBER, FNAME) VALUES (9960, 'h9_unit', 'H9 unit');
INSERT INTO T_H9_STAFF (FID, FNUMBER, FNAME, FDEPT, FORGID) VALUES (9951, 'S1', 'Ann', 'Sales', 9960), (9952, 'S2', 'Bo', 'Finance', 9960);
