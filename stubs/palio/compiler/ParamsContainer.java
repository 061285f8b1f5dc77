package palio.compiler;

/**
 * Stand-in for the position holder of the old Palio page language: the line and column of the
 * code being run, shown in error messages.
 */
public class ParamsContainer {

    private final int line, column;

    public ParamsContainer(int line, int column) {
        this.line = line;
        this.column = column;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }
}
