package com.syviza.teleport.logging;

import java.util.List;
import java.util.Random;

public final class ListShuffler {

    /**
     * Swaps every element with a randomly chosen one, in place, and returns the same list.
     */
    public static final <T> List<T> shuffle(List<T> list) {
        Random rand = new Random();
        int size = list.size();
        for (int index = 0; index < size; index++) {
            // The pick spans the whole list, so an element can move more than once; an empty list
            // skips the loop entirely.
            int shuffled = rand.nextInt(list.size());
            T element = list.get(index);
            list.set(index, list.get(shuffled));
            list.set(shuffled, element);
        }
        return list;
    }
}
