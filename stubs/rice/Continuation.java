/*
 * Stand-in (stubs/) for the overlay library's continuation, written from the
 * calls that lip6.pastis makes; not the library's code.
 */
package rice;

/**
 * Receives the answer of an asynchronous call.
 */
public interface Continuation {

    /**
     * the call succeeded
     * 
     * @param result its result
     */
    public void receiveResult(Object result);

    /**
     * the call failed
     * 
     * @param exception the failure
     */
    public void receiveException(Exception exception);

    /**
     * Collects the answers of n calls, then hands them to workWork.
     */
    public static class MultiContinuation {

        private final Continuation parent;
        private final Object[] inputs;
        private int missing;

        /**
         * @param parent continuation of the whole
         * @param n number of answers to wait for
         */
        public MultiContinuation(Continuation parent, int n) {
            this.parent = parent;
            this.inputs = new Object[n];
            this.missing = n;
        }

        /**
         * the continuation of the i-th call; a failure counts as a null answer
         * 
         * @param i index of the call
         * @return its continuation
         */
        public Continuation getSubContinuation(final int i) {
            return new Continuation() {

                public void receiveResult(Object result) {
                    answer(i, result);
                }

                public void receiveException(Exception exception) {
                    answer(i, null);
                }
            };
        }

        private void answer(int i, Object result) {
            inputs[i] = result;
            if(--missing == 0) {
                Continuation next = workWork(inputs);
                if(next != null) {
                    next.receiveResult(inputs);
                }
            }
        }

        /**
         * called once all answers are in
         * 
         * @param inputs the answers, by index
         * @return the continuation to hand them to, null to keep waiting
         */
        protected Continuation workWork(Object[] inputs) {
            return parent;
        }
    }
}
