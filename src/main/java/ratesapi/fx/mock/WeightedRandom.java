package ratesapi.fx.mock;

import java.util.Random;

/**
 * Provides a weighted random number.
 *
 *
 */
public class WeightedRandom {

    private final int[] weights;
    private Random random;
    private int sum = 0;

    /**
     * Constructs a WeightedRandom.
     *
     * @param seed
     *            random generator seed
     * @param weights
     *            must contain, for each possible value, a weight; when calling
     *            nextInt, the probability of the return value being {@code i} is
     *            {@code weights[i] / sum(weights)}.
     */
    public WeightedRandom(long seed, int[] weights) {
        random = new Random(seed);
        // Kept by reference and summed once; the sum must be positive or nextInt throws.
        this.weights = weights;
        for (int i = 0; i < weights.length; i++) {
            sum += weights[i];
        }
    }

    /**
     * Provides a weighted random number.
     *
     * @return weighted random number
     */
    public int nextInt() {
        int next = random.nextInt(sum);
        int i = 0;
        // Subtracts weights until the draw falls inside one; e.g. weights {1, 3}: draw 0 gives 0,
        // draws 1 to 3 give 1.
        while (next >= weights[i]) {
            next -= weights[i];
            i++;
        }
        return i;
    }
}
