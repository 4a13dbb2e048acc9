package com.garnolor.rdm.sql.parser.compile;

/**
 * Object representing severity of compilation error or other messages.
 */
public class CompileSeverity {
    /** The instance representing an error. */
    public static final CompileSeverity ERROR = new CompileSeverity("error");

    /** The instance representing a warning. */
    public static final CompileSeverity WARNING = new CompileSeverity("warning");

    /** The instance representing an informational message. */
    public static final CompileSeverity INFO = new CompileSeverity("info");

    private final String name;

    /**
     * The constructor is private, so the three constants are the only instances and severities can
     * be compared with ==, as CompilerMessages does.
     */
    private CompileSeverity(String name){
        this.name = name;
    }

    public String getName(){
        return this.name;
    }
}
