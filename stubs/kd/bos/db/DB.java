/*
 * Stand-in for the host platform's database access: one in-memory H2 database per route, whose
 * schema db/<route>.sql (from src/main/resources) runs when it is first opened. Statements commit
 * at once; ids come from one counter.
 */
package kd.bos.db;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public class DB {

    private static final AtomicLong NEXT_ID = new AtomicLong(1_000_000L);
    private static final Map<String, Connection> CONNECTIONS = new HashMap<>();

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = NEXT_ID.getAndIncrement();
        }
        return ids;
    }

    /**
     * All rows are read into memory before returning, so closing the DataSet does nothing here,
     * unlike the platform's DataSet, which is read lazily and must be closed.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        try (Statement statement = connection(route).createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            List<Row> rows = new ArrayList<>();
            int columns = resultSet.getMetaData().getColumnCount();
            while (resultSet.next()) {
                Map<String, Object> values = new HashMap<>();
                for (int i = 1; i <= columns; i++) {
                    values.put(resultSet.getMetaData().getColumnLabel(i).toLowerCase(), resultSet.getObject(i));
                }
                rows.add(new Row(values));
            }
            return new DataSet(rows);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement statement = prepare(route, sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs each parameter set as its own statement, each committed at once, rather than as one
     * JDBC batch as the platform does; a failure partway leaves the earlier rows written.
     */
    public static void executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        paramsList.forEach(params -> execute(route, sql, params));
    }

    private static PreparedStatement prepare(DBRoute route, String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection(route).prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            Object param = params[i] instanceof Date ? new Timestamp(((Date) params[i]).getTime()) : params[i];
            statement.setObject(i + 1, param);
        }
        return statement;
    }

    private static synchronized Connection connection(DBRoute route) throws SQLException {
        Connection connection = CONNECTIONS.get(route.getRouteKey());
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:" + route.getRouteKey() + ";DB_CLOSE_DELAY=-1");
            InputStream schema = DB.class.getResourceAsStream("/db/" + route.getRouteKey() + ".sql");
            if (schema != null) {
                try (Scanner scanner = new Scanner(schema, StandardCharsets.UTF_8.name()).useDelimiter(";");
                     Statement statement = connection.createStatement()) {
                    while (scanner.hasNext()) {
                        String sql = scanner.next().trim();
                        if (!sql.isEmpty()) {
                            statement.execute(sql);
                        }
                    }
                }
            }
            CONNECTIONS.put(route.getRouteKey(), connection);
        }
        return connection;
    }
}
