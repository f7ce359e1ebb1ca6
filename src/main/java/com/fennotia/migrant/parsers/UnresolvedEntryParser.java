/*
 * Implements Parser; its Parse returns null for any response it is given.
 */
package com.fennotia.migrant.parsers;

import org.jsoup.Connection;

public class UnresolvedEntryParser implements Parser {

    @Override
    public String Parse(Connection.Response res) {
        return null;
    }
}
