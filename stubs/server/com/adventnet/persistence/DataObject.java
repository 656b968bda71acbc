/*
 * Stand-in for the host server (OpManager), only so that HealthCheckService runs: the rows to add to the database.
 */
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.List;

public class DataObject {

    final List<Row> rows = new ArrayList<>();

    public void addRow(Row row) {
        rows.add(row);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }
}
