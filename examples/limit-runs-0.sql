-- The concurrency limiter's scene of scheme runs, limit type 0, enabled, at most 0 runs at once: every run is refused.
MERGE INTO T_LIMITER_SCENE (FID, FNUMBER, FLIMITTYPE, FENABLE, FMAXCONCURRENCY) KEY (FID) VALUES (6301, 'LIMITS_WARN_SCHEME_EXECUTE', 0, '1', 0);
