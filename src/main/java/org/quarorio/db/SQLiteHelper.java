/*
 * Opens a SQLite database through ORMLite's JDBC connection source, creates the mangas table if it
 * is missing, and offers save, delete, count and query calls on MangaSQLite rows. Every method
 * catches SQLException, prints it and returns a sentinel: false for save and remove, -1 for
 * counts, null for lists and maps. The connection stays open from the constructor until close is
 * called.
 */
package org.quarorio.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SQLiteHelper {

    String databaseUrl;
    ConnectionSource connectionSource;

    /**
     * The DAO key type is String, so remove passes the numeric id as text.
     */
    private Dao<MangaSQLite, String> mangaDao;

    // Register the SQLite JDBC driver
    static {
        try {
            // A missing driver is only printed, and the connection opened in init then fails.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    public SQLiteHelper(String dbname) throws java.sql.SQLException {
        databaseUrl = "jdbc:sqlite:" + dbname;
        init();
    }

    /**
     * The connection source must exist before the DAO and the table check, both of which use it.
     */
    void init() throws SQLException {
        connectionSource = new JdbcConnectionSource(databaseUrl);

        mangaDao = DaoManager.createDao(connectionSource, MangaSQLite.class);

        TableUtils.createTableIfNotExists(connectionSource, MangaSQLite.class);
    }

    /**
     * A null id means the row was never stored, so it is inserted and ORMLite fills id; otherwise
     * the existing row is updated by id.
     */
    public boolean save(MangaSQLite manga) {
        try {
            if (manga.id == null) {
                mangaDao.create(manga);
            } else {
                mangaDao.update(manga);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean remove(int id) {
        try {
            mangaDao.deleteById(String.valueOf(id));
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * -1 marks a database error, which keeps it apart from the 0 of an empty table.
     */
    public int count() {
        try {
            return (int)mangaDao.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
            return -1;
        }
    }
    public int count(long parserId) {
        try {
            QueryBuilder<MangaSQLite, String> queryBuilder = mangaDao.queryBuilder();
            queryBuilder.where().eq("parserId", parserId);
            return (int) queryBuilder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public List<MangaSQLite> query(long parserId) {
        try {
            return mangaDao.queryForEq("parserId", parserId);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns this parser's rows whose mangaComplete flag is still false; both conditions must
     * hold.
     */
    public List<MangaSQLite> queryNew(long parserId) {
        try {
            Map<String, Object> query = new HashMap<String, Object>();
            query.put("parserId", parserId);
            query.put("mangaComplete", false);
            return mangaDao.queryForFieldValues(query);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Maps each link to its row id for one parser; if two rows share a link, the later one in
     * query order wins.
     */
    public Map<String, Integer> mangaLinks(long parserId) {
        try {
            HashMap<String, Integer> res = new HashMap<String, Integer>();
            for (MangaSQLite manga:mangaDao.queryForEq("parserId", parserId)) {
                res.put(manga.link, manga.id);
            }
            return res;
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void close() {
        try {
            connectionSource.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every row but keeps the table itself.
     */
    public void clearMangas() {
        try {
            TableUtils.clearTable(connectionSource, MangaSQLite.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
