/*
 * Declares one no-argument hook that implementing types provide.
 */
package pt.beware.buscore.utils;

public interface JSONDeserializable {
    void afterDeserialization();
}
