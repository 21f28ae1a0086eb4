/*
 * Checks the third quiz: its answers are keyed 1 to 4, and the right one is accepted by key and by
 * text while others are rejected.
 */
package com.talvevia.kia.ao2014.object;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuizTest {

    @Test
    public void answersAreKeyedOneToFourAndTheRightOneMatchesByKeyAndText() {
        // Index 2 in the zero-based list is the quiz with id 3.
        Quiz third = Quiz.getAllQuizzes().get(2);
        assertEquals(3, third.getId());
        assertTrue(third.isCorrect(3));
        assertTrue(third.isCorrect("Margaret Court"));
        assertFalse(third.isCorrect("Rod Laver"));
        assertFalse(third.isCorrect(2));
    }
}
