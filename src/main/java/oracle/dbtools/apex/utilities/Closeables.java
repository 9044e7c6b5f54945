/*
 * Closes resources of many kinds while ignoring null and any failure: I/O streams, JDBC result
 * sets, statements and connections, Oracle LOB handles and Berkeley DB entity cursors. The generic
 * close flushes when it can and then dispatches on the runtime type, the varargs form closes each
 * argument in turn, and alsoClose wraps a stream so that closing the wrapper closes a set of
 * dependents.
 */
package oracle.dbtools.apex.utilities;

import com.sleepycat.persist.EntityCursor;

import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.sql.BFILE;
import oracle.sql.BLOB;

public abstract class Closeables {
    public static void close(EntityCursor<?> cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    public static void close(EntityCursor<?> cursor1, EntityCursor<?> cursor2) {
        close(cursor1);
        close(cursor2);
    }

    /**
     * null fails every instanceof test and does nothing; a Flushable is flushed before close, and
     * Closeable is tested first, so any object implementing it takes that branch whatever else it
     * is. Close errors of every kind are swallowed.
     */
    public static <T> void close(T closeable) {
        if (closeable instanceof Flushable) {
            try {
                ((Flushable) closeable).flush();
            } catch (IOException e) {
            }
        }

        if (closeable instanceof Closeable) {
            try {
                ((Closeable) closeable).close();
            } catch (Throwable e) {
            }
        } else if (closeable instanceof ResultSet) {
            try {
                ((ResultSet) closeable).close();
            } catch (SQLException e) {
            }
        } else if (closeable instanceof Statement) {
            try {
                ((Statement) closeable).close();
            } catch (SQLException e) {
            }
        } else if (closeable instanceof Connection) {
            try {
                ((Connection) closeable).close();
            } catch (SQLException e) {
            }
        } else if (closeable instanceof BLOB) {
            try {
                ((BLOB) closeable).close();
            } catch (SQLException e) {
            }
        } else if (closeable instanceof BFILE) {
            try {
                ((BFILE) closeable).close();
            } catch (SQLException e) {
            }
        } else if (closeable instanceof EntityCursor) {
            // The raw cast routes the call to the EntityCursor overload.
            close((EntityCursor) closeable);
        }
    }

    /**
     * A single-argument call binds to close(T), since Java tries varargs overloads only when no
     * fixed-arity one fits; two EntityCursor arguments pick the two-cursor overload.
     */
    public static <T> void close(T... closeables) {
        for (T closeable : closeables) {
            close(closeable);
        }
    }

    public static InputStream alsoClose(InputStream inputStream, Object... dependents) {
        return new FilterInputStream(inputStream) {
            @Override
            public void close() throws IOException {
                // Only the dependents are closed, so the wrapped stream is closed only if it is
                // passed among them.
                Closeables.close(dependents);
            }
        };
    }
}
