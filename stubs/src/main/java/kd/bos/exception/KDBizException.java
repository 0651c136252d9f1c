// Stand-in for the platform's business exception: the message of an error code, its {0}, {1}...
// filled with the arguments; the user sees it.
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(format(errorCode.getMessage(), args));
    }

    private static String format(String message, Object... args) {
        for (int i = 0; args != null && i < args.length; i++) {
            message = message.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return message;
    }

    public KDBizException(String message) {
        super(message);
    }
}
