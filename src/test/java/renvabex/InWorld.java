/*
 * Base class that gives each test a new registered player and sends it back to the title menu
 * afterwards.
 */
package renvabex;

import org.junit.After;

/** Tests that each start with a new player in the world, and end back at the title menu. */
public abstract class InWorld {
    /**
     * The count is shared by all subclasses in the JVM, so names never repeat on the shared
     * server.
     */
    private static int players;

    /** Registers a new player, named by the prefix and a number, and enters the world. */
    protected static void enter(String prefix) throws Exception {
        Phone.start();
        Phone.register(prefix + ++players, "1234");
    }

    @After
    public void leave() throws Exception {
        Phone.toTitle();
    }
}
