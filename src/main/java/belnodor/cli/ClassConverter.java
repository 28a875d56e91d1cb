/*
 * Declares one method that maps a given Class to another Class.
 */
package belnodor.cli;

public interface ClassConverter {
    Class resolveClass(Class cls);
}
