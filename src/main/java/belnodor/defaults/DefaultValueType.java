package belnodor.defaults;

/**
 * Marker for CommandOption.valueType(): no value type was given.
 */
public final class DefaultValueType {
    private DefaultValueType() {
    }
}
