/*
 * Implements Parser; Parse ignores the response and returns null.
 */
package com.alex.fms.legalstatuschecker.parsers;

import org.jsoup.Connection;

public class UnresolvedEntryParser implements Parser {
    @Override
    public String Parse(Connection.Response res) {
        return null;
    }
}
