/*
 * Declares one method that turns a string into an object of any type.
 */
package belnodor.cli;

public interface Converter {
    Object convert(String str);
}
