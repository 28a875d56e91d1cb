package belnodor.cli;

/**
 * Thrown when command-line options cannot be resolved.
 */
public class OptionException extends RuntimeException {
    public OptionException(String message) {
        super(message);
    }
}
