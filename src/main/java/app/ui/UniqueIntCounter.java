/*
 * Counts how often each distinct value occurs in an int array. It does two passes over the sorted
 * array: the first counts distinct values to size the arrays, and the second fills values and
 * counts in ascending order. For example, input [3, 1, 3] gives distinctCount 2, values [1, 3] and
 * counts [1, 2].
 */
package app.ui;

import java.util.Arrays;

/**
 * Sorts the input and records every distinct value together with the number of times it occurs.
 */
public final class UniqueIntCounter {
    public final int distinctCount;

    public final int[] values;

    public final int[] counts;

    public UniqueIntCounter(int[] input) {
        // The caller's array is sorted in place, so the caller sees its order changed.
        Arrays.sort(input);
        this.distinctCount = countDistinct(input);
        this.values = new int[this.distinctCount];
        this.counts = new int[this.distinctCount];
        buildBuckets(input);
    }

    private static int countDistinct(int[] input) {
        // An empty array gives 0 and a one-element array gives 1, so both arrays are empty or
        // single-slot.
        if (input.length < 2) {
            return input.length;
        }
        // Because the array is sorted, equal values are adjacent, so counting the changes between
        // neighbors counts the distinct values.
        int distinct = 1;
        int last = input[0];
        for (int k = 1; k < input.length; k++) {
            if (input[k] != last) {
                last = input[k];
                distinct++;
            }
        }
        return distinct;
    }

    private void buildBuckets(int[] input) {
        // Empty input leaves both zero-length arrays untouched.
        if (input.length == 0) {
            return;
        }
        int bucket = 0;
        int current = input[0];
        this.values[0] = current;
        this.counts[0] = 1;
        if (input.length == 1) {
            return;
        }
        // The bucket advances exactly once per change in value, so it ends at distinctCount - 1
        // and stays inside both arrays.
        for (int k = 1; k < input.length; k++) {
            if (input[k] == current) {
                this.counts[bucket]++;
            } else {
                current = input[k];
                bucket++;
                this.values[bucket] = current;
                this.counts[bucket] = 1;
            }
        }
    }
}
