/*
 * Steps a counter from from to to by step and puts it in place of {n} in the link. reset sets
 * current one step before from, so the first next() lands on from. A plain string becomes a
 * one-page run from 1 to 1.
 */
package org.welvovan.mangawatchman.parser.engine;

import org.json.JSONException;
import org.json.JSONObject;
import org.welvovan.mangawatchman.items.JSON;

/**
 * The catalogue page URLs: a string is one URL; {"link": ".../catalog/{n}", "from": 1, "to": 3,
 * "step": 1} is a numbered run of pages, {n} taking each number.
 */
public class GetIterator {
    final String link;
    final int from, to, step;
    int current;

    GetIterator(String link, int from, int to, int step) {
        this.link = link;
        this.from = from;
        this.to = to;
        this.step = step;
        reset();
    }

    public static GetIterator makeIterator(JSONObject obj, String name) throws JSONException {
        Object o = JSON.get(obj, name);
        if (o instanceof String)
            return new GetIterator((String) o, 1, 1, 1);
        if (!(o instanceof JSONObject))
            return null;
        JSONObject it = (JSONObject) o;
        int from = JSON.getIntSafe(it, "from", 1);
        // to defaults to from, so an object giving only from yields one page.
        return new GetIterator(it.getString("link"), from, JSON.getIntSafe(it, "to", from), JSON.getIntSafe(it, "step", 1));
    }

    public void reset() {
        current = from - step;
    }

    public boolean next() {
        // With from 1, to 3, step 1, current starts at 0 and next gives 1, 2, 3, then false.
        if (current + step > to)
            return false;
        current += step;
        return true;
    }

    public String get() {
        // Every {n} is replaced; a link without {n} gives the same URL each time.
        return link.replace("{n}", String.valueOf(current));
    }
}
