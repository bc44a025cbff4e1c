package lip6.util;

/**
 * Count, min, average, max and standard deviation of some values.
 */
public final class Sample {

    private final String format;
    private long count;
    private double min;
    private double max;
    private double sum;
    private double sumOfSquares;

    /**
     * @param format of toString: %c count, %m min, %a average, %M max, %d standard deviation
     */
    public Sample(String format) {
        this.format = format;
    }

    /**
     * take a value
     * 
     * @param value the value
     */
    public void add(double value) {
        min = count == 0 ? value : Math.min(min, value);
        max = count == 0 ? value : Math.max(max, value);
        count++;
        sum += value;
        sumOfSquares += value * value;
    }

    /**
     * fold another sample into this one
     * 
     * @param other the other sample
     */
    public void add(Sample other) {
        if(other.count != 0) {
            min = count == 0 ? other.min : Math.min(min, other.min);
            max = count == 0 ? other.max : Math.max(max, other.max);
            count += other.count;
            sum += other.sum;
            sumOfSquares += other.sumOfSquares;
        }
    }

    /**
     * forget all values
     */
    public void reset() {
        count = 0;
        min = max = sum = sumOfSquares = 0;
    }

    public String toString() {
        double average = count == 0 ? 0 : sum / count;
        double deviation = count == 0 ? 0 : Math.sqrt(Math.max(0, sumOfSquares / count - average * average));
        return format.replace("%c", Long.toString(count)).replace("%m", String.format("%.1f", min))
                .replace("%a", String.format("%.1f", average)).replace("%M", String.format("%.1f", max))
                .replace("%d", String.format("%.1f", deviation));
    }
}
