package de.obvetec.util.jdbc;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream read from a result set. It holds the statement container, so closing the
 * stream closes the statement and hands a pooled connection back.
 */
public class DatabaseInputStream extends FilterInputStream {

	private final StatementContainer container;

	/**
	 * @param in The stream read from the result set, may be <code>null</code>
	 */
	public DatabaseInputStream(InputStream in, StatementContainer container) {
		super(in);
		this.container = container;
	}

	@Override
	public void close() throws IOException {
		try {
			if(in != null) {
				in.close();
			}
		} finally {
			container.close();
		}
	}
}
