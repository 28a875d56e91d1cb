package belnodor.defaults;

/**
 * Marker for CommandOption.converterType(): no converter was given.
 */
public final class DefaultConverterType {
    private DefaultConverterType() {
    }
}
