-- Schemes over the scene of contract-expiry.sql (load that first), one for each repeat period. FMONITORTIME holds
-- the hours (0-23, comma list); FWEEKDAY and FMONTHWEEKDAY hold Quartz weekdays (1 Sunday ... 7 Saturday), FWEEKDAY
-- as a list between delimiters (its first and last characters are dropped: ',2,6,'); FMONTHDAY days of the month
-- and L for the last day; FMONTHWEEK weeks of the month (1-5) and L for the last week; FYEARDAY month-day ('3-15').
-- A time zone (T_INTE_TIMEZONE, a Java time-zone id) is the one that the hours and days, and the start and end days,
-- are meant in; the scheduler fires the plans there.
INSERT INTO T_INTE_TIMEZONE (FID, FNUMBER, FNAME) VALUES (6290, 'America/New_York', 'New York'), (6291, 'Pacific/Honolulu', 'Honolulu'),
  (6292, 'Europe/Moscow', 'Moscow');
INSERT INTO T_HRCS_WARNSCHEME (FID, FNUMBER, FNAME, FWARNTYPE, FWARNSCENEID, FENABLE, FLOCALEID, FSTARTDATE, FENDDATE,
  FREPEATPERIOD, FMONITORTIME, FWEEKDAY, FMONTHDAY, FMONTHWEEK, FMONTHWEEKDAY, FYEARDAY, FCUSTOMCRON, FTIMEZONEID) VALUES
  (6201, 'daily', 'Every day at 9 and 18', 'scene', 30, '1', 'zh_CN', '2026-01-01', '2030-12-31', 'ByDays', '9,18', NULL, NULL, NULL, NULL, NULL, NULL, NULL),
  (6202, 'weekly', 'Mondays and Fridays at 8', 'scene', 30, '1', 'zh_CN', '2026-01-01', '2030-12-31', 'ByWeeks', '8', ',2,6,', NULL, NULL, NULL, NULL, NULL, NULL),
  (6203, 'monthly_days', 'The 1st, the 15th and the last day at 9', 'scene', 30, '1', 'zh_CN', '2026-01-01', '2030-12-31', 'ByMonths', '9', NULL, '1,15,L', NULL, NULL, NULL, NULL, NULL),
  (6204, 'monthly_weeks', 'Monday of the first and of the last week at 7', 'scene', 30, '1', 'zh_CN', '2026-01-01', '2030-12-31', 'ByMonths', '7', NULL, NULL, '1,L', '2', NULL, NULL, NULL),
  (6205, 'yearly', 'Every 15 March at 10', 'scene', 30, '1', 'zh_CN', '2026-01-01', '2030-12-31', 'ByYears', '10', NULL, NULL, NULL, NULL, '3-15', NULL, NULL),
  (6206, 'custom', 'Working days at 8:30', 'scene', 30, '1', 'zh_CN', '2026-01-01', '2030-12-31', 'ByCustomCron', NULL, NULL, NULL, NULL, NULL, NULL, '0 30 8 ? * MON-FRI', NULL),
  (6207, 'new_york', 'Mondays at 20 New York time', 'scene', 30, '1', 'zh_CN', '2026-01-01', '2030-12-31', 'ByWeeks', '20', ',2,', NULL, NULL, NULL, NULL, NULL, 6290),
  (6208, 'honolulu_weekly', 'Mondays at 9 and 18 Honolulu time', 'scene', 30, '1', 'zh_CN', '2031-03-01', '2035-12-31', 'ByWeeks', '9,18', ',2,', NULL, NULL, NULL, NULL, NULL, 6291),
  (6209, 'moscow_yearly', 'Every 3 March at 9 and 18 Moscow time', 'scene', 30, '1', 'zh_CN', '2031-03-01', '2035-12-31', 'ByYears', '9,18', NULL, NULL, NULL, NULL, '3-3', NULL, 6292),
  (6210, 'honolulu_monthly', 'The 15th, the 31st and the last day at 21 Honolulu time', 'scene', 30, '1', 'zh_CN', '2031-03-01', '2035-12-31', 'ByMonths', '21', NULL, '15,31,L', NULL, NULL, NULL, NULL, 6291),
  (6211, 'honolulu_first_monday', 'First Monday at 17 Honolulu time', 'scene', 30, '1', 'zh_CN', '2031-03-01', '2035-12-31', 'ByMonths', '17', NULL, NULL, '1', '2', NULL, NULL, 6291);
INSERT INTO T_HRCS_RCFIX (FENTRYID, FID, FSEQ, FUSER, FPERM) VALUES (6211, 6201, 1, 1001, '0'), (6212, 6202, 1, 1001, '0'),
  (6213, 6203, 1, 1001, '0'), (6214, 6204, 1, 1001, '0'), (6215, 6205, 1, 1001, '0'), (6216, 6206, 1, 1001, '0'), (6217, 6207, 1, 1001, '0');
INSERT INTO T_HRCS_WARNMSGCONF (FID, FSOURCEID, FCHANNEL, FMSGTITLE, FMSGMAIN) VALUES
  (6221, 6201, 'msgcenter', '[total] fixed-term contracts', 'Daily reminder, [sysDate].'),
  (6222, 6202, 'msgcenter', '[total] fixed-term contracts', 'Weekly reminder, [sysDate].');
