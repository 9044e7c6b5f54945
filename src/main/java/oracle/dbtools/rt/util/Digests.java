package oracle.dbtools.rt.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;

import oracle.dbtools.apex.utilities.StreamCopy;

public class Digests {

	/**
	 * Make a digest (sha-1) of the data in the specified stream
	 * 
	 * @param stream
	 *            The data to make a digest of
	 * @return The digest
	 * @throws IOException
	 *             If the data is not available
	 */
	public static byte[] digest(final InputStream stream) throws IOException {
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1"); //$NON-NLS-1$
			// The bytes only feed the digest; NopOutputStream throws them away.
			StreamCopy.drain(stream, new DigestOutputStream(new NopOutputStream(), sha1));
			return sha1.digest();
		} catch (Throwable t) {
			// Every failure, including a missing SHA-1 algorithm, is raised as an IOException with
			// the cause kept.
			throw new IOException(t);
		}
	}
	
	private static class NopOutputStream extends OutputStream {

		@Override
		public void write(int b) throws IOException {
			// do nothing
		}
	}
}
