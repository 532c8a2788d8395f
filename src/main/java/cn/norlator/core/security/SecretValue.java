package cn.norlator.core.security;

import java.util.Arrays;

/** Secret characters held in an array of its own, zeroed on close. */
public final class SecretValue implements AutoCloseable {
    private final char[] characters;

    public SecretValue(char[] characters) {
        // Cloned, so closing zeroes this copy and leaves the caller's array as it was.
        this.characters = characters.clone();
    }

    /** Each call returns a fresh copy that the caller clears. */
    public char[] copy() {
        return characters.clone();
    }

    @Override
    public void close() {
        // After close, copy returns only zero characters. Calling close again changes nothing.
        Arrays.fill(characters, '\0');
    }
}
