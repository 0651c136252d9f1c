// Stand-in for the platform's log: what plugins log is not what the user sees, so it is dropped.
package kd.bos.logging;

public interface Log {

    default void info(String format, Object... args) {
    }

    default void error(String msg) {
    }

    default void error(String msg, Throwable e) {
    }
}
