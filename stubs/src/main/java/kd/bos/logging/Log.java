// Stand-in for the host platform (kd.bos): logger printing one line to stdout.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(Object msg) {
        System.out.println("INFO " + name + ": " + msg);
    }

    public void warn(Object msg) {
        System.out.println("WARN " + name + ": " + msg);
    }

    public void error(Object msg) {
        System.out.println("ERROR " + name + ": " + msg);
    }
}
