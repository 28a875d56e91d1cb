/*
 * Package-private interface for keys that expose a string name through getKey.
 */
package belnodor.cli;

interface NamedKey {
    String getKey();
}
