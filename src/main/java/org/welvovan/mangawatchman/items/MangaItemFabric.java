/*
 * Lazily builds a single shared factory from the class registered with setInstanceClass, using its
 * public no-argument constructor, and uses it to make manga items for a parser. setInstanceClass
 * must be called before the first makeMangaItem. If reflection fails, the error is only printed
 * and the instance stays null. The base createMangaItem builds a Program.SimpleMangaItem and
 * copies the parser's id, title and URI into it.
 */
package org.welvovan.mangawatchman.items;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.welvovan.mangawatchman.Program;
import org.welvovan.mangawatchman.parser.ParserClass;

public class MangaItemFabric {

    static Class<? extends MangaItemFabric> clsFabric;
    public static MangaItemFabric fabric;

    static final Object lock =new Object();

    /**
     * Double-checked creation: the fast path reads the field without locking, and the check is
     * repeated under the lock so that only one instance is constructed.
     */
    static MangaItemFabric getInstance(){
        if(fabric!=null){
            return fabric;
        }
        synchronized (lock){
            if(fabric!=null){
                return fabric;
            }
            try{
                Constructor<? extends MangaItemFabric> ctor = clsFabric.getConstructor();
                fabric = ctor.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        return fabric;
    }


    public static void setInstanceClass(Class<? extends MangaItemFabric> cls){
        clsFabric = cls;
    }

    public static BaseMangaItem makeMangaItem(ParserClass parser){
        return getInstance().createMangaItem(parser);
    }

    /**
     * Subclasses can override this to return other BaseMangaItem types while keeping the copied
     * parser fields.
     */
    public BaseMangaItem createMangaItem(ParserClass parser) {
    	BaseMangaItem manga = new Program.SimpleMangaItem();
        manga.parserId = parser.parserId;
        manga.ParserTitle = parser.title;
        manga.parserUri = parser.getParserUri();
        return manga;
    }
}
