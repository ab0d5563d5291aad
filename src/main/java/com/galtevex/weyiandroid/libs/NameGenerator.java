/*
 * Joins a random first name and a random last name from two fixed lists into one display name.
 */
package com.galtevex.weyiandroid.libs;

import java.util.Random;

/**
 * Random sample person names ("First Last") for filling pages with sample content.
 */
public class NameGenerator {

    private static final String[] FIRST_NAMES = {
            "Anna", "Ben", "Chloe", "David", "Emma", "Felix", "Grace", "Henry", "Iris", "Jack",
            "Lena", "Marco", "Nina", "Oscar", "Paula", "Ruby", "Sam", "Tina", "Victor", "Yuki"
    };
    private static final String[] LAST_NAMES = {
            "Brown", "Chen", "Garcia", "Hoffmann", "Ito", "Kim", "Lopez", "Martin", "Novak", "Silva",
            "Smith", "Tanaka", "Wang", "Weber", "Wilson"
    };

    private Random random = new Random();

    public String getName() {
        // The two picks are independent, so 20 × 15 = 300 pairs are possible and repeats can occur
        // across calls.
        return FIRST_NAMES[random.nextInt(FIRST_NAMES.length)] + " "
                + LAST_NAMES[random.nextInt(LAST_NAMES.length)];
    }
}
