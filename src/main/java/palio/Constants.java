package palio;

/** Shared constant values of the modules and connectors. */
public interface Constants {
    /**
     * These are shared Long values, so callers reuse one object instead of boxing each time.
     */
    Long LONG_ZERO = 0L;
    Long LONG_ONE = 1L;
    Long LONG_TWO = 2L;
    Long LONG_THREE = 3L;
}
