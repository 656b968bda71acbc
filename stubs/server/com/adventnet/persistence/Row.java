/*
 * Stand-in for the host server (OpManager), only so that HealthCheckService runs: one row to insert into a table.
 */
package com.adventnet.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

public class Row {

    final String table;
    final Map<String, Object> values = new LinkedHashMap<>();

    public Row(String table) {
        this.table = table;
    }

    public void set(String column, Object value) {
        values.put(column, value);
    }
}
