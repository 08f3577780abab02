/*
 * Stand-in for the host platform's logger: prints each line with its {} placeholders filled.
 */
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String format, Object... args) {
        print("INFO", format, args);
    }

    public void error(String format, Object... args) {
        print("ERROR", format, args);
    }

    public void error(Throwable e) {
        // Only the throwable's string form is printed here, with no stack trace, whereas the
        // platform's logger also records the trace.
        print("ERROR", String.valueOf(e));
    }

    private void print(String level, String format, Object... args) {
        StringBuilder line = new StringBuilder();
        int from = 0;
        int argIndex = 0;
        int at;
        while ((at = format.indexOf("{}", from)) >= 0 && argIndex < args.length) {
            line.append(format, from, at).append(args[argIndex++]);
            from = at + 2;
        }
        line.append(format.substring(from));
        if (argIndex < args.length && args[args.length - 1] instanceof Throwable) {
            line.append(' ').append(args[args.length - 1]);
        }
        // Every line goes to standard output, with no level filtering, unlike the platform's
        // logger, which writes to its configured log output.
        System.out.println(level + " " + name + " - " + line);
    }
}
