/*
 * Read-only view of one option: its names, required and optional flags, value and description.
 */
package belnodor.cli;

public interface OptionSpec {
    String getName();

    boolean isRequired();

    boolean isOptional();

    Object getValue();

    String getDescription();

    String getLongName();
}
