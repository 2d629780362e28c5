/*
 * Stand-in of the platform: loggers that write to stderr. "{}" marks are filled from the
 * arguments; a trailing Throwable prints its stack. Info lines show only with -Dwarn.log=info.
 */
package kd.bos.logging;

public class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new StderrLog(type.getSimpleName());
    }

    private static final class StderrLog implements Log {
        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        private void write(String level, String msg, Object[] args) {
            if ("INFO".equals(level) && !"info".equals(System.getProperty("warn.log"))) {
                return;
            }
            StringBuilder b = new StringBuilder();
            String text = String.valueOf(msg);
            int arg = 0;
            int from = 0;
            int at;
            while ((at = text.indexOf("{}", from)) >= 0 && args != null && arg < args.length) {
                b.append(text, from, at).append(args[arg++]);
                from = at + 2;
            }
            b.append(text.substring(from));
            System.err.println(level + " " + name + ": " + b);
            if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable && arg < args.length) {
                ((Throwable) args[args.length - 1]).printStackTrace();
            }
        }

        @Override
        public void info(String msg, Object... args) {
            write("INFO", msg, args);
        }

        @Override
        public void warn(String msg, Object... args) {
            write("WARN", msg, args);
        }

        @Override
        public void error(String msg, Object... args) {
            write("ERROR", msg, args);
        }

        @Override
        public void error(String msg, Throwable t) {
            write("ERROR", msg + " " + t, null);
        }

        @Override
        public void error(Throwable t) {
            write("ERROR", String.valueOf(t), null);
        }
    }
}
