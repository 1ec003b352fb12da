/*
 * Runs the test suites defined in parser template files, either for one file or for every .json
 * file in a folder. A log is written only for a failing run, and any older log is deleted when the
 * run passes. testAllFromFolder feeds each file's result into one overall TestResult, which is
 * logged to logs/test_all.log.
 */
package org.quarorio.helpers;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import org.json.JSONException;
import org.quarorio.Main;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.mangawatchman.parser.CustomParser;
import org.welvovan.mangawatchman.parser.test.TestResult;

public class Test {

    public static void testAllFromFolder(File dirFile) throws IOException, JSONException {
        // The logs folder is created next to the templates before any test runs.
        File logs = new File(dirFile, "logs");
        logs.mkdirs();

        TestResult result = new TestResult("Test all from folder: " + dirFile.getAbsolutePath());
        result.start();

        // Only names ending in .json are taken. listFiles gives null when the path is not a
        // readable directory, whereas an empty folder gives an empty array and still prints a
        // summary.
        File[] files = dirFile.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".json");
            }
        });

        if (files == null) {
            System.out.println("Error empty folder: " + dirFile.getAbsolutePath());
            return;
        }

        for (File f : files) {
            result.beginTest();
            result.logProgress(f.getName().toUpperCase());
            // Per-file output is off here. testFile returns null for a template that cannot be
            // built, is marked deleted or is misconfigured, and that null is passed to endTest as
            // is.
            result.endTest(testFile(f, false));
        }

        result.finish();

        System.out.println("***********************");
        System.out.println(result.toString());

        File log = new File(logs, "test_all.log");
        // On success, a leftover test_all.log from an earlier failing run is removed.
        if (!result.success())
            GlobalFilesUtils.saveToFile(log, result.logOutput, true);
        else if (log.exists())
            log.delete();
    }

    // Runs the template's tests; a failed run is logged to logs/<name>.log.
    public static TestResult testFile(File f, boolean details) throws IOException, JSONException {
        // The log sits in a logs folder beside the template, named from
        // GlobalFilesUtils.getFileName of the template name.
        File log = new File(f.getParentFile(), "logs/" + GlobalFilesUtils.getFileName(f.getName()) + ".log");

        CustomParser parser = CustomParser.fromFile(f);
        if (parser == null) {
            System.err.println("Error! Can't make parser by template " + f.getName());
            return null;
        } else if (parser.deleted) {
            System.err.println("site deleted: \"" + parser.deletedMessage + "\"");
            return null;
        }

        if (parser.ConfigurationOk) {
            if (details)
                System.out.println(Main.GREEN + Main.resources.getString("configok") + Main.RESET + "\n");

            parser.tester.testResult.printOutput = details;
            parser.tester.testResult.printDetails = details;

            // test() runs the whole suite defined by the template.
            TestResult res = parser.tester.test();

            if (!res.success()) {
                // The folder is created here as well because testFile can be called on its own,
                // without testAllFromFolder.
                log.getParentFile().mkdirs();
                GlobalFilesUtils.saveToFile(log, res.logOutput, true);
            } else if (log.exists())
                log.delete();

            return res;
        } else
            System.err.println(Main.resources.getString("configerror"));
        // Reached only for a bad configuration.
        return null;
    }

}
