/*
 * Input stream that can also report the size of the file it reads.
 */
package net.obmevia.api.filerelay.v1_1.directio;

import java.io.InputStream;

public abstract class LocationFacadeInputStream extends InputStream {
	public abstract long getFileSize();
}
