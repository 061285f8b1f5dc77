package palio.compiler;

import groovy.lang.Closure;

import palio.PalioException;

/**
 * Stand-in for the compiler of the old Palio page language, which is not rebuilt: it only runs
 * code blocks ({@link PalioCode#code}, Groovy closures) in the current request. Objects written
 * in the old language are refused where objects are run ({@code palio.modules.Palio.execute}).
 */
public final class PalioCompiler {

    private PalioCompiler() {
    }

    /** Runs the block in the current request (the thread's Current); a null block does nothing. */
    public static void execute(Closure<?> code) throws PalioException {
        if (code == null) {
            return;
        }
        try {
            code.call();
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw PalioException.putException(e);
        }
    }
}
