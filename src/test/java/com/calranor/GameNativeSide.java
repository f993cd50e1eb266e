package com.calranor;

import org.junit.rules.ExternalResource;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * The game's native side for a test: loads its stand-in ("game"), as the game has its native side
 * loaded, and keeps what the stand-in prints on System.out, which still reaches the console.
 */
public class GameNativeSide extends ExternalResource {
    private final PrintStream console = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Override
    protected void before() {
        System.loadLibrary("game");
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                printed.write(b);
                console.write(b);
            }
        }, true));
    }

    @Override
    protected void after() {
        System.setOut(console);
    }

    /** Everything printed on System.out since the test began. */
    public String printed() {
        return printed.toString();
    }
}
