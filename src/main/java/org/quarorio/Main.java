/*
 * Runs a command-line tool whose first matching command word picks one action. The actions are:
 * print help; test every parser template in the working folder; clear or count the SQLite store;
 * report how old the database file is; count stored titles per parser; download by URL or from a
 * list file; export; update; or print a single parsing stage of one template. main sets the shared
 * statics first, in this order: database path, SQLite helper, colour codes, properties wrapper.
 * The helper methods below then read those same statics. parserFromFile is the common step that
 * turns a JSON template into a ready, possibly logged-in, parser for every command that needs one.
 */
package org.quarorio;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.quarorio.db.SQLiteHelper;
import org.quarorio.helpers.Download;
import org.quarorio.helpers.Export;
import org.quarorio.helpers.Print;
import org.quarorio.helpers.Test;
import org.quarorio.helpers.Update;
import org.welvovan.common.helpers.JavaHelper;
import org.welvovan.mangawatchman.items.MangaItemFabric;
import org.welvovan.mangawatchman.parser.CustomParser;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.parser.engine.AuthorizationComplete;
import org.welvovan.mangawatchman.parser.helpers.ConfigPropertiesWrapper;

public class Main {
    /**
     * One day in milliseconds (24 * 60 * 60 * 1000), used by lastupdate to grade the database age.
     */
    private static final long ONE_DAY = 86400000L;

    /**
     * Stays null when --all, lastupdate or download is given, because main skips opening the
     * database for those commands.
     */
    private static SQLiteHelper helper;
    /**
     * Stays null for status and lastupdate. parserFromFile only saves properties on paths those
     * two commands never reach.
     */
    private static ConfigPropertiesWrapper propertiesWrapper;

    public static ResourceBundle resources;

    /**
     * Empty strings by default, so wrapping text in them changes nothing. -colored replaces them
     * with ANSI escape sequences before anything is printed.
     */
    public static String RED = "",
                        GREEN = "",
                        YELLOW = "",
                        BLUE = "",
                        MAGENTA = "",
                        CYAN = "",
                        WHITE = "",
                        RESET = "";

    /**
     * Relative path of the SQLite file. --dbname may replace it before the helper is opened.
     */
    public static String DB = "mw.sqlite";

    /**
     * The arguments are checked as whole words through argsList.contains, so "download" does not
     * match "downloadchapter". Commands are tested in a fixed order, and the first one present
     * wins: "--all" takes precedence over "clearall", for example.
     */
    public static void main(String[] args) throws IOException, JSONException, SQLException {
        List<String> argsList = Arrays.asList(args);
        resources = ResourceBundle.getBundle("lang", Locale.getDefault());

        MangaItemFabric.setInstanceClass(MangaItemFabric.class);

        // With --dbname, every argument ending in ".sqlite" is assigned in turn, so the last one
        // wins. The flag's position in the list does not matter.
        if(argsList.contains("--dbname")){
            for(String s : args){
                if(s.endsWith(".sqlite")){
                    DB = s;
                }
            }
        }

        // Runs after the database name is resolved, so the helper opens the chosen file.
        // downloadchapter is not in the exclusion list and still opens the database.
        if(!(argsList.contains("--all") || argsList.contains("lastupdate") || argsList.contains("download"))) {
            helper = new SQLiteHelper(DB);
        }

        if(argsList.contains("-colored")){
            RED = "\u001B[31m";
            GREEN = "\u001B[32m";
            YELLOW = "\u001B[33m";
            BLUE = "\u001B[34m";
            MAGENTA = "\u001B[35m";
            CYAN = "\u001B[36m";
            WHITE = "\u001B[37m";
            RESET = "\u001B[0m";
        }

        // Must run before any template is parsed, because parsers read their settings through the
        // static ParserClass.propertiesWrapper.
        if(!(argsList.contains("status") || argsList.contains("lastupdate"))) {
            propertiesWrapper = new ConfigPropertiesWrapper("./config.properties");
            ParserClass.propertiesWrapper = propertiesWrapper;
        }

        if(!(argsList.contains("status") || argsList.contains("lastupdate")))
            System.out.println(MAGENTA + resources.getString("version") + RESET + " " + JavaHelper.getAppVersion( Main.class) + "\n");

        // Help is shown only when there is no argument besides an optional -colored. The version
        // line above has already been printed by then.
        if(args.length == 0 || (args.length == 1 && argsList.contains("-colored"))) {
            System.out.println(resources.getString("commands"));
            System.out.println(CYAN + "\t--dbname *.sqlite" + RESET + " - " + resources.getString("dbnamecommandhelp"));
            System.out.println(CYAN + "\t--all" + RESET + "             - " + resources.getString("allcommandhelp"));
            System.out.println(CYAN + "\t[manga_list_complete]" + RESET + " - " + resources.getString("mlchelp"));
            System.out.println(CYAN + "\t[manga_complete]" + RESET + "      - " + resources.getString("mchelp"));
            System.out.println(CYAN + "\t[chapter_complete]" + RESET + "    - " + resources.getString("cchelp"));
            System.out.println(CYAN + "\t[page_complete]" + RESET + "       - " + resources.getString("pchelp"));
            System.out.println();

            System.out.println(CYAN + "\tclearall" + RESET + "  - " + resources.getString("clearallcommandhelp"));
            System.out.println(CYAN + "\tstatusall" + RESET + " - " + resources.getString("statusallcommandhelp"));
            System.out.println(CYAN + "\tstatus" + RESET + "    - " + resources.getString("statuscommandhelp"));
            System.out.println(CYAN + "\tlastupdate" + RESET + "- " + resources.getString("lastupdatecommandhelp"));
            System.out.println(CYAN + "\texport" + RESET + "    - " + resources.getString("exportcommandhelp"));
            System.out.println(CYAN + "\tupdate [all]" + RESET + " - " + resources.getString("updateallhelp"));
            System.out.println(CYAN + "\tupdate [manga_list_complete]" + RESET + " - " + resources.getString("updatemlchelp"));
            System.out.println(CYAN + "\tupdate [manga_complete]" + RESET + "      - " + resources.getString("updatemchelp"));
            System.out.println();

            System.out.println(CYAN + "\tdownload {url/txt file}" + RESET + "        - " + resources.getString("downloadhelp"));
            System.out.println(CYAN + "\tdownloadchapter {url/txt file}" + RESET + " - " + resources.getString("downloadchapterhelp"));
            System.out.println();

            System.out.println(resources.getString("flags"));
            System.out.println(CYAN + "\t--save" + RESET + "        - " + resources.getString("saveflag"));
            System.out.println(CYAN + "\t-details (-d)" + RESET + " - " + resources.getString("detailsflag"));
            System.out.println(CYAN + "\t-colored" + RESET + "      - " + resources.getString("colored"));
            System.out.println(CYAN + "\t-gencomicinfo"  + RESET + " - " + resources.getString("gencomicinfo"));
            System.out.println(CYAN + "\t-skipcredits"   + RESET + "   - " + resources.getString("skipcredits"));
            System.out.println(CYAN + "\t-skipmlctest" + RESET + "  - " + resources.getString("skipmlctestflag"));
            System.out.println(CYAN + "\t-skipmctest" + RESET + "   - " + resources.getString("skipmctestflag"));
            System.out.println(CYAN + "\t-skipauth" +  RESET + "     - " +  resources.getString("skipauth"));


            return;
        }

        // status also changes parserFromFile's behaviour, so it is computed once here and passed
        // into every parser construction.
        boolean details = argsList.contains("-details") || argsList.contains("-d"),
                skipauth = argsList.contains("-skipauth"),
                skipCredits = argsList.contains("-skipcredits"),
                statusArg = argsList.contains("status");

        CustomParser p;
        File f;

        // Points CustomParser's static debug-save fields at files in the working directory, before
        // any parser is built.
        if(argsList.contains("--save")){
            System.out.println(resources.getString("saveflaginfo"));
            CustomParser.debugSaveMangaComplete = "./manga_complete.dhtml";
            CustomParser.debugSaveChapterComplete = "./chapter_complete.dhtml";
            CustomParser.debugSavePageComplete = "./page_complete.dhtml";
        }

        // --all does not use the helper, which main leaves null for this command.
        if(argsList.contains("--all")){
            Test.testAllFromFolder(new File("."));
        } else if(argsList.contains("clearall")){
            helper.clearMangas();
            System.out.println(resources.getString("mangadeleted"));
        } else if(argsList.contains("statusall")){
            System.out.println(resources.getString("count") + " " + helper.count());
        }  else if(argsList.contains("lastupdate")){
            // If the file does not exist, File.lastModified returns 0, so the age is huge and the
            // epoch date is printed in red.
            File dbfile = new File(DB);
            long currentTime = System.currentTimeMillis();
            long dbLastModifiedTime = dbfile.lastModified();

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            // Example: a file modified three days ago gives an age of 259200000 ms. That is not
            // under 86400000 but is under 604800000, so the line is printed in yellow.
            if((currentTime - dbLastModifiedTime) < ONE_DAY){
                System.out.println(GREEN + resources.getString("lastmodified") + " " + sdf.format(dbLastModifiedTime) + RESET);
            }else if((currentTime - dbLastModifiedTime) < 7 * ONE_DAY){
                System.out.println(YELLOW + resources.getString("lastmodified") + " " + sdf.format(dbLastModifiedTime) + RESET);
            }else{
                System.out.println(RED + resources.getString("lastmodified") + " " + sdf.format(dbLastModifiedTime) + RESET);
            }
        }  else if(argsList.contains("status")){
            // Every argument that is not a flag, a bracket marker, the word itself or the database
            // file is taken as a template name, with ".json" appended when missing. So "site" is
            // looked up as "site.json".
            for(String s : args){
                if(s.startsWith("-") || s.startsWith("[") || s.equals("status") || s.endsWith(".sqlite")) continue;

                if(!s.endsWith(".json")) s += ".json";
                f = new File(s);
                if(!f.exists()) System.err.println(resources.getString("unknownfile") + " " + s);
                else {
                    // statusArg is true here, so no login values are prompted for. The count comes
                    // from the rows stored under the parser's id.
                    p = parserFromFile(f, details, skipauth, statusArg);
                    if (p != null)
                        System.out.println(p.title + " - " + resources.getString("titlescount") + ": " + helper.count(p.parserId));
                }
            }
        } else if(argsList.contains("download")){
            boolean skipmctest = argsList.contains("-skipmctest");
            boolean genComicInfo = argsList.contains("-gencomicinfo");

            // The loop below only checks that some non-flag argument exists, and it breaks after
            // its first pass. The real target is always the argument right after "download", not
            // the loop variable.
            int download = argsList.indexOf("download");
            for(String s : args){
                if(s.startsWith("-") || s.endsWith(".sqlite") || s.startsWith("[")) continue;

                // A missing argument after "download" prints the usage line. A value ending in
                // "txt" is read as a list of URLs; anything else is treated as a single manga URL.
                if(itemOrNull(argsList, download + 1) == null)
                    System.err.println(resources.getString("downloadhelp"));
                else if(!itemOrNull(argsList, download + 1)
                        .endsWith("txt")) {
                    // The parser is chosen from the URL's host. If no template matches, or it
                    // fails to configure, the command stops after the message is printed.
                    String parserFile = findParser(itemOrNull(argsList, download + 1));
                    if (parserFile == null) break;
                    f = new File(parserFile);
                    p = parserFromFile(f, details, skipauth, statusArg);
                    if (p == null) break;

                    String url = itemOrNull(argsList, download + 1);
                    Download d = new Download();
                    d.skipCredits = skipCredits;
                    // printResult is true because this is the only download of the run.
                    d.downloadManga(p, url, skipmctest, true, genComicInfo);
                }else{
                    String file = itemOrNull(argsList, download + 1);
                    getLinksFromFile(file, skipmctest, "Manga", genComicInfo, skipauth, skipCredits);
                }
                break;
            }
        }else if(argsList.contains("downloadchapter")){
            boolean skipmctest = argsList.contains("-skipmctest");
            // Same argument handling as download, but it fetches a single chapter. List files
            // never generate ComicInfo here.
            int downloadchapter = argsList.indexOf("downloadchapter");
            for(String s : args){
                if(s.startsWith("-") || s.endsWith(".sqlite") || s.startsWith("[")) continue;
                if(itemOrNull(argsList, downloadchapter + 1) == null)
                    System.err.println(resources.getString("downloadchapterhelp"));
                else if(!itemOrNull(argsList, downloadchapter + 1)
                        .endsWith("txt")) {
                    String parserFile = findParser(itemOrNull(argsList, downloadchapter + 1));
                    if (parserFile == null) break;
                    f = new File(parserFile);
                    p = parserFromFile(f, details, skipauth, statusArg);
                    if (p == null) break;

                    String link = itemOrNull(argsList, downloadchapter + 1);
                    Download d = new Download();
                    d.skipCredits = skipCredits;
                    // Only one chapter is fetched, and the result summary is printed since there
                    // is no further link.
                    d.downloadOneChapter(p, link, skipmctest, true);
                }else{
                    String file = itemOrNull(argsList, downloadchapter + 1);
                    getLinksFromFile(file, skipmctest, "Chapter", false, skipauth, skipCredits);
                }
                break;
            }
        }else if(argsList.contains("export")){
            // Every template argument is resolved like in status. The export reads the stored list
            // through the helper opened above.
            for(String s : args){
                if(s.startsWith("-") || s.startsWith("[") || s.equals("export") || s.endsWith(".sqlite")) continue;

                if(!s.endsWith(".json")) s += ".json";
                f = new File(s);
                if(!f.exists()) System.err.println(resources.getString("unknownfile") + " " + s);
                else {
                    // Exports from the shared database, once per existing template argument.
                    Export.exportMangaList(helper, f, details);
                }
            }
        } else if(argsList.contains("update")){
            // "[all]" updates the catalogue, then completes every stored title; the other markers
            // run one of the two steps.
            boolean all = argsList.contains("[all]");
            // Missing templates and parsers that fail to configure are skipped, and the remaining
            // template arguments are still processed.
            for(String s : args){
                if(s.startsWith("-") || s.startsWith("[") || s.equals("update") || s.endsWith(".sqlite")) continue;

                if(!s.endsWith(".json")) s += ".json";
                f = new File(s);
                if(!f.exists()) System.err.println(resources.getString("unknownfile") + " " + s);
                else {
                    p = parserFromFile(f, details, skipauth, statusArg);
                    if (p == null) continue;
                    // The catalogue step runs before the per-title step, so with [all] the titles
                    // just added are completed as well. [all] is also passed on to updateManga.
                    if (all || argsList.contains("[manga_list_complete]"))
                        Update.updateMangaList(helper, p, argsList.contains("-skipmlctest"), details);
                    if (all || argsList.contains("[manga_complete]"))
                        Update.updateManga(helper, p, all, argsList.contains("-skipmctest"), details);
                }
            }
        } else {
            // indexOf gives -1 for an absent marker. The URL is the argument right after the
            // marker, and the title, when used, is the one after that.
            int mangaListCompleteIndex = argsList.indexOf("[manga_list_complete]");
            int mangaCompleteIndex = argsList.indexOf("[manga_complete]");
            int chapterCompleteIndex = argsList.indexOf("[chapter_complete]");
            int pageCompleteIndex = argsList.indexOf("[page_complete]");

            for(String s : args){
                if(s.startsWith("-") || s.endsWith(".sqlite") || s.startsWith("[")) continue;

                if(!s.endsWith(".json")) s += ".json";

                f = new File(s);
                if(!f.exists()){
                    System.err.println(resources.getString("unknownfile") + " " + s);
                }else{
                    // Markers are checked in a fixed priority order. Each print returns from main,
                    // so only the first existing template is handled.
                    if(mangaListCompleteIndex >= 0){
                        String url = itemOrNull(argsList, mangaListCompleteIndex + 1);
                        Print.printMangaListComplete(f, url, details);
                        return;
                    }else if(mangaCompleteIndex >= 0){
                        String url = itemOrNull(argsList, mangaCompleteIndex + 1);
                        String title = itemOrNull(argsList, mangaCompleteIndex + 2);
                        Print.printMangaComplete(f, title, url, details);
                        return;
                    }else if(chapterCompleteIndex >= 0){
                        String url = itemOrNull(argsList, chapterCompleteIndex + 1);
                        String title = itemOrNull(argsList, chapterCompleteIndex + 2);
                        Print.printChapterComplete(f, title, url, details);
                        return;
                    }else if(pageCompleteIndex >= 0){
                        String url = itemOrNull(argsList, pageCompleteIndex + 1);
                        Print.printPageComplete(f, url, details);
                        return;
                    }else{
                        // Without any marker, the full self-test runs for each existing template
                        // argument in turn.
                        Test.testFile(f, details);
                    }
                }
            }

        }
    }

    /**
     * Picks the parser by host name: the host without "www." and its last label must appear in a
     * file name under ./parsers, searched recursively. For example, "www.example.com" gives
     * "example". The first match is used. When nothing matches, the method returns null; when
     * listing the folder throws, the process exits with status 1.
     */
    private static String findParser(String link) throws MalformedURLException {
        URL url = new URL(link);
        String host = url.getHost();
        // Example: "manga.example.org" keeps "manga." and becomes "manga.example". A host without
        // a dot makes lastIndexOf return -1, and substring then throws.
        if (host.startsWith("www.")) host = host.substring(4);
        host = host.substring(0,host.lastIndexOf("."));
        String workingDir = System.getProperty("user.dir");
        File parsersDir = new File(workingDir, "parsers");
        try {
            boolean recursive = true;
            // A null extension array makes FileUtils.listFiles return files of every extension,
            // including those in subfolders.
            Collection files = FileUtils.listFiles(parsersDir, null, recursive);

            for (Iterator iterator = files.iterator(); iterator.hasNext();) {
                File file = (File) iterator.next();
                // The match is a substring test on the file name, so a shorter host can match a
                // longer template name. The iteration order decides which one is used.
                if(file.getName().contains(host)) {
                    return file.getAbsolutePath();
                }
            }
            System.out.println(RED + "Парсер не найден! " +
                                "Убедитесь что название парсера совпадает с хостом сайта без www и домена первого уровня (com|org|net|me|to|...)" + RESET);
            return null;
        } catch (Exception e) {
            System.out.println(RED + "Папка с парсерами не найдена!" + RESET);
            System.exit(1);
        }
        // Never reached after System.exit, but the method still needs a return statement to
        // compile.
        return null;
    }

    /**
     * Each non-blank line of the file must be a URL; its parser is looked up per line, and a line
     * without a usable parser is skipped. A single Download instance is shared across all lines.
     */
    private static void getLinksFromFile(String file, boolean skipmctest, String type, boolean genComicInfo, boolean skipauth, boolean skipCredits) throws IOException {
        Charset charset = Charset.forName("UTF-8");
        List<String> links = Files.readAllLines(Paths.get(file), charset);
        // Blank lines are dropped first, so the last-line test below refers to the last real URL.
        links.removeIf(String::isBlank);
        Download d = new Download();
        d.skipCredits = skipCredits;
        for(int i = 0; i < links.size(); i++){
            // Only the final link asks Download to print its result. If that final link has no
            // parser, no result is printed at all.
            boolean printResult = (i == links.size() - 1);
            String parserFile = findParser(links.get(i));
            if (parserFile == null) continue;
            File f = new File(parserFile);
            // details and statusArg are false, so the parser stays quiet, and a login prompt can
            // still appear for each parser that needs one.
            CustomParser parser = parserFromFile(f, false, skipauth, false);
            if (parser == null) continue;

            // type is compared with the exact strings "Manga" and "Chapter" passed from main. Any
            // other value downloads nothing.
            if(type.equals("Manga")) {
                d.downloadManga(parser, links.get(i), skipmctest, printResult, genComicInfo);
            }
            if(type.equals("Chapter")){
                d.downloadOneChapter(parser, links.get(i), skipmctest, printResult);
            }
        }
    }

    /**
     * Builds a parser from a JSON template, then checks its configuration. It returns null when
     * the template cannot be built or its configuration is not OK, printing an error either way.
     * For a valid parser it sets the tester's output flags from details and may collect and save
     * login values.
     */
    private static CustomParser parserFromFile(File f, boolean details, boolean skipauth, boolean statusArg) throws IOException, JSONException {
        CustomParser p = CustomParser.fromFile(f);

        if (p == null) {
            System.err.println("Error! Can't make parser by template " + f.getName());
            return null;
        }

        if (p.ConfigurationOk) {
            if(details) System.out.println(resources.getString("configok"));
            // Both tester output switches follow the same details flag, so a quiet run prints
            // neither output nor details.
            p.tester.testResult.printOutput = details;
            p.tester.testResult.printDetails = details;

            // Only values that are still null are prompted for on stdin. Values already filled in,
            // e.g. from saved properties, are not asked again. status only counts stored rows and
            // loads no config.properties to keep a login in, so it does not log in.
            if(p.authorizationComplete != null && !skipauth && !statusArg){
                boolean anySet = false;
                // Reads login input line by line from standard input.
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(System.in));

                for(AuthorizationComplete.AuthValue val : p.authorizationComplete.values){
                    if(val.value == null) {
                        // The prompt uses the label, then the hint, then the field name, whichever
                        // is first non-null.
                        System.out.print(val.label != null ?
                                val.label : (val.hint != null ? val.hint : val.name));

                        System.out.print(": ");
                        val.value = in.readLine();
                        anySet = true;
                    }
                }

                // Authorization and saving happen only when at least one value was typed during
                // this call. The save goes through the shared wrapper that main created for every
                // command reaching this point.
                if(anySet){
                    p.authorizationComplete.authorize();
                    propertiesWrapper.saveProperties();
                }
            }

            // Printed whenever -skipauth is given outside status, even for a parser that has no
            // authorization section.
            if(skipauth && !statusArg)
                System.out.println(YELLOW + resources.getString("skipauthmsg") + RESET);
        }
        else{
            System.err.println(resources.getString("configerror"));
            return null;
        }
        return p;
    }

    /**
     * Returns null for a negative index or one past the end. For example, with three arguments,
     * index 3 yields null, which lets callers treat a missing trailing argument as absent.
     */
    private static String itemOrNull(List<String> list, int index){
        if(index >= 0 && index < list.size())
            return list.get(index);
        return null;
    }
}
