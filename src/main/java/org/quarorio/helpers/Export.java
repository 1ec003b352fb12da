/*
 * Exports every stored manga of one parser from the SQLite database into a protobuf file of
 * length-delimited ProtoManga messages. exportMangaList builds the parser from a template file,
 * checks its configuration and queries rows by parserId. It then hands the rows to exportProto,
 * which writes the file and returns its name or null. The caller prints the file name, the count
 * and the elapsed time.
 */
package org.quarorio.helpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.quarorio.Main;
import org.quarorio.db.MangaSQLite;
import org.quarorio.db.SQLiteHelper;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.mangawatchman.items.proto.MangaProtos;
import org.welvovan.mangawatchman.parser.CustomParser;
import org.welvovan.mangawatchman.parser.ParserClass;

public class Export {

    /**
     * Each failure prints a message and returns without writing anything: no parser, a bad
     * configuration, a database error shown by a null list, or no rows.
     */
    public static void exportMangaList(SQLiteHelper sqlHelper, File f, boolean details) throws IOException, JSONException {
        long time = System.currentTimeMillis();
        CustomParser parser = CustomParser.fromFile(f);
        if (parser == null) {
            System.err.println("Error! Can't make parser by template " + f.getName());
            return;
        }
        if(!parser.ConfigurationOk) {
            System.err.println(Main.resources.getString("configerror"));
            return;
        } else if (details) System.out.println(Main.resources.getString("configok"));

        List<MangaSQLite> mangas = sqlHelper.query(parser.parserId);
        if (mangas == null) {
            System.err.println(Main.resources.getString("dbproblems"));
            return;
        } else if(mangas.size() == 0) {
            System.err.println(Main.resources.getString("mangaemptyerror"));
            return;
        }
        System.out.println(Main.resources.getString("exportinfo"));
        String filename = exportProto(parser, mangas);
        if (filename == null) return;
        System.out.println(Main.resources.getString("file") + "  " + filename);
        System.out.println(Main.resources.getString("count") + " " + mangas.size());
        double seconds = (System.currentTimeMillis() - time) / 1000.0;
        System.out.println(Main.resources.getString("time") + "  " + seconds + "s\n");
    }
    public static String exportProto(ParserClass parser, List<MangaSQLite> mangaList) {
        String filename = parser.getExportFileName();
        // The name always ends in .p: a ".dump" suffix is swapped, e.g. "site.dump" becomes
        // "site.p", and any other name gets ".p" appended.
        if (filename.endsWith(".dump")) filename = filename.replace(".dump", ".p");
        else if (!filename.endsWith(".p")) filename += ".p";

        System.out.println("Export site: " + parser.title);
        FileOutputStream out = null;
        try {
            // The export folder (ParserClass.ExportCatalog) may not exist yet.
            new File(filename).getAbsoluteFile().getParentFile().mkdirs();
            out = new FileOutputStream(filename);
            // One builder serves every row because toProtoManga clears it each time;
            // writeDelimitedTo prefixes each message with its size so a reader can parse the
            // messages one by one.
            MangaProtos.ProtoManga.Builder builder = MangaProtos.ProtoManga.newBuilder();
            for (MangaSQLite mangaItem : mangaList) {
                mangaItem.toProtoManga(builder);
                builder.build().writeDelimitedTo(out);
            }
        } catch (IOException e) {
            // null tells the caller that the file is missing or partial.
            e.printStackTrace();
            return null;
        } finally {
            GlobalFilesUtils.closeQuietly(out);
        }
        return filename;
    }
}
