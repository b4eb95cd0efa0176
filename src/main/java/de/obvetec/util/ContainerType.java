package de.obvetec.util;

/**
 * Used to check a container for emptiness.
 */
public interface ContainerType
{
    /**
     * True when the container holds no elements.
     */
    boolean isEmpty();
}
