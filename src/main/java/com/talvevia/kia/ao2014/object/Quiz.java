/*
 * Models a multiple-choice question whose four answers are stored under keys 1 to 4, with the
 * correct answer recorded as one of those keys. On its first call, getAllQuizzes builds a fixed
 * bank of questions through createQuiz and caches it in a static field, so every later call
 * returns the same list object. An answer can be checked by key with isCorrect(int). It can also
 * be checked by answer text with isCorrect(String), which looks up the correct key in the answer
 * map and compares the texts.
 */
package com.talvevia.kia.ao2014.object;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class Quiz {
	private int id;
    private String question;
    /**
     * Keyed by answer number starting at 1, not by position from 0; createQuiz fills keys 1 to 4.
     */
    private SparseArray<String> answers;
    /**
     * Holds an answer key, so 1 means the first answer.
     */
    private int rightAnswer;
    
    public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getQuestion() {
		return question;
	}
	public void setQuestion(String question) {
		this.question = question;
	}
	public SparseArray<String> getAnswers() {
		return answers;
	}
	public void setAnswers(SparseArray<String> answers) {
		this.answers = answers;
	}
	public int getRightAnswer() {
		return rightAnswer;
	}
	public void setRightAnswer(int rightAnswer) {
		this.rightAnswer = rightAnswer;
	}
	
	/**
	 * Compares keys only and does not need answers to be set; for a quiz from createQuiz, passing
	 * 0 or 5 returns false.
	 */
	public boolean isCorrect(int num) {
		return rightAnswer == num; 
	}
	
	/**
	 * Looks up the text stored under rightAnswer and compares it with the choice. userChoice must
	 * be non-null, since equals is invoked on it, and answers must already be set. For the first
	 * quiz, "Ken Rosewall" returns true because key 1 holds that text.
	 */
	public boolean isCorrect(String userChoice) {
		return userChoice.equals(getAnswers().get(rightAnswer)); 
	}

	/**
	 * Cache for getAllQuizzes; it stays null until the first call.
	 */
	private static List<Quiz> allQuizzes;
	public static List<Quiz> getAllQuizzes() {
		// The list is built at most once per class load and returned directly, so every caller
		// shares, and can modify, the same list.
		if (allQuizzes == null) {
			allQuizzes = new ArrayList<Quiz>();
			// id is post-incremented, so the 31 questions get ids 1 to 31 in the order they are
			// added.
			int id = 1;
			// Named keys passed as answerNum; A1 selects the first answer string given after the
			// question.
			int A1 = 1;
			int A2 = 2;
			int A3 = 3;
			int A4 = 4;
			// Example: this question gets id 1, and A1 makes key 1, "Ken Rosewall", the correct
			// answer.
			allQuizzes.add(createQuiz(id++, "Who was the youngest and oldest winner of the Australian Open?", A1, "Ken Rosewall", "Rod Laver", "Pete Sampras", "Evonne Goolagong"));
			allQuizzes.add(createQuiz(id++, "Who is the current holder of the fastest serve in world tennis?", A2, "Albano Olivetti", "Sam Groth", "Ivo Karlovic", "Andy Roddick"));
			allQuizzes.add(createQuiz(id++, "Who has won the most singles titles at the Australian Open?", A3, "Roger Federer", "Rod Laver", "Margaret Court", "Steffie Graf"));
			allQuizzes.add(createQuiz(id++, "What is the highest number of singles titles won at the Australian Open?", A3, "8", "6", "11", "22"));
			allQuizzes.add(createQuiz(id++, "Who was the last Australian to appear in an Australian Open Final?", A3, "Pat Rafter", "Mark Philippoussis", "Lleyton Hewiitt", "Bernard Tomic"));
			allQuizzes.add(createQuiz(id++, "What year was John McEnroe defaulted from the Australian Open?", A2, "1984", "1990", "1992", "1987"));
			allQuizzes.add(createQuiz(id++, "Which team has won the most Australian Open doubles titles?", A2, "The Woodies", "Williams Sisters", "Bryan & Bryan", "Leach & Pugh"));
			allQuizzes.add(createQuiz(id++, "How many years has Kia been the major sponsor of the Australian Tennis Open?", A4, "10", "12", "11", "13"));
			allQuizzes.add(createQuiz(id++, "Kia's Chief designer Peter Shreyer, previously worked for which European brand?", A1, "Audi", "BMW", "Porsche", "Aston Martin"));
			allQuizzes.add(createQuiz(id++, "Which 14 time Grand Slam winning tennis player is a Kia Ambassador?", A1, "Rafael Nadal", "Roger Federer", "Novak Djokovic", "Andy Murray"));
			allQuizzes.add(createQuiz(id++, "How many cars has Kia sold in Australia over the past 17 years?", A2, "250,000", "300,000", "400,000", "120,000"));
			allQuizzes.add(createQuiz(id++, "In which year did Kia produce more than 2.8 Million vehicles worldwide?", A4, "2005", "2010", "2012", "2013"));
			allQuizzes.add(createQuiz(id++, "How much does Kia's Idle Stop and Go (ISG) technology reduce your fuel consumption by?", A1, "10%", "5%", "3%", "7%"));
			allQuizzes.add(createQuiz(id++, "Which milestone birthday did Kia Motors celebrate in 2014?", A3, "5", "25", "50", "10"));
			allQuizzes.add(createQuiz(id++, "How many global awards has Kia won since 2010?", A1, "Over 600", "256", "72", "17"));
			allQuizzes.add(createQuiz(id++, "Which year did Kia launch its first Hybrid Electric Vehicle?", A2, "2010", "2011", "2009", "2013"));
			allQuizzes.add(createQuiz(id++, "Which model did Kia use to launch its first Hybrid Electric vehicle?", A1, "Optima", "Cerato", "Sportage", "Rio"));
			allQuizzes.add(createQuiz(id++, "Which Kia model won a prestigous Australian Good Design Award in 2014", A4, "Sorento", "Rio", "Cerato", "Pro_cee'd"));
			allQuizzes.add(createQuiz(id++, "Which Kia model was awarded the 'Best of the Best' Red Dot Design Award in 2011", A2, "Rio", "Optima", "Carnival", "Rondo"));
			allQuizzes.add(createQuiz(id++, "Which Kia model was awarded the 'Best of the Best' Red Dot Design Award in 2013", A2, "Carnival", "Pro_cee'd", "Rio", "Cerato"));
			allQuizzes.add(createQuiz(id++, "Which Kia model was awarded 'Best New Compact Sedan' by Cars USA in 2013", A1, "Cerato", "Sportage", "Rondo", "Sorento"));
			allQuizzes.add(createQuiz(id++, "How much money does Kia invest each year in Green Research and Development?", A3, "$500 Million", "$1 Billion", "$3 Billion", "$50 Million"));
			allQuizzes.add(createQuiz(id++, "How many Red Dot Design Awards were Kia awarded in 2014?", A3, "0", "3", "4", "1"));
			allQuizzes.add(createQuiz(id++, "How many countries are Kia Motors represented in?", A3, "200", "65", "172", "131"));
			allQuizzes.add(createQuiz(id++, "How many years is Kia's market leading warranty?", A3, "4", "5", "7", "6"));
			allQuizzes.add(createQuiz(id++, "Kia's suspension is tuned in which country?", A1, "Australia", "Korea", "Germany", "New Zealand"));
			allQuizzes.add(createQuiz(id++, "Where does Kia \"hot test\" their cars?", A3, "Korea", "Brazil","Australia", "Turkey"));
			allQuizzes.add(createQuiz(id++, "Kia is launching which new people mover in 2015?", A4, "Cerato", "Sportage", "Pro_cee'd", "Carnival"));
			allQuizzes.add(createQuiz(id++, "Which Kia produces 150kW?", A4, "Carnival", "Cerato", "Sportage", "Pro_cee'd GT"));
			allQuizzes.add(createQuiz(id++, "How many body styles is the Kia Cerato available in?", A3, "4", "5", "3", "2"));
			allQuizzes.add(createQuiz(id++, "Where does award winning Kia designer Peter Schreyer come from?", A2, "Australia", "Germany","England", "Sweden"));
		}
		return allQuizzes;
	}
	
	/**
	 * answers must hold at least four strings: fewer throws ArrayIndexOutOfBoundsException, and
	 * any beyond the fourth are ignored. answerNum is stored unchecked; with a value outside 1 to
	 * 4, isCorrect(String) finds no text and returns false for every choice.
	 */
	private static Quiz createQuiz(int id, String question, int answerNum, String... answers) {
		Quiz q = new Quiz();
		q.setId(id);
		q.setQuestion(question);
		SparseArray<String> answerArray = new SparseArray<String>();
		answerArray.put(1, answers[0]);
		answerArray.put(2, answers[1]);
		answerArray.put(3, answers[2]);
		answerArray.put(4, answers[3]);
		q.setAnswers(answerArray);
		q.setRightAnswer(answerNum);
		return q;
	}
}
