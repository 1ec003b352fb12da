/*
 * Holds a template's test entries and runs them through the parser's BasicCompleteMethods,
 * counting outcomes in one TestResult. run wraps each method.test call between beginTest and
 * endTest. test(proc) runs the entries of one proc between a single begin and end, while test()
 * calls begin and end around every entry and prints the totals.
 */
package org.welvovan.mangawatchman.parser.test;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welvovan.mangawatchman.items.JSON;
import org.welvovan.mangawatchman.parser.CustomParser;
import org.welvovan.mangawatchman.parser.engine.BasicCompleteMethod;

/**
 * Runs a template's "test" entries: each names its "proc" and carries the method's input and an
 * "assert" object.
 */
public class CustomParserTest {
    public final JSONArray tests;
    public final TestResult testResult;
    private final CustomParser parser;

    public CustomParserTest(CustomParser parser, JSONArray tests) {
        this.parser = parser;
        this.tests = tests;
        // The title joins the template title and its file name, as in Title (name.json).
        testResult = new TestResult(parser.title + " (" + parser.filename + ")");
    }

    /**
     * 1 when the entries for proc passed, 0 when one failed, 3 when the template has none.
     */
    public int test(String proc) throws JSONException {
        BasicCompleteMethod method = parser.getCompleteMethod(proc);
        boolean found = false, success = true;
        // An unknown proc runs nothing, so it also reports 3.
        if (method != null) {
            method.begin();
            for (int i = 0; i < tests.length(); i++) {
                JSONObject entry = tests.getJSONObject(i);
                if (proc.equals(JSON.getStringSafe(entry, "proc"))) {
                    found = true;
                    // &= evaluates run before combining, so the remaining entries still run after
                    // a failure.
                    success &= run(method, entry);
                }
            }
            method.end();
        }
        if (!found)
            return 3;
        return success ? 1 : 0;
    }

    /**
     * Runs every entry, counts each in testResult and prints the summary.
     */
    public TestResult test() throws JSONException {
        // Starting the clock here means the beginTest calls below do not restart it.
        testResult.start();
        for (int i = 0; i < tests.length(); i++) {
            JSONObject entry = tests.getJSONObject(i);
            BasicCompleteMethod method = parser.getCompleteMethod(JSON.getStringSafe(entry, "proc", ""));
            // An entry whose proc is absent is looked up as an empty name; when no method matches,
            // it is logged and counted as failed and the loop goes on.
            if (method == null) {
                testResult.beginTest();
                testResult.logFailDetails("Unknown proc!", entry.toString());
                testResult.endTest(false);
                continue;
            }
            method.begin();
            run(method, entry);
            method.end();
        }
        testResult.finish();
        System.out.println(testResult);
        return testResult;
    }

    private boolean run(BasicCompleteMethod method, JSONObject entry) throws JSONException {
        testResult.beginTest();
        testResult.logProgress("[" + method.getProcName() + "] " + JSON.getStringSafe(entry, "link", ""));
        // Any non-zero result from method.test counts as a pass.
        boolean success = method.test(testResult, entry) != 0;
        testResult.endTest(success);
        return success;
    }
}
