// Stand-in for the host application's class: org.jkiss.dbeaver.Log.
package org.jkiss.dbeaver;

/**
 * Logger that writes each record to System.err with its level and class name.
 */
public class Log {

    private final String name;

    private Log(String name) {
        this.name = name;
    }

    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }

    public void debug(Object message) {
        print("DEBUG", message, null);
    }

    public void warn(String message, Throwable error) {
        print("WARN", message, error);
    }

    public void error(Object message) {
        print("ERROR", message, null);
    }

    public void error(String message, Throwable error) {
        print("ERROR", message, error);
    }

    /**
     * A Throwable given as the message is printed with its stack trace.
     */
    private void print(String level, Object message, Throwable error) {
        if (error == null && message instanceof Throwable throwable) {
            error = throwable;
        }
        System.err.println(level + " [" + name + "] " + message);
        if (error != null) {
            error.printStackTrace();
        }
    }
}
