-- The limit lifted: the same scene admits up to 5 runs at once (it stays registered, so the retry task runs).
MERGE INTO T_LIMITER_SCENE (FID, FNUMBER, FLIMITTYPE, FENABLE, FMAXCONCURRENCY) KEY (FID) VALUES (6301, 'LIMITS_WARN_SCHEME_EXECUTE', 0, '1', 5);
