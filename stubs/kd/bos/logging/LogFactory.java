// Platform stand-in: the platform's log factory, handing on to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> cls) {
        Logger logger = Logger.getLogger(cls.getName());
        return new Log() {
            private void log(Level level, String msg, Throwable t) {
                logger.logp(level, cls.getName(), null, msg, t);
            }

            public void info(String msg) {
                log(Level.INFO, msg, null);
            }

            public void info(String msg, Throwable t) {
                log(Level.INFO, msg, t);
            }

            public void warn(String msg) {
                log(Level.WARNING, msg, null);
            }

            public void warn(String msg, Throwable t) {
                log(Level.WARNING, msg, t);
            }

            public void error(String msg) {
                log(Level.SEVERE, msg, null);
            }

            public void error(String msg, Throwable t) {
                log(Level.SEVERE, msg, t);
            }

            public void error(Throwable t) {
                log(Level.SEVERE, String.valueOf(t), t);
            }
        };
    }
}
