// Stand-in for the platform (kd.bos): loggers that write to stderr. Quiet by default; the system
// property kd.bos.logging.level=info (or error) turns them on.
package kd.bos.logging;

import java.io.PrintStream;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        return new StderrLog(name);
    }

    private static final class StderrLog implements Log {
        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        private static boolean enabled(String level) {
            String on = System.getProperty("kd.bos.logging.level", "off").toLowerCase();
            return "info".equals(on) || ("error".equals(on) && "ERROR".equals(level));
        }

        private void write(String level, String message, Throwable t) {
            if (!enabled(level)) {
                return;
            }
            PrintStream err = System.err;
            err.println("[" + level + "] " + name + " - " + message);
            if (t != null) {
                t.printStackTrace(err);
            }
        }

        @Override
        public void info(String message) {
            write("INFO", message, null);
        }

        @Override
        public void info(String message, Object... args) {
            if (!enabled("INFO")) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            int from = 0;
            int i = 0;
            int at;
            while (args != null && i < args.length && (at = message.indexOf("{}", from)) >= 0) {
                sb.append(message, from, at).append(args[i++]);
                from = at + 2;
            }
            sb.append(message.substring(from));
            write("INFO", sb.toString(), null);
        }

        @Override
        public void error(String message) {
            write("ERROR", message, null);
        }

        @Override
        public void error(String message, Throwable t) {
            write("ERROR", message, t);
        }
    }
}
