package palio.compiler;

import java.io.Serializable;

import groovy.lang.Closure;

/**
 * Stand-in for the compiled code block of the old Palio page language (whose compiler is not
 * rebuilt): here a block is a Groovy closure. Module and connector methods that take a block
 * (read loops, mailbox listings, redirect bodies) run it with {@link PalioCompiler#execute}.
 */
public class PalioCode implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The block. */
    public final Closure<?> code;

    public PalioCode(Closure<?> code) {
        this.code = code;
    }
}
