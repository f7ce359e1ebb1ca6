/*
 * Contract for turning a jsoup HTTP response into a String through Parse.
 */
package com.fennotia.migrant.parsers;

import org.jsoup.Connection;

public interface Parser {
    String Parse(Connection.Response res);
}
