-- Stored warning messages of three ages, each with its receivers and data rows.
INSERT INTO T_HRCS_WARNMSGPERSIST (FID, FLOGID, FWARNSCHEMEID, FMSGTITLE, FCHANNEL, FCREATETIME) VALUES
  (101, 1, 11, 'Contracts expiring (2 months ago)', 'msgcenter', DATEADD('MONTH', -2, CURRENT_TIMESTAMP)),
  (102, 2, 11, 'Contracts expiring (5 months ago)', 'msgcenter', DATEADD('MONTH', -5, CURRENT_TIMESTAMP)),
  (103, 3, 11, 'Contracts expiring (8 months ago)', 'msgcenter', DATEADD('MONTH', -8, CURRENT_TIMESTAMP));
INSERT INTO T_HRCS_WARNMSGRECEIVER (FENTRYID, FID, FSEQ, FRECEIVERID, FRECEIVERNAME) VALUES
  (201, 101, 1, '1001', 'Li Lei'), (202, 102, 1, '1001', 'Li Lei'), (203, 103, 1, '1001', 'Li Lei');
INSERT INTO T_HRCS_WARNMSGROWDATA (FID, FMSGPERSISTID, FROWDATA) VALUES
  (301, 101, '{"row":1}'), (302, 101, '{"row":2}'),
  (303, 102, '{"row":1}'),
  (304, 103, '{"row":1}'), (305, 103, '{"row":2}');
