package ch.dunes.io;

/**
 * Constants shared by the io classes.
 */
public interface IOConstants {
}
