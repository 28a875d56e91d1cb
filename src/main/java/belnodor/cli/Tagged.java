/*
 * Marker interface that declares no methods.
 */
package belnodor.cli;

public interface Tagged {
}
