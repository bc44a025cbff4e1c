package lip6.pastis.misc;

/**
 * Trace output; the levels of the info lines to print are the bits of the
 * system property pastis.trace (32: store, 64: contents).
 */
public final class Trace {

    private static final int levels = Integer.getInteger("pastis.trace", 0);

    private Trace() {
    }

    /**
     * print an info line if its level is traced
     * 
     * @param level level bit
     * @param s the line
     */
    public static void i(int level, String s) {
        if((levels & level) != 0) {
            System.out.println(s);
        }
    }

    /**
     * print a line
     * 
     * @param s the line
     */
    public static void p(String s) {
        System.out.println(s);
    }
}
