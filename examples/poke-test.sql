-- A scheme whose scene is missing (scene 6199 does not exist): its walk-through test (PokeTest) fails, and the
-- failure text is left on the task record. Load after contract-expiry.sql; scheme 40 there tests without failure.
INSERT INTO T_HRCS_WARNSCHEME (FID, FNUMBER, FNAME, FWARNTYPE, FWARNSCENEID, FENABLE, FLOCALEID) VALUES
  (6101, 'scene_gone', 'Scheme whose scene was deleted', 'scene', 6199, '1', 'zh_CN');
