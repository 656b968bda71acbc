/*
 * Stand-in for the host server (OpManager), only so that HealthCheckService runs: inserts a DataObject's rows into the server's database.
 */
package com.adventnet.persistence;

import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;

public class DataAccess {

    public static DataObject constructDataObject() {
        return new DataObject();
    }

    public static void add(DataObject dataObject) throws SQLException {
        for (Row row : dataObject.rows) {
            String sql = "INSERT INTO " + row.table + " (" + String.join(", ", row.values.keySet()) + ") VALUES ("
                    + String.join(", ", Collections.nCopies(row.values.size(), "?")) + ")";
            try (PreparedStatement statement = NmsUtil.relapi.getConnection().prepareStatement(sql)) {
                int index = 1;
                for (Object value : row.values.values()) {
                    statement.setObject(index++, value);
                }
                statement.executeUpdate();
            }
        }
    }
}
