/*
 * Growable set of bit positions stored in an array of 64-bit words, where bit n lives in word n >>
 * 6 at offset n & 63. set and or enlarge the array on demand, and get treats positions past the
 * end as clear. equals and hashCode ignore trailing zero words, so sets differing only in capacity
 * compare and hash alike. toIntArray, join and joinWith list positions from low to high; joinWith
 * swaps each position for a string held in an ObjectVector.
 */
package belnodor.collections;

public final class LongBitSet implements Cloneable {
    /**
     * Word i holds bits 64*i through 64*i+63, with the lowest of them at bit 0 of the word.
     */
    private long[] words;

    public LongBitSet() {
        // Default capacity of 64 bits, which is one word.
        this(64);
    }

    public LongBitSet(long[] words) {
        // The given array becomes the storage itself, so set and or write into it until growth
        // replaces it.
        this.words = words;
    }

    private LongBitSet(int bitCount) {
        // Words needed for bitCount bits, rounded up: 64 bits gives (63 >> 6) + 1 = 1 word, 65
        // bits gives 2.
        this.words = new long[((bitCount - 1) >> 6) + 1];
    }

    public final void set(int bit) {
        // Bit 70 maps to word 1; a negative bit gives a negative index and an
        // ArrayIndexOutOfBoundsException.
        int wordIndex = bit >> 6;
        if (wordIndex >= this.words.length) {
            // Grows to at least double: one word and bit 200 (word 3) gives max(2, 4) = 4 words.
            long[] grown = new long[Math.max(this.words.length << 1, wordIndex + 1)];
            System.arraycopy(this.words, 0, grown, 0, this.words.length);
            this.words = grown;
        }
        // OR leaves every other bit of the word untouched.
        this.words[wordIndex] = this.words[wordIndex] | bitMask(bit);
    }

    @Override
    public final Object clone() {
        try {
            LongBitSet longBitSet = (LongBitSet) super.clone();
            // super.clone copies only the reference, so the copy gets its own array; otherwise set
            // on one would change both.
            longBitSet.words = new long[this.words.length];
            System.arraycopy(this.words, 0, longBitSet.words, 0, this.words.length);
            return longBitSet;
        } catch (CloneNotSupportedException ex) {
            // Cannot be reached, since the class implements Cloneable.
            throw new InternalError();
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null || !(obj instanceof LongBitSet)) {
            return false;
        }
        LongBitSet longBitSet = (LongBitSet) obj;
        // Shared words are compared from the highest index down; any difference ends the check at
        // once.
        int min = Math.min(this.words.length, longBitSet.words.length);
        int remaining = min;
        while (true) {
            int index = remaining - 1;
            if (remaining <= 0) {
                break;
            }
            if (this.words[index] != longBitSet.words[index]) {
                return false;
            }
            remaining = index;
        }
        // Words beyond the shared length must all be zero for the sets to be equal.
        if (this.words.length > min) {
            int length = this.words.length;
            while (true) {
                int index = length - 1;
                if (length <= min) {
                    return true;
                }
                if (this.words[index] != 0) {
                    return false;
                }
                length = index;
            }
        } else if (longBitSet.words.length > min) {
            // Same zero check, run over the other set's extra words.
            int otherLength = longBitSet.words.length;
            while (true) {
                int index = otherLength - 1;
                if (otherLength <= min) {
                    return true;
                }
                if (longBitSet.words[index] != 0) {
                    return false;
                }
                otherLength = index;
            }
        } else {
            // Equal lengths, and every word has already matched.
            return true;
        }
    }

    @Override
    public final int hashCode() {
        // Zero words add nothing, so sets that differ only in array length hash the same.
        long h = 1234;
        for (int i = this.words.length - 1; i >= 0; i--) {
            // Each word is weighted by its index plus one, so the same bits in different words
            // hash differently.
            h ^= this.words[i] * (i + 1);
        }
        // Folds the 64-bit value to 32 bits by XORing its high and low halves.
        return (int) ((h >> 32) ^ h);
    }

    public final boolean get(int bit) {
        int wordIndex = bit >> 6;
        // Positions beyond the storage read as clear instead of throwing.
        if (wordIndex >= this.words.length) {
            return false;
        }
        return (this.words[wordIndex] & bitMask(bit)) != 0;
    }

    public static LongBitSet ofBit(int bit) {
        // Sized for exactly bit + 1 bits: bit 130 gives 3 words.
        LongBitSet longBitSet = new LongBitSet(bit + 1);
        longBitSet.set(bit);
        return longBitSet;
    }

    public final void or(LongBitSet longBitSet) {
        // Grows only to the other set's length, without doubling.
        if (longBitSet.words.length > this.words.length) {
            long[] grown = new long[longBitSet.words.length];
            System.arraycopy(this.words, 0, grown, 0, Math.min(grown.length, this.words.length));
            this.words = grown;
        }
        // After any growth this covers every word of the other set.
        for (int i = Math.min(this.words.length, longBitSet.words.length) - 1; i >= 0; i--) {
            this.words[i] = this.words[i] | longBitSet.words[i];
        }
    }

    public final int[] toIntArray() {
        // A first pass counts set bits so the result array has the exact size; the second pass
        // fills it in ascending order.
        int count = 0;
        for (int wordIndex = this.words.length - 1; wordIndex >= 0; wordIndex--) {
            long word = this.words[wordIndex];
            if (word != 0) {
                for (int bit = 63; bit >= 0; bit--) {
                    if ((word & (1L << bit)) != 0) {
                        count++;
                    }
                }
            }
        }
        int[] result = new int[count];
        int next = 0;
        for (int bit = 0; bit < this.words.length << 6; bit++) {
            if (get(bit)) {
                result[next] = bit;
                next++;
            }
        }
        return result;
    }

    @Override
    public final String toString() {
        return join(",");
    }

    public final String join(String separator) {
        // Separators go only between entries: bits 1, 5 and 64 with "," give "1,5,64"; an empty
        // set gives an empty string.
        String result = "";
        for (int bit = 0; bit < this.words.length << 6; bit++) {
            if (get(bit)) {
                if (result.length() > 0) {
                    result = new StringBuffer().append(result).append(separator).toString();
                }
                result = new StringBuffer().append(result).append(bit).toString();
            }
        }
        return result;
    }

    public final String joinWith(String separator, ObjectVector objectVector) {
        if (objectVector == null) {
            // Without a vector, positions are written as numbers.
            return join(separator);
        }
        String result = "";
        for (int bit = 0; bit < this.words.length << 6; bit++) {
            if (get(bit)) {
                if (result.length() > 0) {
                    result = new StringBuffer().append(result).append(separator).toString();
                }
                // A position at or past the vector's size gives "<bad element n>", a null entry
                // gives "<n>".
                if (bit >= objectVector.size()) {
                    result = new StringBuffer().append(result).append(new StringBuffer().append("<bad element ").append(bit).append(">").toString()).toString();
                } else if (objectVector.get(bit) == null) {
                    result = new StringBuffer().append(result).append(new StringBuffer().append("<").append(bit).append(">").toString()).toString();
                } else {
                    // Any element that is not a String fails this cast with ClassCastException.
                    result = new StringBuffer().append(result).append((String) objectVector.get(bit)).toString();
                }
            }
        }
        return result;
    }

    // Mask for the given bit inside its 64-bit word.
    private static final long bitMask(int bit) {
        // Bit 70 gives 1L << 6.
        return 1L << (bit & 63);
    }
}
