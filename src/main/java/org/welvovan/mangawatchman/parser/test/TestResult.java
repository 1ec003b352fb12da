/*
 * Tallies passed and failed tests and times a run from start to finish. beginTest starts the run
 * on first use, so callers may skip start. endTest updates the counts and logs the verdict; the
 * overload taking another TestResult folds a nested run's log and outcome into this one. toString
 * gives the summary line.
 */
package org.welvovan.mangawatchman.parser.test;

/**
 * Counts the tests of a run and keeps its log. Every line goes to logOutput; it is printed too
 * when printOutput is set, and failure details when printDetails is set.
 */
public class TestResult {
    public boolean printOutput = true;
    public boolean printDetails = false;
    public final StringBuilder logOutput = new StringBuilder();

    private final String title;
    private int passed, failed;
    private long startTime, time;

    public TestResult(String title) {
        this.title = title;
    }

    public void start() {
        startTime = System.currentTimeMillis();
        logln(0, title);
    }

    public void finish() {
        time = System.currentTimeMillis() - startTime;
    }

    public void beginTest() {
        // A startTime of 0 marks a run not yet started, so only the first beginTest logs the
        // title.
        if (startTime == 0)
            start();
    }

    /**
     * Counts a template's run; null, a template that could not run, counts as failed.
     */
    public void endTest(TestResult result) {
        if (result != null)
            logOutput.append(result.logOutput);
        // A whole nested run counts as one test here, passing only when it had no failures.
        endTest(result != null && result.success());
    }

    public void endTest(boolean success) {
        if (success)
            passed++;
        else
            failed++;
        logln(1, success ? "passed" : "FAILED");
    }

    public void logProgress(String text) {
        logln(0, text);
    }

    public void logln(int indent, String text) {
        StringBuilder line = new StringBuilder();
        // Two spaces per level; the verdict lines use level 1.
        for (int i = 0; i < indent; i++)
            line.append("  ");
        line.append(text).append('\n');
        logOutput.append(line);
        if (printOutput)
            System.out.print(line);
    }

    public void logStepProgress() {
        // Dots go on the current line without a line break.
        logOutput.append('.');
        if (printOutput)
            System.out.print('.');
    }

    public void logFailDetails(String message, String... values) {
        StringBuilder line = new StringBuilder("    ").append(message);
        for (String value : values)
            line.append("\n      ").append(value);
        line.append('\n');
        logOutput.append(line);
        // Details always reach logOutput but go to the console only with printDetails.
        if (printDetails)
            System.out.print(line);
    }

    public boolean success() {
        // Also true when nothing ran.
        return failed == 0;
    }

    @Override
    public String toString() {
        // time holds milliseconds shown as seconds, so 1500 prints 1.5s; it stays 0 until finish
        // is called.
        return title + "\ntests: " + (passed + failed) + ", passed: " + passed + ", failed: " + failed
                + ", time: " + time / 1000.0 + "s";
    }
}
