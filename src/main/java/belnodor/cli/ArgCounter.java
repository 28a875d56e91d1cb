/*
 * Declares one method that returns an int count for an array of argument strings.
 */
package belnodor.cli;

public interface ArgCounter {
    int countArgs(String[] args);
}
