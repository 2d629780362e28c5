/* Stand-in of the platform: an open transaction; close commits unless marked for rollback. */
package kd.bos.db.tx;

import java.sql.Connection;

public class TXHandle implements AutoCloseable {
    private final Connection connection;
    private boolean rollback;

    TXHandle(Connection connection) {
        this.connection = connection;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        host.Db.end(connection, rollback);
    }
}
