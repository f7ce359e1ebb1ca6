package com.alex.fms.legalstatuschecker.parsers;

import org.jsoup.Connection;

/**
 * Interface of a response parser
 *
 */
public interface Parser {
    /**
     * Parse {@link Connection.Response}
     *
     * @param res response to parse
     * @return result of request
     */
    String Parse(Connection.Response res);
}
