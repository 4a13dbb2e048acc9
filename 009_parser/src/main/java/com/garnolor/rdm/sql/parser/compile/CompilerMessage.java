/*
 * Holds one compiler message: its severity, a message key, the expression text and a start/end
 * position. The constructor builds the argument array so that the expression and a readable
 * 1-based position come first, followed by the caller's own arguments. toString prints the key,
 * the start offset and that array, with nested arrays printed recursively in braces.
 */
package com.garnolor.rdm.sql.parser.compile;

/**
 * An error or a warning generated during the compilation phase.
 */
public class CompilerMessage {
    private final String expression;
    private final CompileSeverity severity;
    private final String key;
    private final Object[] args;
    private final int start;
    private final int end;

    public CompilerMessage(CompileSeverity severity, String key, String expression, int start, int end, Object ... args){
        this.severity = severity;
        this.key = key;
        // args is a new array built by combineMessageArgs, with two leading entries added before
        // the caller's arguments.
        this.args = combineMessageArgs(args, expression, start, end);
        this.start = start;
        this.end = end;
        this.expression = expression;
    }

    public CompileSeverity getCompilerSeverity() {
        return severity;
    }

    public String getKey() {
        return key;
    }

    public Object[] getArgs() {
        return args;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public String getExpression() {
        return expression;
    }

    @Override
    public String toString() {
        if (args.length > 0) {
            return key + " at " + start + ": " + toString(args);
        }
        return key + " at " + start;
    }
    
    private static String toString(final Object ary){
        // the signature uses Object, not an array, so it is checked below
        if(ary == null){
            return null;
        }
        if(!(ary instanceof Object[])){
            throw new IllegalStateException("given object is not an array");
        }
        final StringBuffer sb = new StringBuffer();
        printDfs(sb, ary);
        return sb.toString();
    }
    
    /**
     * Prints depth-first: null becomes <null>, a non-array uses its own toString, and an array
     * becomes {a, b} with each element printed the same way, so {1, {2, <null>}} keeps its
     * nesting.
     */
    private static void printDfs(final StringBuffer sb, final Object o){
        if(o == null){
            sb.append("<null>");
            return;
        }
        final Class<?> clazz = o.getClass();
        if(clazz.isArray() == false){
            sb.append(o.toString());
            return;
        }
        sb.append("{");
        final Object[] arr = (Object[])o;
        final int length = arr.length;
        for(int i = 0; i < length; i++){
            if(i > 0){
                sb.append(", ");
            }
            printDfs(sb, arr[i]);
        }
        sb.append("}");
    }

    /**
     * Puts the expression and the position in front of args, turning 0-based offsets into 1-based
     * ones: begin 4, end 5 gives "5", and begin 4, end 9 gives "5-10". An end at most one past
     * begin counts as a single position.
     */
    private static Object[] combineMessageArgs(Object[] args, String input, int begin, int end) {

        final Object[] out = new Object[args.length+2];

        out[0] = input;

        int from = begin + 1;
        if (end -begin <= 1) {
            // just one character position
            out[1] = String.valueOf(from);
        } else {
            // range
            out[1] = from + "-" + (end + 1);
        }

        System.arraycopy(args, 0, out, 2, args.length);

        return out;
    }
}
